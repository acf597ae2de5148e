/*
 * Mirrors every key put into the underlying Properties table in a LinkedHashSet. keys, entrySet
 * and stringPropertyNames are all served from that set, so iteration follows first-insertion
 * order.
 */
package com.veldelia.properties;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Properties that keep their keys in insertion order, so that a stored file lists them in the order they were set.
 */
public class OrderedProperties extends Properties {

	private static final long serialVersionUID = 1L;

	private final Set<Object> order = new LinkedHashSet<>();

	@Override
	public synchronized Object put(Object key, Object value) {
		// A key that is set again keeps its first position, because adding it to a LinkedHashSet
		// that already holds it changes nothing.
		order.add(key);
		return super.put(key, value);
	}

	@Override
	public synchronized Object remove(Object key) {
		order.remove(key);
		return super.remove(key);
	}

	@Override
	public synchronized Enumeration<Object> keys() {
		// Enumerates a copy, so later puts or removes cannot disturb a running enumeration.
		return Collections.enumeration(new LinkedHashSet<>(order));
	}

	@Override
	public Set<Map.Entry<Object, Object>> entrySet() {
		Map<Object, Object> ordered = new LinkedHashMap<>();
		synchronized (this) {
			// Values are read while holding the lock; the returned entries are an unmodifiable
			// snapshot.
			order.forEach(key -> ordered.put(key, get(key)));
		}
		return Collections.unmodifiableMap(ordered).entrySet();
	}

	@Override
	public synchronized Set<String> stringPropertyNames() {
		Set<String> names = new LinkedHashSet<>();
		order.stream().filter(key -> key instanceof String).forEach(key -> names.add((String) key));
		return Collections.unmodifiableSet(names);
	}
}
