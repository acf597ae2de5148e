package com.veldelia.workflow;

/**
 * What a finished step hands to the step listeners: its type and its task's data.
 */
public class StepData<T> {

	private final StepType type;
	private final T stepActionData;

	public StepData(StepType type, T stepActionData) {
		this.type = type;
		this.stepActionData = stepActionData;
	}

	public StepType getType() {
		return type;
	}

	public T getStepActionData() {
		return stepActionData;
	}
}
