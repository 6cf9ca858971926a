package com.torvirix.fileutils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>
 * Buffers values to a large data file. Uses memory mapped files. Objects are
 * stored in the order they were added to the file. This class is NOT
 * thread-safe. Also, multiple instances on the same file are not supported for
 * obvious reasons.
 *
 */

public class Bufferer implements IBuffer {

	/**
	 * Returned for every zero-length entry, so all such reads share this one array.
	 */
	private static final byte[] EMPTY_BYTES = new byte[0];

	/**
	 * Files that couldn't be deleted during close are put on this queue and
	 * deleted later.
	 */
	private static List<File> CLEANING_QUEUE = Collections.synchronizedList(new ArrayList<File>());
	/**
	 * <p>
	 * The size in bytes of the memory allocated initially.
	 * </p>
	 */
	private static final int INITIAL_SIZE = 1_000_000;

	/**
	 * INT, LONG and DOUBLE are fixed width and addressed by index times width. STRING and BYTE are
	 * variable length and addressed through byteIndexes.
	 */
	public static enum BufferType {
		INT, LONG, DOUBLE, STRING, BYTE
	};

	/**
	 * Thread that removes queued files. It is a daemon, so it never keeps the JVM alive.
	 */
	private static ScheduledExecutorService exec = Executors
			.newSingleThreadScheduledExecutor(r -> {
				final Thread thread = new Thread(r, "Bufferer cleanup");
				thread.setDaemon(true);
				return thread;
			});

	static {
		// With a fixed delay, each run starts one minute after the previous run ends. The first
		// run is one minute after class load. Every run gets the same counter of failed rounds.
		final AtomicInteger failedRounds = new AtomicInteger();
		exec.scheduleWithFixedDelay(() -> cleanUpFiles(failedRounds), 1,
				1, TimeUnit.MINUTES);
	}
	private final BufferType type;
	private long size;
	private final RandomAccessFile randomAccessFile;
	private File tempFile;

	private MappedByteBuffer buffer;

	/**
	 * Width in bytes of one fixed-width value; -1 for STRING and BYTE.
	 */
	private int valueSize;
	/**
	 * File offset of the next write. The mapped buffer's own position is relative to its mapping
	 * start, so it cannot serve here.
	 */
	private int position;
	private int reposition1Count = 0;
	private int reposition2Count = 0;
	/**
	 * Length in bytes of the current read mapping, which starts at file offset index.
	 */
	private long windowSize;

	private boolean sortMode = false;

	private boolean sortModePrevious = false;

	/**
	 * One packed entry per written item: offset in the high half, length in the low half. Length
	 * -1 marks null and 0 marks empty.
	 */
	private long[] byteIndexes = new long[10];

	private int items = 0;

	private long index;

	/**
	 * <p>
	 * Creates a new buffer with default size. The data buffer will be created
	 * under the given directory with a random name.
	 * </p>
	 *
	 * @param bufferType
	 * @throws IOException
	 */

	public Bufferer(final BufferType bufferType, final String dirPath)
			throws IOException {
		this(bufferType, INITIAL_SIZE, dirPath);
	}

	/**
	 * <p>
	 * Creates a new buffer with the given initial size. The data file will be
	 * created under the given directory.
	 * </p>
	 *
	 * @param bufferType
	 * @param initialSize
	 * @param dirPath
	 * @throws IOException
	 */

	public Bufferer(final BufferType bufferType, final long initialSize,
			final String dirPath)
					throws IOException {

		this.type = bufferType;

		switch (this.type) {
		case INT:
			this.valueSize = Integer.BYTES;
			break;
		case LONG:
			this.valueSize = Long.BYTES;
			break;
		case DOUBLE:
			this.valueSize = Double.BYTES;
			break;
		case STRING:
		case BYTE:
			this.valueSize = -1;
			break;
		default:
			break;
		}

		// A non-positive initial size falls back to INITIAL_SIZE.
		this.size = initialSize > 0 ? initialSize : INITIAL_SIZE;
		this.tempFile = new File(dirPath);

		// A directory, or any path without a dot, gets a random ".buf" file inside it. For example
		// "tmp/data" becomes "tmp/data/<uuid>.buf", while "out.buf" is used as the file itself.
		if (this.tempFile.isDirectory() || !dirPath.contains(".")) {
			this.tempFile.mkdir();
			this.tempFile = new File(this.tempFile, UUID.randomUUID().toString()
					+ ".buf");
		}

		// An existing file is removed first, so old content never shows up as written values.
		if (this.tempFile.exists()) {
			this.tempFile.delete();
		}

		if (!this.tempFile.createNewFile()) {
			throw new IOException("For some reason file " + this.tempFile
					+ " couldn't be created");
		}

		this.tempFile.deleteOnExit();
		this.randomAccessFile = new RandomAccessFile(
				this.tempFile, "rw");
		// The file is pre-sized so the read-write mapping covers the whole initial region.
		this.randomAccessFile.setLength(this.size);
		this.buffer = randomAccessFile.getChannel().map(
				FileChannel.MapMode.READ_WRITE, 0, this.size);
	}

