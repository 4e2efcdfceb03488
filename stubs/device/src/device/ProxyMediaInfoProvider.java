package device;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The device's media player, as far as the app needs it under Robolectric: the MediaPlayer there
 * is ShadowMediaPlayer, which must be given media info for each data source. This provider reads
 * the data source (a URL of the app's local proxy) as a device's player would and takes the
 * duration from the WAV header it gets back. A source it cannot read gives no info, so
 * setDataSource fails as on a device.
 */
public final class ProxyMediaInfoProvider implements ShadowMediaPlayer.MediaInfoProvider {

	/** Registers the provider; Robolectric clears it between tests, so each test calls this. */
	public static void install() {
		ShadowMediaPlayer.setMediaInfoProvider(new ProxyMediaInfoProvider());
	}

	@Override
	public MediaInfo get(DataSource dataSource) {
		String url = ReflectionHelpers.getField(dataSource, "dataSource");
		try {
			return new MediaInfo(wavDuration(url), 0);
		} catch (IOException e) {
			return null;
		}
	}

	/** The duration in milliseconds of the WAV served at the URL: its data size over its byte rate. */
	static int wavDuration(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// The header is all that is needed.
		conn.setRequestProperty("Range", "bytes=0-4095");
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(conn.getInputStream()))) {
			if (!chunkId(in).equals("RIFF")) {
				throw new IOException("not a RIFF file: " + url);
			}
			littleEndianInt(in);
			if (!chunkId(in).equals("WAVE")) {
				throw new IOException("not a WAVE file: " + url);
			}
			long byteRate = 0;
			while (true) {
				String id = chunkId(in);
				long size = littleEndianInt(in);
				if (id.equals("fmt ")) {
					// format, channels and sample rate come before the byte rate
					in.skipBytes(8);
					byteRate = littleEndianInt(in);
					in.skipBytes((int) size - 12 + (int) (size & 1));
				} else if (id.equals("data")) {
					if (byteRate == 0) {
						throw new IOException("no fmt chunk before the data: " + url);
					}
					return (int) (size * 1000 / byteRate);
				} else {
					in.skipBytes((int) size + (int) (size & 1));
				}
			}
		} finally {
			conn.disconnect();
		}
	}

	private static String chunkId(DataInputStream in) throws IOException {
		byte[] id = new byte[4];
		in.readFully(id);
		return new String(id, "US-ASCII");
	}

	private static long littleEndianInt(DataInputStream in) throws IOException {
		return Integer.reverseBytes(in.readInt()) & 0xffffffffL;
	}
}
