package com.veldelia.util;

/**
 * Identifies a recording's work (workflows, progress models, notices).
 */
public interface Identifier<T> {

	T getValue();
}
