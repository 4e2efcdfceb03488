/*
 * Contract for input streams that can jump to an absolute byte offset.
 */
package com.norleno.catalistdigital.mobile.core.util;

import java.io.IOException;

public interface SeekableInputStream {

    public void seekTo(long offset) throws IOException ;

}
