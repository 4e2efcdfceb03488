/*
 * Contract for turning a URI string into a seekable stream and reporting that target's byte
 * length.
 */
package com.norleno.catalistdigital.mobile.core.util;

import java.io.IOException;

public interface FileResolver {
    public SeekableInputStream getSeekableInputStream(String uri) throws IOException;
    public long getLength(String uri);
}
