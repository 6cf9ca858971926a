/*
 * Offers one charset instance to Java's charset lookup: charsets() lists only it, and
 * charsetForName matches the asked name against its canonical name and then each alias, ignoring
 * case.
 */
package com.torvirix.fileutils.charsets;

import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.Collections;
import java.util.Iterator;

/**
 * Hands out {@link FixedWin1252Charset} by its name or alias, so that
 * Charset.forName("cp1252fix") finds it.
 */
public class FixedWin1252CharsetProvider extends CharsetProvider {

	private static final Charset CHARSET = new FixedWin1252Charset();

	@Override
	public Iterator<Charset> charsets() {
		return Collections.singleton(CHARSET).iterator();
	}

	@Override
	public Charset charsetForName(final String charsetName) {
		if (CHARSET.name().equalsIgnoreCase(charsetName)) {
			return CHARSET;
		}
		for (final String alias : CHARSET.aliases()) {
			if (alias.equalsIgnoreCase(charsetName)) {
				return CHARSET;
			}
		}
		// Any other name gives null, so the lookup can go on to other providers.
		return null;
	}
}
