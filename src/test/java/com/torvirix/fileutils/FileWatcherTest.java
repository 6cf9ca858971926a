/*
 * Tests FileWatcher by recording listener callbacks as strings in a queue. Each file is registered
 * by appending to it until its first change event arrives. Deleting a marker file then acts as a
 * barrier: the events seen before its deletion event show whether a suspended, resumed or removed
 * file still reports changes.
 */
package com.torvirix.fileutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FileWatcherTest {

	@TempDir
	Path dir;

	/**
	 * Filled by the listener callbacks and drained by await and watch, which wait on it with a
	 * timeout.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

	private static void append(final File f) throws Exception {
		Files.write(f.toPath(), new byte[] { 'x' }, StandardOpenOption.APPEND);
	}

	/**
	 * Polls until the expected event arrives and gives the events seen before it. Deleting a
	 * marker file raises one event that comes after every event raised before it.
	 */
	private List<String> await(final String expected) throws Exception {
		final List<String> seen = new ArrayList<>();
		// Both waits give up after 30 seconds, checking the clock after each 200 ms poll.
		final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
		while (System.nanoTime() < end) {
			final String e = events.poll(200, TimeUnit.MILLISECONDS);
			if (expected.equals(e)) {
				return seen;
			}
			if (e != null) {
				seen.add(e);
			}
		}
		throw new AssertionError("no event " + expected + ", saw " + seen);
	}

	/**
	 * Registration runs in the background, so the file is changed until its first event comes.
	 */
	private void watch(final FileWatcherService watcher, final File f) throws Exception {
		watcher.addFileToWatch(f);
		final String expected = "changed:" + f.getName();
		final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
		String e = null;
		// Early appends may land before registration takes effect, so one byte is appended on each
		// 200 ms poll until this file's change event comes.
		while (!expected.equals(e) && System.nanoTime() < end) {
			append(f);
			e = events.poll(200, TimeUnit.MILLISECONDS);
		}
		assertEquals(expected, e);
	}

	@Test
	public void reportsChangesAndDeletions() throws Exception {
		final FileWatcherService watcher = new FileWatcher();
		watcher.addFileChangeListener(new FileWatcherListener() {
			@Override
			public void fileDeleted(final File f) {
				events.add("deleted:" + f.getName());
			}

			@Override
			public void fileChanged(final File f) {
				events.add("changed:" + f.getName());
			}
		});
		final File a = Files.createFile(dir.resolve("a")).toFile();
		final File[] markers = new File[3];
		watch(watcher, a);
		for (int i = 0; i < markers.length; i++) {
			markers[i] = Files.createFile(dir.resolve("m" + i)).toFile();
			watch(watcher, markers[i]);
		}

		// While a is suspended, the append must give no change event before m0's deletion.
		watcher.addFileSuspendWatch(a);
		append(a);
		Files.delete(markers[0].toPath());
		assertFalse(await("deleted:m0").contains("changed:a"));

		// A listener that removes itself while an event is delivered must not stop the others.
		watcher.addFileChangeListener(new FileWatcherListener() {
			@Override
			public void fileDeleted(final File f) {
			}

			@Override
			public void fileChanged(final File f) {
				// Even when this listener removes itself during delivery, the first listener must
				// still record changed:a.
				watcher.removeFileChangeListener(this);
			}
		});
		// After resuming, the append must be reported again before m1's deletion.
		watcher.removeFileSuspendWatch(a);
		append(a);
		Files.delete(markers[1].toPath());
		assertTrue(await("deleted:m1").contains("changed:a"));

		// Once a is no longer watched, its change must not be reported before m2's deletion.
		watcher.removeFileToWatch(a);
		append(a);
		Files.delete(markers[2].toPath());
		assertFalse(await("deleted:m2").contains("changed:a"));
	}
}
