package com.torvirix.fileutils;

import java.io.File;

/**
 * In FileWatcher these run on its loop thread, one call per event.
 */
public interface FileWatcherListener {

	/**
	 * called when a tracked file disappears
	 *
	 * @param file
	 */
	void fileDeleted(File file);

	/**
	 * called when a tracked file is modified
	 *
	 * @param file
	 */
	void fileChanged(File file);

}
