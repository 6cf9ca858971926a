package com.torvirix.fileutils;

import java.io.File;

/**
 * In FileWatcher these run on its loop thread, one call per event.
 */
public interface FileWatcherListener {

	/**
	 * called when a tracked file disappears
	 *
	 * @param newFile
	 */
	void fileDeleted(File newFile);

	/**
	 * called when a tracked file is modified
	 *
	 * @param newFile
	 */
	void fileChanged(File newFile);

}
