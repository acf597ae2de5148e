/*
 * Holds a step type, its declared input and result classes, and a task supplier. createTask calls
 * the supplier on every request, so a constructor reference yields a new task each time. The
 * declared classes are what workflow building checks step chaining against.
 */
package com.veldelia.workflow;

import java.util.function.Supplier;

/**
 * A step builder that makes its tasks with a supplier.
 */
public class TaskStepBuilder<I, O> implements StepBuilder<I, O> {

	private final StepType type;
	private final Class<I> inputType;
	private final Class<O> resultType;
	private final Supplier<WorkflowTask<I, O>> taskSupplier;

	public TaskStepBuilder(StepType type, Class<I> inputType, Class<O> resultType, Supplier<WorkflowTask<I, O>> taskSupplier) {
		this.type = type;
		this.inputType = inputType;
		this.resultType = resultType;
		this.taskSupplier = taskSupplier;
	}

	@Override
	public Class<O> getResultType() {
		return resultType;
	}

	@Override
	public Class<I> getInputType() {
		return inputType;
	}

	@Override
	public StepType getType() {
		return type;
	}

	@Override
	public WorkflowTask<I, O> createTask() {
		return taskSupplier.get();
	}
}
