/*
 * Checks that HYBRID may change to itself or to FULLY_OFFLINE, but not back to IN_MEMORY.
 */
package com.torvirix.fileutils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class MemoryStorageModeTest {

	@Test
	public void changesOnlyForward() {
		assertTrue(MemoryStorageMode.HYBRID.canChangeTo(MemoryStorageMode.HYBRID));
		assertTrue(MemoryStorageMode.HYBRID.canChangeTo(MemoryStorageMode.FULLY_OFFLINE));
		assertFalse(MemoryStorageMode.HYBRID.canChangeTo(MemoryStorageMode.IN_MEMORY));
	}
}
