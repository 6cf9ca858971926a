/*
 * Tests FileUtils: writing in a named charset, appending, and reading back in a given or guessed
 * encoding with the byte-order mark skipped. It also tests extension matching.
 */
package com.torvirix.fileutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FileUtilsTest {

	@TempDir
	Path dir;

	@Test
	public void writesAppendsAndReadsBack() throws Exception {
		final File file = dir.resolve("out.txt").toFile();
		FileUtils.writeFile(file, "UTF-16LE", "Grüße");
		// The true flag appends, so the text read back is both writes joined.
		FileUtils.writeFile(file, "UTF-16LE", " €", true);
		assertEquals("Grüße €", FileUtils.fileContent(file, "UTF-16LE"));
		// A null charset writes in the platform default, checked by decoding the raw bytes with
		// that default.
		FileUtils.writeFile(file, null, "plain");
		assertEquals("plain", new String(Files.readAllBytes(file.toPath()), Charset.defaultCharset()));
	}

	@Test
	public void readsGuessedEncodingSkippingTheMark() throws Exception {
		final File file = dir.resolve("bom.txt").toFile();
		FileUtils.writeFile(file, "UTF-8", "\uFEFF" + EncodingDetectorTest.TEXT);
		assertEquals(EncodingDetectorTest.TEXT, FileUtils.fileContent(file, null));
		assertEquals(EncodingDetectorTest.TEXT, FileUtils.fileContent(file, "utf8"));
		// An unknown charset name must raise UnsupportedEncodingException.
		assertThrows(UnsupportedEncodingException.class, () -> FileUtils.fileContent(file, "no-such-charset"));
		FileUtils.writeFile(file, "UTF-16LE", "\uFEFF" + EncodingDetectorTest.TEXT);
		// Read as UTF-16, the little-endian mark chooses the byte order and does not appear in the
		// text.
		assertEquals(EncodingDetectorTest.TEXT, FileUtils.fileContent(file, "UTF-16"));
	}

	@Test
	public void matchesExtensions() {
		// Matching ignores case, and any one of several extensions may match.
		assertTrue(FileUtils.hasExtension(new File("Data.CSV"), "txt", "csv"));
		// Only the part after the last dot counts; a name without a dot matches only an empty
		// extension.
		assertFalse(FileUtils.hasExtension(new File("data.csv.bak"), "csv"));
		assertFalse(FileUtils.hasExtension(new File("README"), "txt"));
		assertTrue(FileUtils.hasExtension(new File("README"), "txt", ""));
	}
}
