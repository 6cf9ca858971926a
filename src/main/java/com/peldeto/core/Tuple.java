package com.peldeto.core;

/**
 * An immutable pair of two values.
 *
 * @param <A>
 *            type of the first value
 * @param <B>
 *            type of the second value
 */
public final class Tuple<A, B> {

	private final A first;

	private final B second;

	private Tuple(final A first, final B second) {
		this.first = first;
		this.second = second;
	}

	public static <A, B> Tuple<A, B> of(final A first, final B second) {
		return new Tuple<A, B>(first, second);
	}

	public A first() {
		return this.first;
	}

	public B second() {
		return this.second;
	}
}
