package com.norleno.catalistdigital.mobile.core.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decrypts a possibly still-growing encrypted file one chunk at a time. Plaintext offsets are
 * mapped onto the on-disk layout, where each chunk carries 16 extra bytes.
 */
public class CryptoGrowingFileInputStream extends InputStream implements SeekableInputStream {

    protected GrowingFileInputStream gfis;
    protected MrCrypto crypto;
    protected byte[] decryptedBuf;
    protected int decryptedIndex;
    protected int endOfChunk;
    protected int remainingSeekOffset;
    protected long encryptedFinalLength;

    public CryptoGrowingFileInputStream(File path, long originalLength, MrCrypto crypto, String key, int buf_size) throws MrCrypto.MrCryptoException, FileNotFoundException {
        // The underlying stream has to wait for the encrypted length, not the plaintext length,
        // before it reports end of file.
        this.encryptedFinalLength = crypto.encryptedSize(originalLength);
        this.gfis = new GrowingFileInputStream(path,encryptedFinalLength,buf_size);
        this.crypto = crypto;
        this.crypto.decryptFrom(this.gfis,key);
        decryptedBuf = new byte[crypto.getChunkSize()];
        // Starting at the buffer length marks the buffer as empty, so the first read() decrypts a
        // chunk.
        this.decryptedIndex = this.decryptedBuf.length;
        endOfChunk = decryptedBuf.length;
        remainingSeekOffset = 0;
    }


    @Override
    public void seekTo(long offset) throws IOException {
        //figure out the seek index
        int chunkSize = crypto.getChunkSize();
        // The per-chunk overhead is the IV stored in front of each chunk.
        int paddingSize = crypto.getChunkOnDiskSize() - chunkSize;

        //where are we really
        long seekIndex = offset / chunkSize;
        //the remainingSeekOffset is how many bytes we have to decrypt before we count as all caught up
        remainingSeekOffset = (int) (offset - (seekIndex*chunkSize));

        //how many actual bytes deep is the encrypted stream at?
        long actualPosition  = seekIndex * (chunkSize+paddingSize);
        Log.d("CryptoGrowingFileInputStream","Seeking to position:" + offset + " actual position: " + actualPosition + " remaining: " + remainingSeekOffset);
        // Seeking lands on a chunk boundary because a chunk can only be decrypted from its IV
        // onwards. With chunkSize 1000, offset 2500 gives chunk 2, a skip of 500 and an encrypted
        // position of 2 * 1016 = 2032.
        gfis.seekTo(actualPosition);
        //the rest of the current chunk and any end of stream met belong to the old position
        decryptedIndex = decryptedBuf.length;
        endOfChunk = decryptedBuf.length;
        // Without this, a seek backwards after reaching the end would keep returning -1.
        crypto.endOfStream = false;
    }

    @Override
    public int read() throws IOException {

        int ret = -1;
        if( decryptedIndex >= decryptedBuf.length ) {
            //whoa boy, we need to decrypt a new chunk, if we can
            decryptedIndex = 0;
            //honor any outstanding seek offset
            if( remainingSeekOffset != 0 ) {
                // The skip applies only to the first chunk decrypted after a seek.
                decryptedIndex = remainingSeekOffset;
                remainingSeekOffset = 0;
            }
            try {
                int readSize = crypto.read(decryptedBuf,0);
                if( readSize == -1 ) {
                    Log.i("CryptoGrowingFileInputStream","got -1 from crypto. returning -1");
                    ret = -1;
                }
                else {
                    // Only the last chunk comes back short. endOfChunk records where its plaintext
                    // stops.
                    if( readSize < decryptedBuf.length ) {
                        //end of stream
                        endOfChunk = readSize;
                    }
                    ret = decryptedBuf[decryptedIndex++] & 0xff;
                }
            } catch (MrCrypto.MrCryptoException e) {
                throw new IOException(e);
            }
        }
        else {
            // endOfChunk is below the buffer length only after a short final chunk, so this is the
            // end of the data.
            if( decryptedIndex >= endOfChunk ) {
                Log.i("CryptoGrowingFileInputStream","endOflastChunk returning -1");
                ret = -1;
            }
            else {
                ret = decryptedBuf[decryptedIndex++] & 0xff;
            }

        }
        return ret;
    }

    @Override
    public void close() throws IOException {
        gfis.close();
    }
}
