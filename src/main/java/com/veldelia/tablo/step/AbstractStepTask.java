package com.veldelia.tablo.step;

import com.veldelia.tablo.model.Recording;
import com.veldelia.tablo.progress.ProgressManager;
import com.veldelia.util.IntegerIdentifier;
import com.veldelia.workflow.WorkflowTask;

/**
 * A step's task that shows its progress on the recording's progress model and checks for a cancel between its
 * units of work.
 */
public abstract class AbstractStepTask<I, O> implements WorkflowTask<I, O> {

	protected I input;
	private O data;
	private volatile boolean cancelling;
	private volatile boolean cancelled;

	@Override
	public O getData() {
		return data;
	}

	@Override
	public void setInput(I input) {
		this.input = input;
	}

	@Override
	public O call() throws Exception {
		data = execute();
		return data;
	}

	protected abstract O execute() throws Exception;

	@Override
	public void cancel() {
		cancelling = true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public boolean isCancelling() {
		return cancelling;
	}

	/**
	 * @return true when the task has been cancelled: it stops before its next unit of work
	 */
	protected boolean checkCancelled() {
		cancelled = cancelling;
		return cancelled;
	}

	protected void updateProgress(Recording recording, double value, double max, String message) {
		ProgressManager.getInstance().resetProgressModel(new IntegerIdentifier(recording.getId()), value, max, message);
	}
}