	public void writeInt(final int value) throws IOException {
		// Room must be ensured before the put, since a put past the mapping's end fails.
		this.resize(this.valueSize);
		this.buffer.putInt(value);
		this.position += this.valueSize;
	}

	public void writeLong(final long l) throws IOException {
		this.resize(this.valueSize);
		this.buffer.putLong(l);
		this.position += this.valueSize;

	}

	public void writeDouble(final double d) throws IOException {
		this.resize(this.valueSize);
		this.buffer.putDouble(d);
		this.position += this.valueSize;
	}

	public void writeString(final String value) throws IOException {
		// Encodes with the platform default charset; readString decodes with the same default.
		this.writeByte(value == null ? null : value.getBytes());
	}

	public void setSortMode(final boolean sortMode) {
		// The previous mode is kept so recalculateWindowSize can tell that the mode has switched.
		this.sortModePrevious = this.sortMode;
		this.sortMode = sortMode;
	}

	public void setToReadMode() throws IOException {
		this.windowSize = Math.max(INITIAL_SIZE,
				Math.min(INITIAL_SIZE, this.size));
		// From here on the buffer is read-only, so write calls fail with ReadOnlyBufferException.
		this.buffer = this.randomAccessFile.getChannel().map(
				FileChannel.MapMode.READ_ONLY, 0L, this.windowSize);
		this.index = 0;
	}

	/**
	 * <p>
	 * Moves the window for accessing the memory mapped file.
	 * </p>
	 *
	 * @param bufferIndex
	 * @throws IOException
	 */

	private void reposition(final int bufferIndex) throws IOException {

		// A variable-length item gets a window starting at its own offset, at least 100_000 bytes
		// long or the item's length if that is larger.
		if (this.type == BufferType.BYTE || this.type == BufferType.STRING) {
			if (this.byteIndexes.length <= bufferIndex) {
				throw new RuntimeException("Out of bounds index: "
						+ bufferIndex + " / " + (this.byteIndexes.length - 1));
			}
			long packedValue = this.byteIndexes[bufferIndex];
			int pos = ArrayUtils.unpackHigh(packedValue);
			final int size = ArrayUtils.unpackLow(packedValue);

			if (pos >= this.index && this.windowSize >= size) {
				// An item that starts inside the window but ends past it moves the window too.
				if (pos + size > this.index + this.windowSize) {
					this.index = pos;
					this.windowSize = size > 0 ? Math.max(size, 100_000)
							: 100_000;
					this.buffer = this.randomAccessFile.getChannel().map(
							FileChannel.MapMode.READ_ONLY, this.index,
							this.windowSize);
					reposition2Count++;
				}
			} else {
				this.index = pos;
				this.windowSize = size > 0 ? Math.max(size, 100_000) : 100_000;
				this.buffer = this.randomAccessFile.getChannel().map(
						FileChannel.MapMode.READ_ONLY, this.index,
						this.windowSize);
				reposition1Count++;
			}

			return;
		}

		int pos = bufferIndex * this.valueSize;
		// Leaving sort mode, or having no window, forces the window size to be recomputed. Having
		// no window also forces a remap at pos.
		final boolean noWindow = this.windowSize <= 0;
		if (((this.sortMode != this.sortModePrevious) && !this.sortMode)
				|| noWindow) {
			this.recalculateWindowSize();
		}

		// Moving backwards centres the window on pos, aligns it down to a multiple of valueSize
		// and clamps it at 0. With a 1_000_000 window and pos 2_000_000, index becomes 1_500_000.
		if (pos < this.index) {

			final long alignedStart = pos - (this.windowSize / 2)
					- ((pos - (this.windowSize / 2L)) % this.valueSize);
			this.index = Math.max(0, alignedStart);
			this.recalculateWindowSize();
			this.buffer = this.randomAccessFile.getChannel().map(
					FileChannel.MapMode.READ_ONLY, this.index, this.windowSize);
			this.reposition1Count++;
		} else if (noWindow || pos >= this.index + this.windowSize) {
			this.index = pos;
			this.recalculateWindowSize();
			this.buffer = this.randomAccessFile.getChannel().map(
					FileChannel.MapMode.READ_ONLY, this.index, this.windowSize);
			this.reposition2Count++;

		}
	}

	private void recalculateWindowSize() {
		// The size changes only when the mode has switched or no window is set.
		if ((this.sortMode == this.sortModePrevious) && this.windowSize > 0L) {
			return;
		}
		if (this.sortMode) {

			// Sort mode maps up to 100_000_000 bytes, capped at the file size. A 50_000_000-byte
			// file gets 50_000_000 in sort mode and 10_000_000 otherwise.
			this.windowSize = Math.min(100_000_000L, this.size);
		} else {
			this.windowSize = Math.max(INITIAL_SIZE,
					Math.min(10_000_000, this.size));
			this.reposition1Count = 0;
			this.reposition2Count = 0;
		}
		this.sortModePrevious = this.sortMode;
	}

