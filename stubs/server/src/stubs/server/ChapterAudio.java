package stubs.server;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the catalogue server's audio store: makes a chapter's audio (a WAV tone, 8 kHz
 * 16-bit mono, as long as the chapter), cuts quote clips from it, and encrypts it for download in
 * the chapter format the app reads (MrCrypto): each chunk of the audio stored as a fresh 16-byte
 * IV followed by the chunk's AES/CFB8/NoPadding encryption under the chapter's key.
 */
public class ChapterAudio {

	public static final int SAMPLE_RATE = 8000;
	/** The chunk size the app downloads and decrypts with (AudioDownloadTask, MrCrypto). */
	public static final int CHUNK_SIZE = 20480;

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * A sine tone lasting the given milliseconds; each chapter of a title gets its own pitch.
	 */
	public static byte[] tone(long durationMillis, int toneIndex) {
		int samples = (int) (durationMillis * SAMPLE_RATE / 1000);
		double frequency = 330 + 110 * (toneIndex % 6);
		ByteBuffer pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < samples; i++) {
			pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE)));
		}
		return wav(pcm.array(), 0, samples * 2);
	}

	/**
	 * The part of a chapter's WAV from start to start + length milliseconds, as a WAV of its own;
	 * the span is kept within the chapter.
	 */
	public static byte[] clip(byte[] chapterWav, long startMillis, long lengthMillis) {
		int pcmLength = chapterWav.length - 44;
		long from = Math.min(Math.max(startMillis, 0) * SAMPLE_RATE / 1000 * 2, pcmLength);
		long to = Math.min((Math.max(startMillis, 0) + Math.max(lengthMillis, 0)) * SAMPLE_RATE / 1000 * 2, pcmLength);
		return wav(chapterWav, 44 + (int) from, (int) (to - from));
	}

	private static byte[] wav(byte[] pcm, int offset, int length) {
		ByteBuffer wav = ByteBuffer.allocate(44 + length).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes()).putInt(36 + length).put("WAVE".getBytes());
		wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1);
		wav.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
		wav.put("data".getBytes()).putInt(length).put(pcm, offset, length);
		return wav.array();
	}

	/**
	 * Encrypts the audio chunk by chunk: a random IV, then the chunk under AES/CFB8 with that IV.
	 * The result is 16 bytes per chunk longer than the audio.
	 */
	public static byte[] encrypt(byte[] audio, String keyHex) throws GeneralSecurityException {
		SecretKeySpec key = new SecretKeySpec(hexToBytes(keyHex), "AES");
		Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
		ByteArrayOutputStream out = new ByteArrayOutputStream(audio.length + (audio.length / CHUNK_SIZE + 1) * 16);
		for (int offset = 0; offset < audio.length; offset += CHUNK_SIZE) {
			byte[] iv = new byte[16];
			RANDOM.nextBytes(iv);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			out.writeBytes(iv);
			out.writeBytes(cipher.doFinal(audio, offset, Math.min(CHUNK_SIZE, audio.length - offset)));
		}
		return out.toByteArray();
	}

	/** A random 16-byte key in hex. */
	public static String randomKey() {
		byte[] key = new byte[16];
		RANDOM.nextBytes(key);
		return bytesToHex(key);
	}

	public static String bytesToHex(byte[] data) {
		StringBuilder hex = new StringBuilder();
		for (byte b : data) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	private static byte[] hexToBytes(String hex) {
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}
}
