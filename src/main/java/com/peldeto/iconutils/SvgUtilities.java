/*
 * Loads an SVG from a URL or file, rasterises it into an ARGB image at the document's own size,
 * and returns that image or a smoothly rescaled copy at the requested size; the file variant turns
 * the path into a URL and delegates.
 */
package com.peldeto.iconutils;

import com.github.weisj.jsvg.SVGDocument;
import com.github.weisj.jsvg.parser.SVGLoader;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

public class SvgUtilities {
    public static Image getFromUrl(URL url, int width, int height) throws Exception {
        SVGLoader loader = new SVGLoader();
        SVGDocument svgDocument = loader.load(url);
        // Fractional sizes are rounded up, so a dimension below 1 still gives a one-pixel image.
        int svgwidth = (int) Math.ceil(svgDocument.size().width);
        int svgheight = (int) Math.ceil(svgDocument.size().height);
        BufferedImage image = new BufferedImage(svgwidth,svgheight,BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        svgDocument.render(null,g);
        // The graphics context is released once drawing is finished, before the image is handed
        // back or scaled.
        g.dispose();
        // Only an exact size match returns the BufferedImage itself; a 24x24 SVG asked for at
        // 48x48 instead returns a scaled Image that is not a BufferedImage.
        if (svgwidth == width && svgheight == height) {
            return image;
        }
        return image.getScaledInstance(width, height, Image.SCALE_SMOOTH);
    }
    public static Image getFromFile(File f, int width, int height) throws Exception {
        return getFromUrl(f.toURI().toURL(), width, height);
    }
}
