package unnamed;

import com.norleno.catalistdigital.mobile.core.util.SeekableInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A plain file stream that FileSystemFISResolver serves; seekTo moves to an absolute offset.
 */
public class FileSeekableInputStream extends FileInputStream implements SeekableInputStream {

	public FileSeekableInputStream(File file) throws FileNotFoundException {
		super(file);
	}

	@Override
	public void seekTo(long offset) throws IOException {
		// Moves the stream's own channel, so the next read starts at offset. An offset past the
		// end makes reads return -1.
		getChannel().position(offset);
	}
}
