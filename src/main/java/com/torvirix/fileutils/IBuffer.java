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
	 * @param t
	 */
	void setSortMode(boolean t);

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
	 * Offsets are int, so positions above Integer.MAX_VALUE (2147483647) cannot be read.
	 */
	int readInt(int offset) throws IOException;

	long readLong(int offset) throws IOException;

	double readDouble(int offset) throws IOException;

	/**
	 * Length counts characters here, while readByte takes a byte count.
	 */
	String readString(int charLen) throws IOException;

	byte[] readByte(int byteLen) throws IOException;

	void setToLowMemoryMode() throws IOException;

}
