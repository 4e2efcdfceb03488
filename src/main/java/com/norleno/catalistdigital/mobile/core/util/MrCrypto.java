/*
 * Encrypts and decrypts data in independent chunks with AES in CFB8 mode; each chunk is stored as
 * a fresh random 16-byte IV followed by ciphertext exactly as long as its plaintext. An instance
 * starts unbound and is switched once, by encryptTo or decryptFrom, into write or read mode; write
 * then encrypts one chunk per call to the bound output, and read decrypts one chunk per call from
 * the bound input. Because every chunk carries its own IV, any chunk can be decrypted without its
 * predecessors. encryptFile, decryptFile and main drive whole files through processFile.
 */
package com.norleno.catalistdigital.mobile.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MrCrypto {

    private static final String TAG = MrCrypto.class.getSimpleName();

    private OutputStream outputStream;
    private InputStream inputStream;
    private SecretKey secretKey;
    private IvParameterSpec ivSpec;
    private int chunkSize;
    private byte[] chunkBuffer;
    private byte[] outBuffer;
    /**
     * Set once read finds the input exhausted, after which read returns -1 without touching the
     * stream; package-visible so a seeking reader can clear it.
     */
    boolean endOfStream;
    private Cipher cipher;
    /**
     * 3 means unbound, 1 encrypting, 2 decrypting; only the constructor, encryptTo and decryptFrom
     * set it.
     */
    private short mode;

    public static class MrCryptoException extends Exception {
        static final long serialVersionUID = -233823124229948L;

        public MrCryptoException(String msg) {
            super(msg);
        }

        public MrCryptoException(Exception exc) {
            super(exc);
        }
    }

    public MrCrypto(int chunkSize) throws MrCryptoException {
        this.chunkSize = chunkSize;
        // Sized for one on-disk chunk; read stores ciphertext from index 16 on and leaves the
        // first 16 bytes unused, since the IV goes into its own array.
        this.chunkBuffer = new byte[chunkSize + 16];
        this.outBuffer = new byte[chunkSize];
        this.endOfStream = false;
        try {
            // CFB8 with no padding keeps ciphertext the same length as plaintext, which the size
            // arithmetic below relies on.
            this.cipher = Cipher.getInstance("AES/CFB8/NoPadding");
        } catch (Exception e) {
            throw new MrCryptoException(e.toString());
        }
        this.mode = 3;
    }

    public long encryptedSize(long origLen) {
        long encLen = 0;
        if( origLen % chunkSize > 0 ) {
            // Full chunks plus a partial one with its own IV: with chunkSize 1000, 2500 bytes give
            // 2*1016 + 500 + 16 = 2548.
            encLen = (origLen/chunkSize * (chunkSize + 16) + origLen%chunkSize + 16);
        }
        else {
            // Exact multiples need no partial chunk: 2000 bytes give 2032, and 0 gives 0.
            encLen = (origLen/chunkSize * (chunkSize + 16));
        }
        return encLen;
    }

    public long originalSize(long encSize) {
        // Inverse of encryptedSize: 2548 / 1016 rounds up to 3 chunks, and 2548 - 48 = 2500.
        double numChunks = Math.ceil((double) encSize / (double)this.getChunkOnDiskSize());
        long overhead = (long) numChunks * 16;
        return encSize - overhead;
    }

    private static SecretKeySpec buildKey(String keyString)
            throws MrCryptoException {
        try {
            // Malformed hex fails here and is wrapped; the key's byte length is only checked when
            // the cipher is initialized with it.
            byte[] keyData = KeyMangler.keyStringToBytes(keyString);
            return new SecretKeySpec(keyData, "AES");

        } catch (Exception e) {
            throw new MrCryptoException(e);
        }
    }

    public void encryptTo(OutputStream os, String keyString)
            throws MrCryptoException {
        this.secretKey = buildKey(keyString);
        // Each instance binds to one direction once; any later encryptTo or decryptFrom call
        // throws.
        if (this.mode != 3) {
            throw new MrCryptoException("Encryption or decryption mode as " +
                    "already been selected for this instance.");
        }

        this.outputStream = os;
        this.mode = 1;
    }


    public byte[] randomIVBytes() {
        byte[] randomBytes = new byte[16];
        // SecureRandom supplies unpredictable bytes, so no two chunks are expected to share an IV.
        SecureRandom rand = new SecureRandom();
        for (int i = 0; i < randomBytes.length; i++) {
            randomBytes[i] = (byte) rand.nextInt(256);
        }
        return randomBytes;
    }

    public static String randomKey() {
        byte[] randomBytes = new byte[16];
        SecureRandom rand = new SecureRandom();
        for (int i = 0; i < randomBytes.length; i++) {
            randomBytes[i] = (byte) rand.nextInt(256);
        }
        // Yields a 16-byte AES key as 32 lowercase hex characters.
        return KeyMangler.bytesToKeyString(randomBytes);
    }



    public void decryptFrom(InputStream is, String keyString)
            throws MrCryptoException {
        this.secretKey = buildKey(keyString);
        // Same one-time binding rule as encryptTo.
        if (this.mode != 3) {
            throw new MrCryptoException("Encryption or decryption mode as " +
                    "already been selected for this instance.");
        }

        this.inputStream = is;
        this.mode = 2;
    }

    public void write(byte[] buf, int offset, int len) throws MrCryptoException {
        //it is presumed that the caller has limited the len to chunkSize bytes!
        //generate iv and write that to disk
        try {
            byte[] randomBytes = randomIVBytes();
            this.ivSpec = new IvParameterSpec(randomBytes);
            // The cipher is reinitialized with a new IV for every chunk, which is what lets chunks
            // decrypt independently.
            this.cipher.init(Cipher.ENCRYPT_MODE, this.secretKey, ivSpec);
            this.cipher.doFinal(buf, offset, len, outBuffer);
            // On-disk layout is IV then ciphertext, so a 500-byte final chunk takes 516 bytes,
            // matching encryptedSize.
            this.outputStream.write(randomBytes, 0, randomBytes.length);
            this.outputStream.write(outBuffer, 0, len);
        } catch (Exception e) {
            Log.d(TAG, "EXCEPTION writing to output: " + e.getMessage());
            throw new MrCryptoException(e.toString());
        }
    }


    /**
     * Decrypts the next chunk into buf at offset and returns its plaintext length, or -1 once the
     * input is exhausted; buf needs chunkSize free bytes after offset.
     */
    public int read(byte[] buf, int offset) throws MrCryptoException {
        int ret = -1;

        // Requires decryptFrom to have been called first.
        if (this.mode != 2) {
            throw new MrCryptoException("This MrCrypto instance is not in " +
                    "decrypt mode. Did you rememeber to call decryptFrom ()?");
        }
        //once the underlying stream has ended there is nothing left to decrypt
        if (this.endOfStream == false) {
            try {
                int readLen = 0;
                byte[] ivArr = new byte[16];
                int desiredLen = 16 + chunkSize;
                // The IV is read a byte at a time so an immediate end of stream, meaning no more
                // chunks, can be told apart from a stream cut inside the header.
                while (readLen < 16) {
                    int c = this.inputStream.read();
                    if ( c == -1 && readLen == 0 ) {
                        //the stream ended after a whole chunk (or held none): nothing left to decrypt
                        endOfStream = true;
                        return -1;
                    }
                    if ( c == -1 ) {
                        throw new MrCryptoException("end of file during header");
                    }
                    ivArr[readLen] = (byte) c;
                    ++readLen;
                }
                // Loops because InputStream.read may return fewer bytes than asked; a short final
                // chunk ends the loop through -1.
                while (readLen < desiredLen) {
                    int newReadLen = this.inputStream.read(this.chunkBuffer,
                            readLen, desiredLen - readLen);
                    if ( newReadLen == -1 ) {
                        Log.d(TAG, "received -1 from underlying input stream");
                        // Recorded so the next call returns -1 without reading again.
                        endOfStream = true;
                        break;
                    }
                    readLen += newReadLen;
                }

                this.ivSpec = new IvParameterSpec(ivArr);
                this.cipher.init(Cipher.DECRYPT_MODE, this.secretKey, ivSpec);

                //do the final decrypt
                if (readLen == desiredLen) {
                    // A full chunk: readLen reached 16 + chunkSize.
                    ret = this.cipher.doFinal(chunkBuffer, 16, chunkSize, buf, offset);
                } else {
                    // A short final chunk: e.g. 516 bytes read with chunkSize 1000 decrypts 500
                    // bytes, and an IV with no ciphertext returns 0.
                    ret = this.cipher.doFinal(chunkBuffer, 16, readLen - 16, buf, offset);
                }
            } catch (Exception e) {
                // Cipher and stream failures both surface as MrCryptoException.
                throw new MrCryptoException(e.toString());
            }
        }
        else {
            ret = -1;
        }
        return ret;
    }

    /**
     * Does nothing; callers close the streams they passed in, as processFile does.
     */
    public void close() {
    }

    public int getChunkSize() {
        return chunkSize;
    }

    /**
     * One plaintext chunk plus its 16-byte IV.
     */
    public int getChunkOnDiskSize() { return chunkSize + 16; }

    public static void encryptFile(String fromFile, String toFile, int chunkSize, String key) throws MrCryptoException {
        processFile("e", fromFile, toFile, chunkSize, key);
    }

    public static void decryptFile(String fromFile, String toFile, int chunkSize, String key) throws MrCryptoException {
        processFile("d", fromFile, toFile, chunkSize, key);
    }

    /**
     * Mode "d" decrypts and "e" encrypts fromFile into toFile, one chunk at a time through a fresh
     * instance.
     */
    private static void processFile(String mode, String fromFile, String toFile, int chunkSize, String key) throws MrCryptoException {
        byte[] data = new byte[chunkSize];
        int byteIndex;
        int readLen;

        Log.d(TAG, "CHUNKSIZE = " + chunkSize);
        try {
            FileOutputStream fos = new FileOutputStream(new File(toFile));
            FileInputStream fis = new FileInputStream(new File(fromFile));
            MrCrypto crypto = new MrCrypto(chunkSize);

            if (mode.equals("d")) {
                crypto.decryptFrom(fis, key);

                // Each pass writes one decrypted chunk; the loop ends when read returns -1.
                while ((readLen = crypto.read(data, 0)) != -1) {
                    fos.write(data, 0, readLen);
                }
                crypto.close();
                fos.close();
                fis.close();
            } else if (mode.equals("e")) {
                crypto.encryptTo(fos, key);
                File f = new File(fromFile);
                byteIndex = 0;
                // Reads in chunkSize pieces so every chunk but the last is full, matching
                // encryptedSize; e.g. 2500 bytes at chunkSize 1000 give chunks of 1000, 1000 and
                // 500.
                while (byteIndex < f.length()) {
                    readLen = 0;
                    while (readLen != chunkSize) {
                        int newReadLen = fis.read(data, 0, chunkSize - readLen);
                        if (newReadLen == -1) {
                            break;
                        }
                        readLen += newReadLen;
                    }
                    byteIndex += readLen;
                    crypto.write(data, 0, readLen);
                }
                //make sure we are all done
                assert byteIndex == f.length();
                crypto.close();
                fos.close();
                fis.close();
            }
        } catch (Exception e) {
            // Logged with its stack trace before being wrapped for the caller.
            Log.e(TAG, e.toString(), e);
            throw new MrCryptoException(e);
        }

    }

    /**
     * Arguments are mode, input path, output path, chunk size and an optional hex key.
     */
    public static void main(String[] args) {
        if (args.length < 4) {
            System.err.println("java MrCrypto mode in_path out_path chunk_size [key]\n" +
                    "where mode is e or d");
            System.exit(1);
        }

        String key = null;
        if (args.length == 4) {
            // With exactly four arguments a fresh random key is generated for this run.
            key = MrCrypto.randomKey();
        } else {
            key = args[4];
        }

        try {
            processFile(args[0], args[1], args[2], Integer.valueOf(args[3]), key);
        } catch (MrCryptoException e) {
            // Failures exit with status 1; processFile has already logged the cause.
            System.exit(1);
        }
    }

}
