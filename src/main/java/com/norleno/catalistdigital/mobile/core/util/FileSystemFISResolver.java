/*
 * Maps URI strings onto files under a fixed root directory and opens them as
 * FileSeekableInputStream objects. Both public methods go through resolve, which rejects any path
 * whose canonical form falls outside the root. A rejected URI throws FileNotFoundException when
 * opened and reports length 0.
 */
package com.norleno.catalistdigital.mobile.core.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.FileSeekableInputStream;

public class FileSystemFISResolver implements FileResolver {

    protected File rootDir;

    public FileSystemFISResolver(File rootDir) {
        Log.i("FileSystemFileResolver", "starting up using" + rootDir + "as webroot");
        this.rootDir = rootDir;

    }

    @Override
    public SeekableInputStream getSeekableInputStream(String uri) throws FileNotFoundException {
        File f = resolve(uri);
        // Null means only "outside the root" or "could not canonicalize"; a file that is missing
        // inside the root still gets past here.
        if (f == null) {
            throw new FileNotFoundException(uri);
        }
        Log.d("FileSystemFileResolver", "uri: " + uri + " yields path: " + f.getPath());
        Log.d("FileSystemFileResolver", "exists? = " + (f.exists() ? "YES" : "NO"));
        FileSeekableInputStream fis = new FileSeekableInputStream(f);
        return fis;
    }

    @Override
    public long getLength(String uri) {
        File f = resolve(uri);
        if (f == null) {
            return 0;
        }
        Log.d("FileSystemFileResolver", "returning length:" + f.length());
        // A file missing inside the root also reports 0, because File.length returns 0 for it.
        return f.length();
    }

    private File resolve(String uri) {
        String base = this.rootDir.getPath() + File.separator;
        File f = new File(base + uri);
        try {
            String basePath = new File(base).getCanonicalPath();
            String filePath = f.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            // Canonical paths resolve "../" segments and symbolic links; the separator-suffixed
            // prefix stops a root of /data/web from matching /data/webx/a.
            if (filePath.equals(basePath) || filePath.startsWith(prefix)) {
                return f;
            }
        } catch (IOException e) {
            // An I/O failure while canonicalizing is treated as unresolvable, so the method falls
            // through to null.
            Log.d("FileSystemFileResolver", "cannot resolve uri: " + uri);
        }
        return null;
    }
}