	/**
	 * @return the reposition1Count
	 */
	int getReposition1Count() {
		return this.reposition1Count;
	}

	/**
	 * @return the reposition2Count
	 */
	int getReposition2Count() {
		return this.reposition2Count;
	}

	public int readInt(final int index) throws IOException {
		this.reposition(index);
		// File offset minus window start gives the offset inside the current mapping.
		return this.buffer.getInt((int) ((index * this.valueSize) - this.index));
	}

	public long readLong(final int index) throws IOException {
		this.reposition(index);
		return this.buffer
				.getLong((int) ((index * this.valueSize) - this.index));
	}

	public double readDouble(final int index) throws IOException {
		this.reposition(index);
		return this.buffer
				.getDouble((int) ((index * this.valueSize) - this.index));
	}

	public String readString(final int index) throws IOException {
		final byte[] b = this.readByte(index);
		if (b == null) {
			return null;
		}
		if (b.length == 0) {
			return "";
		}

		return new String(b);
	}

	private void resize(final long sizeNeeded) throws IOException {
		if (this.position + sizeNeeded <= this.size) {
			return;
		}

		// The file grows by at least INITIAL_SIZE, so many small writes do not each trigger a
		// remap.
		this.size += Math.max(sizeNeeded, INITIAL_SIZE);
		// Written data is flushed before the old mapping is replaced.
		this.buffer.force();
		// The mapping starts at position, so the next relative put at buffer position 0 lands at
		// file offset position.
		this.buffer = this.randomAccessFile.getChannel().map(
				FileChannel.MapMode.READ_WRITE, this.position, this.size);
	}

	private static void cleanUpFiles(final AtomicInteger failedRounds) {
		if (CLEANING_QUEUE.size() == 0) {
			return;
		}

		int rounds = failedRounds.get();
		if (rounds >= 3) {
			System.gc();
			failedRounds.set(0);
			rounds = 0;
		}

		// Walking backwards keeps remove(i) from shifting entries not yet visited.
		for (int i = CLEANING_QUEUE.size() - 1; i >= 0; i--) {
			try {
				final File f = CLEANING_QUEUE.get(i);
				System.out.println("File to clean: " + f);
				// A file that is already gone counts as cleaned.
				if (!f.exists() || f.delete()) {
					CLEANING_QUEUE.remove(i);
				} else if (rounds == failedRounds.get()) {
					failedRounds.incrementAndGet();
				}
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	@Override
	public void close() throws IOException {

		this.buffer = this.randomAccessFile.getChannel().map(
				FileChannel.MapMode.READ_WRITE, 0L, 1L);
		this.randomAccessFile.close();
		this.buffer = null;
		this.byteIndexes = new long[0];
		if (!this.tempFile.delete()) {
			// A failed delete is retried by the scheduled cleanup task.
			CLEANING_QUEUE.add(new File(this.tempFile.getAbsolutePath()));
			this.tempFile = null;
		}
	}

	@Override
	public void writeByte(final byte[] value) throws IOException {
		// Every call records an entry, even for null or empty values that take no file space, so
		// read indexes match write order.
		final int oldItems = this.items;
		this.items++;
		this.byteIndexes = ArrayUtils.grow(this.byteIndexes, oldItems);

		if (value == null) {
			this.byteIndexes[oldItems] = ArrayUtils.pack(this.position, -1);
			return;
		}
		if (value.length == 0) {
			this.byteIndexes[oldItems] = ArrayUtils.pack(this.position, 0);
			return;
		}
		this.resize(value.length);
		this.buffer.put(value);
		this.byteIndexes[oldItems] = ArrayUtils.pack(this.position,
				value.length);
		this.position += value.length;
	}

	/**
	 * Length -1 yields null and 0 yields the shared EMPTY_BYTES.
	 */
	@Override
	public byte[] readByte(final int index) throws IOException {
		this.reposition(index);
		final long packedValue = this.byteIndexes[index];
		final int size = ArrayUtils.unpackLow(packedValue);
		if (size == -1) {
			return null;
		}
		if (size == 0) {
			return EMPTY_BYTES;
		}

		final byte[] dest = new byte[size];
		int pos = ArrayUtils.unpackHigh(packedValue);
		this.buffer.position((int) (pos - this.index));
		this.buffer.get(dest, 0, dest.length);
		return dest;
	}

	@Override
	public void setToLowMemoryMode() throws IOException {
		// A zero window size forces the next fixed-width read to recompute the size and remap.
		this.windowSize = 0L;
		this.buffer = this.randomAccessFile.getChannel().map(
				FileChannel.MapMode.READ_ONLY, 0L, 1L);
		this.index = 0;
	}

}
