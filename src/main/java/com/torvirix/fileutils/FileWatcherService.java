package com.torvirix.fileutils;

import java.io.File;
import java.io.IOException;

/**
 * In FileWatcher suspension is a set, not a count: one removeFileSuspendWatch resumes a file
 * suspended several times.
 */
public interface FileWatcherService {

	void addFileToWatch(File fileToWatch) throws IOException;

	void removeFileToWatch(File file);

	void addFileChangeListener(FileWatcherListener listener);

	void removeFileChangeListener(FileWatcherListener listener);

	/**
	 * will ignore file changes and deletions for a file. useful while writing
	 *
	 * @param f
	 */
	void addFileSuspendWatch(File f);

	/**
	 * will again listen to changes in file
	 *
	 * @param f
	 */
	void removeFileSuspendWatch(File f);

}
