package com.veldelia.workflow;

/**
 * A step of a workflow, with the task that does its work.
 */
public class Step {

	private final StepType type;
	private final WorkflowTask<?, ?> action;

	public Step(StepBuilder<?, ?> builder) {
		this.type = builder.getType();
		this.action = builder.createTask();
	}

	public StepType getType() {
		return type;
	}

	@SuppressWarnings("rawtypes")
	public WorkflowTask getAction() {
		return action;
	}
}
