/*
 * Tests Bufferer by writing values, switching to read mode and reading them back by index. It
 * covers ints, longs, doubles, strings and byte arrays, null and empty entries, reads in forward,
 * reverse and strided order, and deletion of the backing file on close.
 */
package com.torvirix.fileutils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.torvirix.fileutils.Bufferer.BufferType;

public class BuffererTest {

	/**
	 * More values than one read window holds, so reads cross window ends.
	 */
	private static final int COUNT = 600_000;

	@TempDir
	Path dir;

	/**
	 * Every thousandth item is null and the one after it is empty, so both cases recur across the
	 * whole run: i=2000 gives null and i=2001 gives "".
	 */
	private static String item(final int i) {
		return i % 1000 == 0 ? null : i % 1000 == 1 ? "" : "item-" + i + "-abcdefghij";
	}

	@Test
	public void readsNumbersBackInAnyOrder() throws Exception {
		try (IBuffer ints = new Bufferer(BufferType.INT, dir.toString());
				IBuffer longs = new Bufferer(BufferType.LONG, dir.toString());
				IBuffer doubles = new Bufferer(BufferType.DOUBLE, dir.toString())) {
			for (int i = 0; i < COUNT; i++) {
				ints.writeInt(i);
				longs.writeLong(i * 3L);
				doubles.writeDouble(i / 2.0);
			}
			ints.setToReadMode();
			longs.setToReadMode();
			doubles.setToReadMode();
			for (int i = 0; i < COUNT; i++) {
				assertEquals(i, ints.readInt(i));
			}
			for (int i = COUNT - 1; i >= 0; i--) {
				assertEquals(i * 3L, longs.readLong(i));
			}
			// With sort mode on, reads run downward from the top index in steps of 7919, e.g.
			// index 599999, then 592080.
			doubles.setSortMode(true);
			for (int i = 0; i < COUNT; i += 7919) {
				assertEquals((COUNT - 1 - i) / 2.0, doubles.readDouble(COUNT - 1 - i));
			}
			doubles.setSortMode(false);
			// Index 300000 holds 300000 / 2.0 = 150000.0, which equals COUNT / 4.0.
			assertEquals(COUNT / 4.0, doubles.readDouble(COUNT / 2));
			// After the switch to low memory mode, the first and last values must still read back.
			doubles.setToLowMemoryMode();
			assertEquals(0.0, doubles.readDouble(0));
			assertEquals((COUNT - 1) / 2.0, doubles.readDouble(COUNT - 1));
		}
	}

	@Test
	public void readsStringsAndBytesBack() throws Exception {
		try (IBuffer strings = new Bufferer(BufferType.STRING, dir.toString());
				IBuffer bytes = new Bufferer(BufferType.BYTE, dir.toString())) {
			for (int i = 0; i < 100_000; i++) {
				strings.writeString(item(i));
			}
			bytes.writeByte(null);
			bytes.writeByte(new byte[0]);
			bytes.writeByte(new byte[] { 1, 2, 3 });
			strings.setToReadMode();
			bytes.setToReadMode();
			for (int i = 0; i < 100_000; i++) {
				assertEquals(item(i), strings.readString(i));
			}
			assertEquals("item-5-abcdefghij", strings.readString(5));
			assertNull(bytes.readByte(0));
			assertArrayEquals(new byte[0], bytes.readByte(1));
			assertArrayEquals(new byte[] { 1, 2, 3 }, bytes.readByte(2));
		}
	}

	@Test
	public void closeRemovesTheFile() throws Exception {
		final File file = dir.resolve("data.buf").toFile();
		final IBuffer buffer = new Bufferer(BufferType.INT, file.getPath());
		buffer.writeInt(1);
		// Here the constructor gets a file path; the file exists after the first write, and close
		// must delete it.
		assertTrue(file.exists());
		buffer.close();
		assertFalse(file.exists());
	}
}
