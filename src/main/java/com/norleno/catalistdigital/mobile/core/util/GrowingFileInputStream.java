/*
 * Reads a file that another writer is still extending, blocking in 100 ms polls until enough bytes
 * exist, and ends at a known final length. read serves bytes from an internal buffer; once that is
 * drained it waits until a full buffer's worth, or the rest up to the final length, is on disk
 * before refilling. bytesRead is the logical position, and seekTo moves both it and the file
 * channel and discards the buffer.
 */
package com.norleno.catalistdigital.mobile.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class GrowingFileInputStream extends InputStream implements SeekableInputStream {


    protected byte[] buf;
    protected int buffer_index;
    protected File file;
    protected FileInputStream fis;
    /**
     * Length at which read reports end of stream; the file on disk may still be shorter while it
     * grows.
     */
    protected long finalLength;

    /**
     * Logical position: bytes returned so far, counted from the last seek target.
     */
    protected long bytesRead;
    private int reserved;

    public GrowingFileInputStream(File file, long finalLength, int buf_size) throws FileNotFoundException {
        this.file = file;
        this.finalLength = finalLength;
        bytesRead = 0;
        reserved = 0;
        buf = new byte[buf_size];
        // Starting the index at the buffer length marks the buffer empty, so the first read
        // triggers a fill.
        buffer_index = buf.length;
        fis = new FileInputStream(this.file);
    }

    @Override
    public void seekTo(long offset) throws IOException {
        long currLength = file.length();
        // Waits with no timeout until the file is at least offset bytes long.
        while( currLength < offset ) {
            try {
                currLength = file.length();
                Thread.sleep(100);
            } catch (InterruptedException e) {
                //shouldn't happen, but is reported as read() reports it
                throw new IOException(e);
            }
        }
        // The channel shares the FileInputStream's position, so the next fillBuffer reads from
        // offset.
        fis.getChannel().position(offset);
        this.bytesRead = offset;
        //the buffered bytes belong to the old position
        buffer_index = buf.length;
    }

    @Override
    public int read() throws IOException {
        int ret = -1;
        // Checked first so reading ends at finalLength even if the file on disk is longer.
        if (this.bytesRead == getFinalLength()) {
            ret = -1;
        } else if (haveBufferedBytes()) {
            bytesRead++;
            ret=readAByte();
        } else {
            //read through to the underlying file
            while (!isByteAvailable())
            {
                try {
                    // Loop exits only once isByteAvailable reports enough data on disk.
                    file.length();
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            // The wait above ensures the disk holds the bytes this refill reads from the current
            // channel position.
            fillBuffer();
            bytesRead++;
            ret= readAByte();
        }

        return ret;
    }

    protected int readAByte()
    {
        return buf[buffer_index++] & 0xff;
    }

    //return true if we have bytes buffered
    protected boolean haveBufferedBytes() {
        // Bytes remain until the index passes the end of the array.
        return buffer_index < buf.length;
    }

    protected void fillBuffer() throws IOException {
        fis.read(buf);
        buffer_index = 0;
    }

    protected boolean isByteAvailable()
    {
        long currLen = file.length();
        // E.g. with a 4096-byte buffer, position 10000 and final length 12000, the wanted length
        // 14096 is capped to 12000, so the last partial buffer does not wait forever.
        long desired_len = bytesRead + buf.length;
        if( desired_len > this.finalLength ) {
            desired_len = this.finalLength;
        }
        return currLen >= desired_len;
    }

    protected long getFinalLength() {
        return finalLength;
    }

    @Override
    public void close() throws IOException {
        fis.close();
    }

}
