package com.torvirix.fileutils;

import com.ibm.icu.text.CharsetDetector;
import com.peldeto.core.Tuple;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Detects the encoding of a file.
 */
public class EncodingDetector {

	/**
	 * Upper bound on array length; read never grows its buffer past this.
	 */
	private static final int MAX_BUFFER_SIZE = Integer.MAX_VALUE - 8;

	private static final int BUFFER_SIZE = 8192;

	private static final String CP1252FIX = "cp1252fix";

	private static final String DEFAULT_ENCODING = "Cp1252";

	/**
	 * Only consumes a few megabytes from the file, instead of fully reading it.
	 */
	private static final long FILE_SIZE_24MB = 24 * 1024 * 1024;

	/**
	 * Maps detector names to the names returned. Both Cp1252 spellings map to the CP1252FIX
	 * marker; names not listed pass through unchanged.
	 */
	private static final Map<String, String> CHARSET_MAPPING = initCharsetMapping();

	private final CharsetDetector charsetDetector = new CharsetDetector();

	private static Map<String, String> initCharsetMapping() {
		Map<String, String> map = new HashMap<String, String>();
		map.put(StandardCharsets.UTF_16BE.name(),
				StandardCharsets.UTF_16BE.name());
		map.put(StandardCharsets.UTF_16LE.name(),
				StandardCharsets.UTF_16LE.name());
		map.put(StandardCharsets.UTF_8.name(), StandardCharsets.UTF_8.name());
		map.put("Cp1252", CP1252FIX);
		map.put("windows-1252", CP1252FIX);
		return map;
	}

	/**
	 * Gets the encoding of a file.
	 * 
	 * @param file
	 *            the file to investigate
	 * @return the encoding
	 */
	public String detectFileEncoding(final File file) {
		return this.detectFileEncodingAndGetContent(file).second();
	}

	/**
	 * Gets the encoding of a file. Only reads the beginning of the file. If the
	 * charset detection doesn't find anything it will assume ANSI encoding,
	 * which isn't always correct.
	 * 
	 * @param file
	 *            the file to investigate
	 * @return the encoding
	 */
	public String detectFileEncodingFast(final File file) {
		// Only the first 24 MB are read. If detection gives no name, DEFAULT_ENCODING is returned.
		try (SeekableByteChannel channel = Files.newByteChannel(file.toPath());  InputStream in = Channels.newInputStream(channel)) {

			long size = Math.min(FILE_SIZE_24MB, channel.size());
			if (size > MAX_BUFFER_SIZE) {
				throw new OutOfMemoryError("Required array size too large");
			}
			// Initial size equals bound, so read fills one array and never grows it.
			Tuple<byte[], String> detected = detectArray(read(in, (int) size, (int) size));
			return detected.second() == null ? DEFAULT_ENCODING : detected.second();
		} catch (IOException e) {
			throw new RuntimeException(
					"Impossible to read script file: "
							+ file.getAbsolutePath(), e);
		}
	}

	/**
	 * Reads bytes from the stream, growing the buffer while below the bound.
	 */
	public static byte[] read(InputStream source, int initialSize, int bound)
			throws IOException {
		int capacity = initialSize;
		byte[] buf = new byte[capacity];
		int nread = 0, n;
		for (;;) {
			while ((n = source.read(buf, nread, capacity - nread)) > 0)
				nread += n;
			// A one-byte probe tells whether more data exists before any growth, so a stream of
			// exactly capacity bytes is returned without copying.
			if (n >= 0 && nread < bound && (n = source.read()) >= 0) {
				// Capacity doubles, but to at least bound. Past half the bound it goes to the bound,
				// never past MAX_BUFFER_SIZE.
				if (capacity <= bound - capacity)
					capacity = Math.max(capacity << 1, bound);
				else {
					if (capacity == MAX_BUFFER_SIZE)
						throw new OutOfMemoryError("Required array size too large");
					capacity = Math.min(bound, MAX_BUFFER_SIZE);
				}
				buf = Arrays.copyOf(buf, capacity);
				buf[nread++] = (byte) n;
			} else
				return (capacity == nread) ? buf : Arrays.copyOf(buf, nread);
		}
	}

	/**
	 * Gets the encoding of a file.
	 * 
	 * @param file
	 *            the file to investigate
	 * @return a {@link Tuple} containing the content and the encoding of the
	 *         file
	 */
	public Tuple<byte[], String> detectFileEncodingAndGetContent(final File file) {
		try {
			Tuple<byte[], String> detectedCharset = detect(file);
			return Tuple.of(detectedCharset.first(),
					(detectedCharset.second() == null ? DEFAULT_ENCODING // default
							: detectedCharset.second()));
		} catch (IOException e) {
			throw new RuntimeException(
					"Impossible to read script file: "
							+ file.getAbsolutePath(), e);
		}
	}

	/**
	 * Reads the whole file, unlike detectFileEncodingFast.
	 */
	private synchronized Tuple<byte[], String> detect(final File file) throws IOException {

		byte[] array = Files.readAllBytes(file.toPath());
		return detectArray(array);
	}

	public synchronized Tuple<byte[], String> detectArray(final byte[] array) {
		this.charsetDetector.setText(array);
		String name = charsetDetector.detect().getName();
		String detectedCharset = CHARSET_MAPPING.get(name);
		// Resetting the text drops the reused detector's reference to the input array.
		this.charsetDetector.setText(new byte[0]);
		return Tuple.of(array, detectedCharset == null ? name : detectedCharset);		
	}
}
