package com.torvirix.fileutils;

import java.util.Arrays;

/**
 * Helpers for the packed index array of {@link Bufferer}.
 */
final class ArrayUtils {

	private ArrayUtils() {
	}

	/**
	 * Packs two ints into one long: offset in the high half, length in the low half. A negative
	 * length, such as -1 for null, comes back unchanged from unpackLow.
	 */
	static long pack(final int offset, final int length) {
		return ((long) offset << 32) | (length & 0xFFFFFFFFL);
	}

	static int unpackHigh(final long packed) {
		return (int) (packed >>> 32);
	}

	static int unpackLow(final long packed) {
		return (int) packed;
	}

	/**
	 * Gives an array that can hold index: the same one when it already can, else a copy of at
	 * least twice the length.
	 */
	static long[] grow(final long[] array, final int index) {
		if (index < array.length) {
			return array;
		}
		return Arrays.copyOf(array, Math.max(index + 1, array.length * 2));
	}
}
