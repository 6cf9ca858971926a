/*
 * Tests that the cp1252fix charset encodes and decodes exactly as windows-1252 does. It is checked
 * through FileUtils with a guessed or named encoding, and through a writer and SkipBOMReader on
 * long text.
 */
package com.torvirix.fileutils.charsets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.torvirix.fileutils.FileUtils;
import com.torvirix.fileutils.SkipBOMReader;

public class FixedWin1252CharsetTest {

	private static final String TEXT = "Der Bär läuft „über“ die Straße… 5 € – Œuvre Š\n";

	@TempDir
	Path dir;

	@Test
	public void readsAndWritesWindows1252() throws Exception {
		final File file = dir.resolve("ansi.txt").toFile();
		Files.write(file.toPath(), TEXT.getBytes("windows-1252"));
		assertEquals(TEXT, FileUtils.fileContent(file, null));

		FileUtils.writeFile(file, FixedWin1252Charset.CHARSET, TEXT + "Ł");
		// Ł has no windows-1252 byte, so it is written as a question mark; reading by the name in
		// capitals still finds the charset.
		assertArrayEquals((TEXT + "?").getBytes("windows-1252"), Files.readAllBytes(file.toPath()));
		assertEquals(TEXT + "?", FileUtils.fileContent(file, "CP1252FIX"));
	}

	@Test
	public void codesThroughSmallBuffers() throws Exception {
		final File file = dir.resolve("long.txt").toFile();
		// A thousand copies of the text make a long stream, so the coding has to carry on across
		// buffer ends.
		final String text = TEXT.repeat(1000);
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), Charset.forName("cp1252fix"))) {
			writer.write(text);
		}
		assertArrayEquals(text.getBytes("windows-1252"), Files.readAllBytes(file.toPath()));

		try (SkipBOMReader reader = new SkipBOMReader(new FileInputStream(file), "cp1252fix")) {
			// A one-char read followed by a ten-char read must continue where the first stopped.
			assertEquals('D', reader.read());
			final char[] buf = new char[10];
			assertEquals(10, reader.read(buf));
			assertEquals(TEXT.substring(1, 11), new String(buf));
		}
	}
}
