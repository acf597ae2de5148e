package com.veldelia.workflow;

/**
 * Makes the task of a step that takes an I and gives an O.
 */
public interface StepBuilder<I, O> {

	Class<O> getResultType();

	Class<I> getInputType();

	StepType getType();

	WorkflowTask<I, O> createTask();
}
