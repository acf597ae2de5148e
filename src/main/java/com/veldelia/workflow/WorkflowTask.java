package com.veldelia.workflow;

import java.util.concurrent.Callable;

/**
 * The work of a step: given its input, it gives the next step's.
 */
public interface WorkflowTask<I, O> extends Callable<O> {

	/**
	 * @return the task's data: its result once it has finished
	 */
	O getData();

	void setInput(I input);

	void cancel();

	boolean isCancelled();

	boolean isCancelling();
}
