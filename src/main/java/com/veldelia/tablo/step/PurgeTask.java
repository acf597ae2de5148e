/*
 * Deletes the recording's download directory after reporting a single progress tick, then hands
 * the same MergeData on unchanged to whatever step follows.
 */
package com.veldelia.tablo.step;

import com.veldelia.tablo.io.RecordingsIO;
import com.veldelia.tablo.model.MergeData;

import java.io.IOException;

/**
 * Removes the recording's download folder; the merged video stays.
 */
public class PurgeTask extends AbstractStepTask<MergeData, MergeData> {

	@Override
	protected MergeData execute() throws IOException {
		updateProgress(input.getRecording(), 0, 1, "Removing " + input.getDownloadDirectory());
		RecordingsIO.removeDirectory(input.getDownloadDirectory());
		return input;
	}
}
