package com.veldelia.workflow;

/**
 * A kind of workflow step.
 */
public interface StepType {

	String getName();

	String getDescription();

	/**
	 * @return the number of threads that run steps of this type
	 */
	int getDefaultThreadCount();
}
