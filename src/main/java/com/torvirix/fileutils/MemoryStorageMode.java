/*
 * Ranks three storage modes by an int, so a mode may change only to one of equal or higher rank.
 */
package com.torvirix.fileutils;

public enum MemoryStorageMode {
	IN_MEMORY			(0),
	HYBRID				(1),
	FULLY_OFFLINE		(2)
	;
	
	int state;
	private MemoryStorageMode(int state) {
		this.state=state;
	}
	/**
	 * IN_MEMORY (0) may change to any mode, while FULLY_OFFLINE (2) may change only to itself.
	 */
	public boolean canChangeTo(MemoryStorageMode mode) {
		if (this.state<=mode.state) {
			return true;
		}
		return false;
	}
}
