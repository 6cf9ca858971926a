import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.torvirix.fileutils.Bufferer;
import com.torvirix.fileutils.Bufferer.BufferType;
import com.torvirix.fileutils.EncodingDetector;
import com.torvirix.fileutils.FileUtils;
import com.torvirix.fileutils.IBuffer;

/**
 * Writes a windows-1252 file and a UTF-8 file with a byte-order mark, detects their encodings
 * and reads them back, then buffers a few numbers and strings on disk and reads them back.
 */
public class Example {

	public static void main(final String[] args) throws Exception {
		final File dir = Files.createTempDirectory("fileutils-example").toFile();
		final String text = "Der Bär läuft über die Straße. 5 € Œuvre Š";

		final File ansi = new File(dir, "ansi.txt");
		Files.write(ansi.toPath(), text.getBytes("windows-1252"));
		final File utf8 = new File(dir, "utf8.txt");
		Files.write(utf8.toPath(), ("\uFEFF" + text).getBytes(StandardCharsets.UTF_8));

		final EncodingDetector detector = new EncodingDetector();
		for (final File file : new File[] { ansi, utf8 }) {
			System.out.println(file.getName() + ": " + detector.detectFileEncoding(file) + ": "
					+ FileUtils.fileContent(file, null));
		}

		try (IBuffer numbers = new Bufferer(BufferType.DOUBLE, dir.getPath());
				IBuffer strings = new Bufferer(BufferType.STRING, dir.getPath())) {
			for (int i = 0; i < 5; i++) {
				numbers.writeDouble(i * 1.5);
				strings.writeString(i == 2 ? null : "item " + i);
			}
			numbers.setToReadMode();
			strings.setToReadMode();
			for (int i = 4; i >= 0; i--) {
				System.out.println(i + ": " + numbers.readDouble(i) + " " + strings.readString(i));
			}
		}
		ansi.delete();
		utf8.delete();
		dir.delete();
	}
}
