/*
 * Wraps an int as an identifier whose equals and hashCode depend only on the number, so two
 * instances holding the same value match as map keys.
 */
package com.veldelia.util;

public class IntegerIdentifier implements Identifier<Integer> {

	private final int value;

	public IntegerIdentifier(int value) {
		this.value = value;
	}

	@Override
	public Integer getValue() {
		return value;
	}

	@Override
	public int hashCode() {
		return Integer.hashCode(value);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof IntegerIdentifier && ((IntegerIdentifier) obj).value == value;
	}

	@Override
	public String toString() {
		return Integer.toString(value);
	}
}
