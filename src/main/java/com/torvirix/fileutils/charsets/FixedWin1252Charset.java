/*
 * Defines a single-byte charset named cp1252fix, with alias cp1252, in which every byte maps to
 * exactly one char and back. The shared table maps the bytes listed in it, such as 0x80, to chars
 * such as 0x20AC, and passes every other byte and every char up to 0xFF through unchanged. The
 * decoder and encoder each scan the table row by row for every character, stop at the first match,
 * and return OVERFLOW when the output buffer is full so the caller can drain it and call again.
 */
package com.torvirix.fileutils.charsets;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

/**
 * Charset to handle windows-1252 encoding
 */
public class FixedWin1252Charset extends Charset {

	public static final String CHARSET = "cp1252fix";

	protected FixedWin1252Charset() {
		super(CHARSET, new String[] {"cp1252",});
	}

	@Override
	public boolean contains(Charset cs) {
		// Compares by exact name, so only a charset whose canonical name is windows-1252 counts as
		// contained.
		return cs.name().equals("windows-1252");
	}

	@Override
	public CharsetDecoder newDecoder() {
		// One char per byte fits the decode loop, which writes exactly one char for each byte it
		// reads.
		return new PrivCharsetDecoder(this, 1f, 1f);
	}

	@Override
	public CharsetEncoder newEncoder() {
		// No replacement bytes are passed, so the default replacement of CharsetEncoder applies.
		return new PrivCharsetEncoder(this, 1f, 1);
	}

	/**
	 * Each row is {char, byte}, and the first matching row wins. Values not in the table map to
	 * themselves in both directions; a char above 0xFF that is not in the table is unmappable.
	 */
	public static final char[][] CHARS_UNICODE_SORT = new char[][] { 
		{0x009d,0x009d}, 
		{0x008f,0x008f}, 
		{0x008d,0x008d}, 
		{0x0090,0x0090}, 
		{0x0081,0x0081}, 
		{0x20ac,0x0080}, 
		{0x0160,0x008a}, 
		{0x0161,0x009a}, 
		{0x017d,0x008e}, 
		{0x017e,0x009e}, 
		{0x0152,0x008c}, 
		{0x0153,0x009c}, 
		{0x0178,0x009f}, 
		{0x201a,0x0082}, 
		{0x0192,0x0083}, 
		{0x201e,0x0084}, 
		{0x2026,0x0085}, 
		{0x2020,0x0086}, 
		{0x2021,0x0087}, 
		{0x02c6,0x0088}, 
		{0x2030,0x0089}, 
		{0x2039,0x008b}, 
		{0x2018,0x0091}, 
		{0x2019,0x0092}, 
		{0x201c,0x0093}, 
		{0x201d,0x0094}, 
		{0x2022,0x0095}, 
		{0x2013,0x0096}, 
		{0x2014,0x0097}, 
		{0x02dc,0x0098}, 
		{0x2122,0x0099}, 
		{0x203a,0x009b}, 
		};

	public class PrivCharsetDecoder extends CharsetDecoder {
		public PrivCharsetDecoder(Charset cs, float averageCharsPerByte, float maxCharsPerByte) {
			super(cs, averageCharsPerByte, maxCharsPerByte);
		}

		@Override
		protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
			while (in.hasRemaining()) {
				// Output space is checked before a byte is read, so no input is consumed that
				// cannot be written.
				if (!out.hasRemaining()) {
					return CoderResult.OVERFLOW;
				}
				// Masking turns a signed byte such as -128 into 0x80, which the table then maps to
				// 0x20AC.
				char inputChar =(char) (in.get()&0xFF);
				for (int i = 0; i < CHARS_UNICODE_SORT.length; i++) {
					if (inputChar == CHARS_UNICODE_SORT[i][1]) {
						inputChar = CHARS_UNICODE_SORT[i][0];
						break;
					}
				}
				out.put(inputChar);
			}
			// Every byte yields a char, so decoding ends with UNDERFLOW and never reports
			// malformed input.
			return CoderResult.UNDERFLOW;
		}
	}

	public class PrivCharsetEncoder extends CharsetEncoder {
		public PrivCharsetEncoder(Charset cs, float averageBytesPerChar, float maxBytesPerChar, byte[] replacement) {
			super(cs, averageBytesPerChar, maxBytesPerChar, replacement);
		}

		public PrivCharsetEncoder(Charset cs, float averageBytesPerChar, float maxBytesPerChar) {
			super(cs, averageBytesPerChar, maxBytesPerChar);
		}

		@Override
		protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {
			while (in.hasRemaining()) {
				if (!out.hasRemaining()) {
					return CoderResult.OVERFLOW;
				}
				char inputChar = in.get();
				// The char 0x2019 matches its row and becomes 0x92, while 'A' (0x41) matches no
				// row and stays 0x41.
				for (int i = 0; i < CHARS_UNICODE_SORT.length; i++) {
					if (inputChar == CHARS_UNICODE_SORT[i][0]) {
						inputChar = CHARS_UNICODE_SORT[i][1];
						break;
					}
				}
				// A char above 0xFF that is not in the table, such as 0x0141, is unmappable.
				if (inputChar > 0xFF) {
					// Stepping back one char leaves the unmappable char unread, so the error
					// action of CharsetEncoder can report, replace or skip it.
					in.position(in.position() - 1);
					return CoderResult.unmappableForLength(1);
				}
				out.put((byte)(inputChar&0xFF));
			}
			return CoderResult.UNDERFLOW;
		}
	}

}
