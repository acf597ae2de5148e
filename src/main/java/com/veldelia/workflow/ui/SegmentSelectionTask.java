/*
 * Holds a workflow thread inside call until the GUI reports a segments file through setFinished or
 * the task is cancelled. setInput must run before call, because progress reporting reads the
 * recording from data. The flags are handed over through this object's monitor with wait and
 * notify.
 */
package com.veldelia.workflow.ui;

import com.veldelia.tablo.model.DownloadData;
import com.veldelia.tablo.progress.ProgressManager;
import com.veldelia.tablo.progress.ProgressModel;
import com.veldelia.util.Identifier;
import com.veldelia.util.IntegerIdentifier;
import com.veldelia.workflow.WorkflowTask;

import java.io.File;

public class SegmentSelectionTask implements WorkflowTask<DownloadData, DownloadData> {

	private DownloadData data;
	private boolean cancelling;
	private boolean cancelled;
	private boolean finished;

	@Override
	public DownloadData getData() {
		return data;
	}

	@Override
	public void setInput(DownloadData input) {
		this.data = input;
	}

	/**
	 * Replaces data with a copy that keeps the recording and download directory and adds the
	 * chosen segments file and its duration.
	 */
	public void setFinished(File segmentsFile, double duration) {
		this.data = new DownloadData(data.getRecording(), data.getDownloadDirectory(),
				segmentsFile, duration);
		// Setting the flag under the lock before notify lets a waiting call see it; if call has
		// not started waiting yet, its loop test finds the flag already true.
		synchronized(this) { finished = true; this.notify(); }
	}

	@Override
	public DownloadData call() throws Exception {
		updateProgress("Ready to start Segmment Selection");
		// The while loop re-checks both flags, so a spurious wakeup cannot end the wait early.
		synchronized(this) { while (!finished && !cancelled) this.wait(); }
		updateProgress("Segment Selection Complete");
		return data;
	}

	private void updateProgress(String progressMsg) {
		// The progress range is 0 to the segments duration. An existing model for this recording
		// id is reset, and otherwise a new one is registered under the recording's name.
		double duration = data.getSegmentsDuration();
		Identifier id = new IntegerIdentifier(data.getRecordingId());
		ProgressManager prog = ProgressManager.getInstance();
		if (prog.exists(id)) {
			prog.resetProgressModel(id, 0D, duration, progressMsg);
		} else {
			ProgressModel model = new ProgressModel(id, data.getRecording().getRecordingName());
			model.setMaxValue(duration);
			model.setMessage(progressMsg);
			prog.registerProgressModel(model);
		}
	}

	@Override
	public void cancel() {
		cancelling = true;
		// After a cancel, call still reports completion and returns data unchanged.
		synchronized(this) { this.notify(); cancelled = true; }
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public boolean isCancelling() {
		return cancelling;
	}

}
