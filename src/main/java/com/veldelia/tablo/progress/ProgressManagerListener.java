/*
 * Told by ProgressManager when a model is registered, replaced or purged.
 */
package com.veldelia.tablo.progress;

public interface ProgressManagerListener {

	void onModelAdded(ProgressModel model);

	void onModelRemoved(ProgressModel model);
}
