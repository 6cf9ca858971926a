package com.torvirix.fileutils;

import java.io.Closeable;
import java.io.IOException;

public interface IBuffer extends Closeable {
	void writeInt(int i) throws IOException;

	void writeLong(long key) throws IOException;

	void writeDouble(double d) throws IOException;

	/**
	 * skip writes to disk until all data is written
	 *
	 * @param sortMode
	 */
	void setSortMode(boolean sortMode);

	/**
	 * call this to start reading from disk buffer
	 *
	 * @throws IOException
	 */
	void setToReadMode() throws IOException;

	/**
	 * write EOF yourself
	 *
	 * @param s
	 * @throws IOException
	 */
	void writeString(String s) throws IOException;

	void writeByte(byte[] data) throws IOException;

	/**
	 * Indexes are int, so file positions above Integer.MAX_VALUE (2147483647) cannot be read.
	 */
	int readInt(int index) throws IOException;

	long readLong(int index) throws IOException;

	double readDouble(int index) throws IOException;

	/**
	 * Like every read, takes the index of the item in write order, not a length.
	 */
	String readString(int index) throws IOException;

	byte[] readByte(int index) throws IOException;

	void setToLowMemoryMode() throws IOException;

}
