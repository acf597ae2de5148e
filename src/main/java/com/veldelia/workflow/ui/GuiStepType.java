/*
 * Lists the GUI-driven workflow step types, which for now is only segment selection. Each constant
 * has a readable description and a default thread count, and getName returns the constant's enum
 * name.
 */
package com.veldelia.workflow.ui;

import com.veldelia.workflow.StepType;

public enum GuiStepType implements StepType {
	/**
	 * The second argument, 10, is the default thread count for this step.
	 */
	SEGMENT_SELECTION("Segment Selection",  10);

	private final String description;
	private final int threadCount;


	private GuiStepType(String description, int threadCount) {
		this.description = description;
		this.threadCount = threadCount;
	}

	@Override
	public String getName() {
		return name();
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public int getDefaultThreadCount() {
		return threadCount;
	}
}
