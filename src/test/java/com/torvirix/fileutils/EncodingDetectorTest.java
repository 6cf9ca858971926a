/*
 * Tests that windows-1252 bytes are reported as cp1252fix and UTF-8 text, with or without a
 * byte-order mark, as UTF-8. It checks file, fast, array and content-returning detection, and how
 * read grows its array up to a bound.
 */
package com.torvirix.fileutils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.peldeto.core.Tuple;

public class EncodingDetectorTest {

	static final String TEXT = "Der Bär läuft über die Straße. 5 € Œuvre Š\n";

	@TempDir
	Path dir;

	@Test
	public void detectsFileAndArrayEncodings() throws Exception {
		final EncodingDetector detector = new EncodingDetector();
		final File ansi = dir.resolve("ansi.txt").toFile();
		final byte[] ansiBytes = TEXT.getBytes("windows-1252");
		Files.write(ansi.toPath(), ansiBytes);
		final File utf8 = dir.resolve("utf8.txt").toFile();
		Files.write(utf8.toPath(), ("\uFEFF" + TEXT).getBytes(StandardCharsets.UTF_8));

		assertEquals("cp1252fix", detector.detectFileEncoding(ansi));
		assertEquals("cp1252fix", detector.detectFileEncodingFast(ansi));
		assertEquals("UTF-8", detector.detectFileEncodingFast(utf8));
		assertEquals("UTF-8", FileUtils.guessEncoding(utf8));
		// The tuple gives the file's raw bytes unchanged in first and the charset name in second.
		final Tuple<byte[], String> content = detector.detectFileEncodingAndGetContent(ansi);
		assertArrayEquals(ansiBytes, content.first());
		assertEquals("cp1252fix", content.second());
		assertEquals("UTF-8", detector.detectArray(TEXT.getBytes(StandardCharsets.UTF_8)).second());
	}

	@Test
	public void readGrowsUpToTheBound() throws Exception {
		final byte[] data = new byte[2000];
		Arrays.fill(data, (byte) 7);
		// Starting at 10 the read grows to hold all 2000 bytes, since the bound of 5000 lies above
		// them.
		assertArrayEquals(data, EncodingDetector.read(new ByteArrayInputStream(data), 10, 5000));
		// A bound of 1000 caps the result at 1000 bytes, whether the read starts at 100 or at 600,
		// where growing would pass the bound.
		assertEquals(1000, EncodingDetector.read(new ByteArrayInputStream(data), 100, 1000).length);
		assertEquals(1000, EncodingDetector.read(new ByteArrayInputStream(data), 600, 1000).length);
		// The start of 4000 is already above the data, so only the 2000 bytes present come back.
		assertEquals(2000, EncodingDetector.read(new ByteArrayInputStream(data), 4000, 4000).length);
	}
}
