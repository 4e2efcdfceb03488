/*
 * Converts between hex strings and byte arrays, two lowercase hex digits per byte.
 */
package com.norleno.catalistdigital.mobile.core.util;

import java.util.Formatter;

public class KeyMangler {

    public static byte[] keyStringToBytes(String keyString) {
        int keyLen = keyString.length()/2;
        byte[] ret = new byte[keyLen];
        int byteIndex = 0;
        for( int i = 0; i < keyString.length(); i+=2 ) {
            String hexDigits = keyString.substring(i, i + 2);
            // Each pair parses as 0 to 255 and the cast keeps the low 8 bits, so "ff" becomes byte
            // -1.
            byte val = (byte) Integer.parseInt(hexDigits,16);
            ret[byteIndex] = val;
            byteIndex++;
        }
        return ret;
    }

    public static String bytesToKeyString(byte[] keyData) {
        StringBuilder sb = new StringBuilder();
        Formatter formatter = new Formatter(sb);
        for (int i = 0; i < keyData.length; i++) {
            // Masking with 0xff prints negative bytes as two digits, e.g. -1 as "ff" rather than a
            // sign-extended value.
            formatter.format("%02x", keyData[i] & 0xff);
        }
        formatter.flush();
        formatter.close();
        return sb.toString();
    }
}
