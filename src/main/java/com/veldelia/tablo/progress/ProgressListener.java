package com.veldelia.tablo.progress;

import com.veldelia.util.Identifier;

/**
 * Hears the updates of the progress model of its target id.
 */
public interface ProgressListener {

	void onProgressUpdate(ProgressModel model);

	@SuppressWarnings("rawtypes")
	Identifier getTargetId();
}
