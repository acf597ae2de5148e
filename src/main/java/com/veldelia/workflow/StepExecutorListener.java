/*
 * Callback given a finished step's type and its task's data.
 */
package com.veldelia.workflow;

public interface StepExecutorListener<T> {

	void stepFinished(StepData<T> data);
}
