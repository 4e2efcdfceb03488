/*
 * Runs the MrCrypto command line in a child JVM and checks its output against the in-process
 * MrCrypto sizing methods and one direct call. Each test writes seeded random or zero bytes to a
 * temporary folder. It then runs "e" or "d" with an input path, an output path, a chunk size and a
 * hex key, and compares exit codes, file lengths and contents. The child finds its classes through
 * the relative path target/classes, so the tests need the project directory as their working
 * directory and compiled classes in place.
 */
package com.norleno.catalistdigital.mobile.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

/** MrCrypto's command line, run as the README says: java -cp target/classes ...MrCrypto. */
public class MrCryptoCommandLineTest {

	private static final String KEY = "000102030405060708090a0b0c0d0e0f";
	private static final int CHUNK = 20480;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Builds java -cp target/classes followed by the MrCrypto class name and args, using the same
	 * Java installation as the test. inheritIO sends the child's output to the test's console, and
	 * the result is the child's exit code once it ends.
	 */
	private int run(String... args) throws Exception {
		String java = System.getProperty("java.home") + "/bin/java";
		String[] cmd = new String[args.length + 4];
		cmd[0] = java;
		cmd[1] = "-cp";
		cmd[2] = "target/classes";
		cmd[3] = MrCrypto.class.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		return new ProcessBuilder(cmd).inheritIO().start().waitFor();
	}

	@Test
	public void encryptsAndDecryptsSeveralChunksByteForByte() throws Exception {
		// Three full chunks plus 1234 bytes (20480 * 3 + 1234 = 62674) makes the last chunk
		// partial; seed 7 gives the same data on every run.
		byte[] original = new byte[CHUNK * 3 + 1234];
		new Random(7).nextBytes(original);
		File plain = folder.newFile("plain.bin");
		File encrypted = new File(folder.getRoot(), "enc.bin");
		File decrypted = new File(folder.getRoot(), "dec.bin");
		File wrong = new File(folder.getRoot(), "wrong.bin");
		Files.write(plain.toPath(), original);

		assertEquals(0, run("e", plain.getPath(), encrypted.getPath(), String.valueOf(CHUNK), KEY));
		MrCrypto crypto = new MrCrypto(CHUNK);
		assertEquals(crypto.encryptedSize(original.length), encrypted.length());
		assertEquals(original.length, crypto.originalSize(encrypted.length()));

		assertEquals(0, run("d", encrypted.getPath(), decrypted.getPath(), String.valueOf(CHUNK), KEY));
		assertArrayEquals(original, Files.readAllBytes(decrypted.toPath()));

		// Replacing the key's first two hex characters with ff gives a different key. The command
		// still exits 0, so only the differing output shows that the key was wrong.
		assertEquals(0, run("d", encrypted.getPath(), wrong.getPath(), String.valueOf(CHUNK), "ff" + KEY.substring(2)));
		assertFalse(Arrays.equals(original, Files.readAllBytes(wrong.toPath())));
	}

	@Test
	public void filesOfWholeChunksOnlyDecryptToTheEnd() throws Exception {
		// Lengths 0 and exactly two chunks, so the file ends on a chunk boundary with no partial
		// last chunk.
		for (int length : new int[] { 0, CHUNK * 2 }) {
			byte[] original = new byte[length];
			new Random(length).nextBytes(original);
			File plain = folder.newFile("plain" + length);
			File encrypted = new File(folder.getRoot(), "enc" + length);
			File decrypted = new File(folder.getRoot(), "dec" + length);
			Files.write(plain.toPath(), original);

			assertEquals(0, run("e", plain.getPath(), encrypted.getPath(), String.valueOf(CHUNK), KEY));
			assertEquals(0, run("d", encrypted.getPath(), decrypted.getPath(), String.valueOf(CHUNK), KEY));
			assertArrayEquals(original, Files.readAllBytes(decrypted.toPath()));
		}
	}

	/** Each chunk's IV (and a random key) may take any byte, 255 too. */
	@Test
	public void ivsAndKeysTakeEveryByteValue() throws Exception {
		File plain = folder.newFile("plain.bin");
		File encrypted = new File(folder.getRoot(), "enc.bin");
		Files.write(plain.toPath(), new byte[16 * 4096]);
		assertEquals(0, run("e", plain.getPath(), encrypted.getPath(), "16", KEY));
		byte[] onDisk = Files.readAllBytes(encrypted.toPath());
		boolean ivByte255 = false;
		for (int i = 0; i < onDisk.length; i++) {
			// With chunk size 16, the file is read as 32-byte records whose first 16 bytes are
			// taken as the IV. Only offsets with i % 32 below 16 count, across the 65536 zero
			// bytes encrypted.
			ivByte255 |= i % 32 < 16 && onDisk[i] == (byte) 255;
		}
		assertTrue(ivByte255);

		StringBuilder keys = new StringBuilder();
		for (int i = 0; i < 4096; i++) {
			keys.append(MrCrypto.randomKey());
		}
		boolean keyByte255 = false;
		for (byte b : KeyMangler.keyStringToBytes(keys.toString())) {
			keyByte255 |= b == (byte) 255;
		}
		assertTrue(keyByte255);
	}

	/** A failure reaches the caller of encryptFile; the command line still exits with 1. */
	@Test(expected = MrCrypto.MrCryptoException.class)
	public void aFailureIsReportedToTheCaller() throws Exception {
		File missing = new File(folder.getRoot(), "missing.bin");
		File out = new File(folder.getRoot(), "out.bin");
		assertEquals(1, run("e", missing.getPath(), out.getPath(), String.valueOf(CHUNK), KEY));
		// The child run above must exit 1 for the missing input. This direct call must then throw
		// MrCryptoException, or the test fails.
		MrCrypto.encryptFile(missing.getPath(), out.getPath(), CHUNK, KEY);
	}
}
