package com.torvirix.fileutils;

import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;
import static java.nio.file.StandardWatchEventKinds.OVERFLOW;

import io.methvin.watcher.hashing.FileHasher;
import io.methvin.watchservice.MacOSXListeningWatchService;
import io.methvin.watchservice.WatchablePath;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Instead of making our own WatchDir-like class, we watch the parent directory
 * of each file but send updates only for the tracked files in it
 */
public class FileWatcher implements FileWatcherService {

	private WatchService watchService;
	/**
	 * all files we want to track by their parent directory
	 */
	private final Map<Path, List<File>> filesToWatch = new ConcurrentHashMap<>();
	private final Map<Path, WatchKey> keys = new ConcurrentHashMap<>();
	private volatile boolean isRunning = false;
	private final List<FileWatcherListener> listeners = new CopyOnWriteArrayList<>();
	private static final boolean MACOS = System.getProperty("os.name").toLowerCase().contains("mac");
	/**
	 * Shared by every instance; registration runs here, so addFileToWatch returns before the
	 * directory is watched.
	 */
	private static final ExecutorService EXECUTOR = Executors.newWorkStealingPool();
	private final Set<File> suspendedFiles = Collections.synchronizedSet(new HashSet<>());
	private boolean inited;

	/**
	 * If the watch service cannot be created, inited stays false and every later addFileToWatch
	 * does nothing.
	 */
	public FileWatcher() {
		try {
			if (MACOS) {
				watchService = new MacOSXListeningWatchService(new MacOSXListeningWatchService.Config() {

					@Override
					public FileHasher fileHasher() {
						return null;
					}
				});
			} else {
				watchService = FileSystems.getDefault().newWatchService();
			}
			inited = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void addFileToWatch(final File fileToWatch) throws IOException {
		if (!inited) {
			return;
		}
		EXECUTOR.submit(() -> {
			try {
				addFileToWatchAsync(fileToWatch);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	private void addFileToWatchAsync(final File fileToWatch) throws IOException {
		// One watch key per parent directory; all tracked files in that directory share it.
		final Path p = fileToWatch.getParentFile().toPath();
		WatchKey wk = keys.get(p);
		if (wk == null) {
			wk = MACOS ? new WatchablePath(p).register(watchService,
					ENTRY_MODIFY, ENTRY_DELETE) : p.register(watchService,
					ENTRY_MODIFY, ENTRY_DELETE);
			keys.put(p, wk);
		}
		// Adding the same file twice stores it twice, so it must be removed twice before its
		// directory is released.
		filesToWatch.computeIfAbsent(p, z -> Collections.synchronizedList(new ArrayList<>())).add(fileToWatch);

		synchronized (this) {
			if (!isRunning) {
				isRunning = true;
				final Thread thread = new Thread(this::mainLoop);
				thread.setName("FileWatcher");
				thread.start();
			}
		}
	}

	@Override
	public void removeFileToWatch(final File file) {
		final Path p = file.getParentFile().toPath();
		final List<File> list = filesToWatch.get(p);
		if (list == null || !list.remove(file)) {
			// we werent tracking it anyhow
			return;
		}
		// no more files to watch from this folder?
		if (list.size() == 0) {
			// Reached only when the last tracked file of this directory is gone; only then is the
			// shared key cancelled.
			keys.remove(p).cancel();
		}
	}

	@Override
	public void addFileChangeListener(final FileWatcherListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeFileChangeListener(final FileWatcherListener listener) {
		listeners.remove(listener);
	}

	@SuppressWarnings({ "rawtypes" })
	private void mainLoop() {
		while (true) {
			// wait for key to be signalled
			WatchKey key;
			try {
				key = watchService.take();
			} catch (InterruptedException x) {
				return;
			}

			// Keys no longer in the map are skipped without polling or resetting them.
			final Path dir = findKeyForValue(keys, key);
			if (dir == null) {
				continue;
			}

			for (final WatchEvent<?> event : key.pollEvents()) {
				final WatchEvent.Kind kind = event.kind();

				// This key is registered only
				// for ENTRY_MODIFY and ENTRY_DELETE events,
				// but an OVERFLOW event can
				// occur regardless if events
				// are lost or discarded.
				if (kind == OVERFLOW) {
					continue;
				}

				// The filename is the
				// context of the event.
				final WatchEvent<Path> ev = cast(event);
				final Path name = ev.context();
				final File child = dir.resolve(name).toFile();
				// Suspended files get neither change nor delete callbacks; their events are
				// dropped, not delayed.
				if (suspendedFiles.contains(child)) {
					continue;
				}

				// Untracked files in a watched directory also raise events; only tracked ones
				// reach listeners.
				if (!filesToWatch.getOrDefault(dir, Collections.emptyList()).contains(child)) {
					continue;
				}
				for (FileWatcherListener listener : listeners) {
					if (kind == ENTRY_MODIFY) {
						listener.fileChanged(child);
					} else if (kind == ENTRY_DELETE) {
						listener.fileDeleted(child);
					}
				}
			}

			// Reset the key -- this step is critical if you want to
			// receive further watch events. If the key is no longer valid,
			// the directory is inaccessible so stop tracking it.
			boolean valid = key.reset();
			// An invalid key is dropped from keys. The thread ends only once no directory keys
			// remain, and the next addFileToWatch starts a new one.
			if (!valid) {
				Path dirRemove = null;
				for (Map.Entry<Path, WatchKey> entry : keys.entrySet()) {
					if (entry.getValue() == key) {
						dirRemove = entry.getKey();
						break;
					}
				}
				if (dirRemove != null) {
					keys.remove(dirRemove);
				}

				if (keys.isEmpty()) {
					// All directories are inaccessible
					isRunning = false;
					break;
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private WatchEvent<Path> cast(final WatchEvent<?> event) {
		return (WatchEvent<Path>) event;
	}

	/**
	 * Linear scan by equals; returns the first key whose value matches, or null when none does.
	 */
	private static <T, X> T findKeyForValue(final Map<T, X> map, final X value) {
		for (T key : map.keySet()) {
			if (value.equals(map.get(key))) {
				return key;
			}
		}
		return null;
	}

	@Override
	public void addFileSuspendWatch(final File f) {
		suspendedFiles.add(f);
	}

	@Override
	public void removeFileSuspendWatch(final File f) {
		suspendedFiles.remove(f);
	}

}
