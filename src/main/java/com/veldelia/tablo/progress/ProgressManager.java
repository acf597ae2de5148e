/*
 * Keeps one progress model per identifier in a single shared instance and notifies two kinds of
 * listeners: manager listeners hear of models added and removed, progress listeners hear updates
 * of the model whose id equals their target id. The model map is guarded by locking on itself and
 * listeners are called outside that lock; the listener lists are copy-on-write, so adding or
 * removing one during a notification is allowed. Steps move a model on through resetProgressModel
 * and close it with finish, and purgeFinished later drops closed models.
 */
package com.veldelia.tablo.progress;

import com.veldelia.util.Identifier;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Keeps the progress model of each recording's work and tells the listeners of its changes.
 */
public final class ProgressManager {

	private static final ProgressManager INSTANCE = new ProgressManager();

	/**
	 * Insertion-ordered, so getUnfinishedModels lists models in the order they were registered.
	 */
	private final Map<Identifier<?>, ProgressModel> models = new LinkedHashMap<>();
	private final List<ProgressManagerListener> managerListeners = new CopyOnWriteArrayList<>();
	private final List<ProgressListener> listeners = new CopyOnWriteArrayList<>();

	private ProgressManager() {
	}

	public static ProgressManager getInstance() {
		return INSTANCE;
	}

	public void addListener(ProgressManagerListener listener) {
		managerListeners.add(listener);
	}

	public void addListener(ProgressListener listener) {
		listeners.add(listener);
	}

	public void removeListener(ProgressListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Adds the model, in place of the one of the same id.
	 */
	public void registerProgressModel(ProgressModel model) {
		ProgressModel old;
		synchronized (models) {
			// Removing before putting moves a re-registered id to the end of the order; a plain
			// put would keep its old place.
			old = models.remove(model.getId());
			models.put(model.getId(), model);
		}
		// Listeners hear of the old model's removal before the new one is added.
		if (old != null) {
			managerListeners.forEach(l -> l.onModelRemoved(old));
		}
		managerListeners.forEach(l -> l.onModelAdded(model));
		fireUpdate(model);
	}

	public boolean exists(Identifier<?> id) {
		synchronized (models) {
			return models.containsKey(id);
		}
	}

	/**
	 * Moves an unfinished model on.
	 */
	public void resetProgressModel(Identifier<?> id, double value, double max, String message) {
		ProgressModel model = get(id);
		// Missing or finished models are left alone, so a late update from a step can't reopen a
		// finished model.
		if (model != null && !model.isFinished()) {
			model.setMaxValue(max);
			model.setValue(value);
			model.setMessage(message);
			fireUpdate(model);
		}
	}

	/**
	 * Finishes the model with a last message.
	 */
	public void finish(Identifier<?> id, String message) {
		ProgressModel model = get(id);
		if (model != null) {
			model.setMessage(message);
			model.setFinished(true);
			fireUpdate(model);
		}
	}

	public List<ProgressModel> getUnfinishedModels() {
		synchronized (models) {
			return models.values().stream().filter(m -> !m.isFinished()).collect(Collectors.toList());
		}
	}

	/**
	 * Drops the finished models.
	 */
	public void purgeFinished() {
		List<ProgressModel> removed;
		synchronized (models) {
			// Collected into a list first so the map isn't changed while its values are streamed;
			// the removals are announced only after the lock is released.
			removed = models.values().stream().filter(ProgressModel::isFinished).collect(Collectors.toList());
			removed.forEach(m -> models.remove(m.getId()));
		}
		removed.forEach(m -> managerListeners.forEach(l -> l.onModelRemoved(m)));
	}

	private ProgressModel get(Identifier<?> id) {
		synchronized (models) {
			return models.get(id);
		}
	}

	private void fireUpdate(ProgressModel model) {
		listeners.stream()
				.filter(l -> model.getId().equals(l.getTargetId()))
				.forEach(l -> l.onProgressUpdate(model));
	}
}
