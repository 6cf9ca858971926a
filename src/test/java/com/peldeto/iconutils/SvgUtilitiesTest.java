/*
 * Tests SVG loading by writing a document with one red 10 by 10 rectangle and a chosen width and
 * height to a temp file, then loading it at 32 by 32 pixels.
 */
package com.peldeto.iconutils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SvgUtilitiesTest {

	@TempDir
	Path dir;

	private Image render(final String size) throws Exception {
		final File svg = dir.resolve("icon.svg").toFile();
		Files.writeString(svg.toPath(), "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + size + "\" height=\""
				+ size + "\"><rect width=\"10\" height=\"10\" fill=\"red\"/></svg>");
		return SvgUtilities.getFromFile(svg, 32, 32);
	}

	@Test
	public void rendersAtTheAskedSize() throws Exception {
		final Image image = render("10");
		final BufferedImage drawn = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
		drawn.createGraphics().drawImage(image, 0, 0, null);
		// With size 10 the rectangle fills the document, so red at the centre and at the far
		// corner shows it was scaled to all 32 pixels.
		assertEquals(0xFFFF0000, drawn.getRGB(16, 16));
		assertEquals(0xFFFF0000, drawn.getRGB(31, 31));
	}

	@Test
	public void rendersADocumentBelowOnePixel() throws Exception {
		// A document under one pixel wide must still come back at the asked 32 by 32.
		final Image image = render("0.5");
		assertEquals(32, image.getWidth(null));
		assertEquals(32, image.getHeight(null));
	}
}
