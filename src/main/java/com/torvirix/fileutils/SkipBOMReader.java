package com.torvirix.fileutils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class SkipBOMReader extends Reader {

	private static final byte[] UTF8_BOM = new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };
	private static final byte[] UTF16LE_BOM = new byte[] { (byte) 0xFF, (byte) 0xFE };
	private static final byte[] UTF16BE_BOM = new byte[] { (byte) 0xFE, (byte) 0xFF };

	private final InputStreamReader reader;
	
	public SkipBOMReader(InputStream in, String encoding) throws IOException {
		// Pushback capacity equals the longest mark, which is the most any check reads and then
		// unreads.
		PushbackInputStream pushbackStream = new PushbackInputStream(in, UTF8_BOM.length);
		// The reader reads nothing yet; made first, it fails on an unknown encoding as before.
		reader = new InputStreamReader(pushbackStream, encoding);
		
		// try skipping different bytemarks
		if (Arrays.asList(StandardCharsets.UTF_8.name(), StandardCharsets.UTF_16LE.name(), StandardCharsets.UTF_16BE.name(),
				StandardCharsets.UTF_16).contains(Charset.forName(encoding).name())) {
			// Matching uses the charset's canonical name, so "utf8" skips the mark as "UTF-8" does.
			byte[] bom = new byte[UTF8_BOM.length];
			// The longest mark is tried first. A failed check unreads its bytes, so each check
			// starts at the first byte. For FF FE 41, the three-byte check fails and is unread, FF
			// FE then matches, and reading starts at 41.
			if (streamHasNoBOM(pushbackStream, bom, UTF8_BOM)) {
				byte[] bom2 = new byte[UTF16LE_BOM.length];
				if (streamHasNoBOM(pushbackStream, bom2, UTF16LE_BOM)) {
					streamHasNoBOM(pushbackStream, bom2, UTF16BE_BOM);
				}
			}
		}
	}

	/**
	 * reads the length of compare and pushes the read bytes back if they are not
	 * the given bytemark
	 */
	private boolean streamHasNoBOM(PushbackInputStream pushbackStream, byte[] bom, byte[] compare) throws IOException {
		// A short read, or -1 at end of stream, counts as no mark; only a positive count is
		// unread.
		int read = pushbackStream.read(bom, 0, compare.length);
		boolean noBOM = read != compare.length
				|| !Arrays.equals(bom, compare);
		if (noBOM && read > 0) {
			pushbackStream.unread(bom, 0, read);
		}
		return noBOM;
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		return reader.read(cbuf, off, len);
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}

}
