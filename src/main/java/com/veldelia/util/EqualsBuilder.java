/*
 * Collects accessor functions and treats two objects as equal when they are the same reference, or
 * when they have exactly the same runtime class and every accessor gives values that
 * Objects.equals accepts.
 */
package com.veldelia.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/**
 * Builds an equals test from the values that two objects of one class must share.
 */
public final class EqualsBuilder<T> {

	private final List<Function<T, ?>> tests = new ArrayList<>();

	private EqualsBuilder() {
	}

	public static <T> EqualsBuilder<T> withTest(Function<T, ?> test) {
		return new EqualsBuilder<T>().appendTest(test);
	}

	public EqualsBuilder<T> appendTest(Function<T, ?> test) {
		tests.add(test);
		return this;
	}

	@SuppressWarnings("unchecked")
	public boolean areEqual(T self, Object other) {
		if (self == other) {
			return true;
		}
		// Comparing exact classes rather than using instanceof keeps a subclass instance from
		// equalling a parent instance, so equals stays symmetric.
		if (other == null || self.getClass() != other.getClass()) {
			return false;
		}
		T that = (T) other;
		// With no tests appended, allMatch is true, so any two objects of the same class count as
		// equal.
		return tests.stream().allMatch(test -> Objects.equals(test.apply(self), test.apply(that)));
	}
}
