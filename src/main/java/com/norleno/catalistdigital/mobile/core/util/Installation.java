package com.norleno.catalistdigital.mobile.core.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

//This class generates a unique identifier that is returned for the lifetime of the installation of this
//application on this specific device. The ID is a random UUID stored in the INSTALLATION file.
public class Installation {
    private static String instanceId = null;
    /**
     * Synchronized so that concurrent first calls create and cache a single id.
     */
    public synchronized static String id (Context context) {
        if (instanceId == null) {
            File installFile = new File(context.getFilesDir(), "INSTALLATION");
            try {
                // The file is written only once. Later calls and later launches read the same
                // value.
                if (!installFile.exists())
                    writeInstanceID(installFile);
                instanceId = readInstanceID(installFile);
            } catch (Exception e) {
                // Any I/O failure reaches callers as an unchecked RuntimeException.
                throw new RuntimeException(e);
            }
        }
        return instanceId;
    }
    private static String readInstanceID (File installFile) throws Exception {
        RandomAccessFile randomAccessFile = new RandomAccessFile(installFile, "r");
        byte[] bytes = new byte[(int)randomAccessFile.length()];
        randomAccessFile.readFully(bytes);
        randomAccessFile.close();
        // Decoded with the default charset. A UUID string is ASCII, so it reads back unchanged.
        return new String(bytes);
    }

    private static void writeInstanceID (File installFile) throws Exception{
        FileOutputStream out = new FileOutputStream(installFile);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }
}
