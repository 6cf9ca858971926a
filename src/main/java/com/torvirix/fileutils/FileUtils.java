package com.torvirix.fileutils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Different file io related utils.
 *
 */
@Deprecated
public class FileUtils {

	private static final EncodingDetector encodingDetector = new EncodingDetector();

	/**
	 * Static helpers only; no instances.
	 */
	private FileUtils() {
	}

	/**
	 * Gets the encoding of a file.
	 * 
	 * @param file
	 *            the file to investigate
	 * @return the encoding
	 */
	public static String guessEncoding(final File file) {
		return encodingDetector.detectFileEncoding(file);
	}

	/**
	 * Opens a file and returns all content.
	 * 
	 * @param file
	 *            the file
	 * @param encoding
	 *            the encoding, if null/empty it will be guessed
	 * 
	 * @return the file content
	 * @throws java.io.FileNotFoundException 
	 * @throws java.io.IOException 
	 */
	public static String fileContent(final File file, String encoding) throws FileNotFoundException, IOException {
		String encodingReal = null;
        // A null or empty encoding triggers detection, which reads the whole file once before it
        // is read again for decoding.
        if (encoding == null || encoding.equals("")) {
            encodingReal = encodingDetector.detectFileEncoding(file);
        } else {
            encodingReal = encoding;
        }
		return readStream(new FileInputStream(file), encodingReal);
	}

	/**
	 * 
	 * Read data from InputStream using a reader.
	 * 
	 * @param ios the {@link InputStream}
	 * @param encoding the encoding
	 * @return the string of the resource
	 * @throws IOException if {@link InputStream} couldn't be read
	 */
	public static String readStream(final InputStream ios, final String encoding) throws IOException {
		try (BufferedReader reader = new BufferedReader(new SkipBOMReader(ios,
                encoding));) {

			final char[] buffer = new char[8192];
			final StringBuilder sb = new StringBuilder();
			int result;
			while ((result = reader.read(buffer)) != -1) {
				sb.append(buffer, 0, result);
			}
			return sb.toString();
		}
	}

	public static void writeFile(final File file, final String encoding,
			final String data) throws FileNotFoundException, IOException {
		writeFile(file, encoding, data, false);
	}

	public static void writeFile(final File file, final String encoding,
			final String data, boolean append)
            throws FileNotFoundException, IOException {
		try (final FileOutputStream fw = new FileOutputStream(file, append);) {
			// A null encoding means the platform default charset. Without append the file is
			// truncated.
			String charsetName = encoding != null ? encoding : Charset
					.defaultCharset().name();

			fw.write(data.getBytes(charsetName));
			// No flush should be necessary
		}
	}

	/**
	 * Extensions are given without the dot and compared case-insensitively against the text after
	 * the last dot. "Data.CSV" matches "csv".
	 */
	public static boolean hasExtension(final File file, final String... extensions) {
		final String filename = file.getName();
		final int extensionPos = filename.lastIndexOf(".");
		final int lastSeparator = indexOfLastSeparator(filename);
		// A dot before the last separator belongs to a directory name, not to an extension.
		final int index = lastSeparator > extensionPos ? -1
				: extensionPos;
		// A name without an extension matches only the empty extension "".
		if (index == -1) {
			return Arrays.asList(extensions).contains("");
		}

		final String ext = filename.substring(index + 1);
		for (final String e : extensions) {
			if (ext.equalsIgnoreCase(e)) {
				return true;
			}
		}
		return false;
	}

	private static int indexOfLastSeparator(final String filename) {
		if (filename == null) {
			return -1;
		}
		final int lastUnixPos = filename.lastIndexOf("/");
		final int lastWindowsPos = filename.lastIndexOf("\\");
		// Both separator styles count, whatever the platform.
		return Math.max(lastUnixPos, lastWindowsPos);
	}

}
