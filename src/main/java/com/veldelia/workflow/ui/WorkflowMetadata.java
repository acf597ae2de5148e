/*
 * Mutable bean with an implicit no-argument constructor plus getters and setters, the shape a JSON
 * mapper can fill; stepBuilderTypes holds the step type names that
 * StepBuilderHelper.createWorkflow turns into steps.
 */
package com.veldelia.workflow.ui;

import java.util.List;

/**
 * A workflow of workflows.json: its name, description, whether it is the default one, and its step types.
 */
public class WorkflowMetadata {

	private String name;
	private String description;
	private boolean defaultWorkflow;
	/**
	 * Stays null until it is set, as do name and description, while defaultWorkflow starts out
	 * false.
	 */
	private List<String> stepBuilderTypes;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isDefaultWorkflow() {
		return defaultWorkflow;
	}

	public void setDefaultWorkflow(boolean defaultWorkflow) {
		this.defaultWorkflow = defaultWorkflow;
	}

	public List<String> getStepBuilderTypes() {
		return stepBuilderTypes;
	}

	public void setStepBuilderTypes(List<String> stepBuilderTypes) {
		this.stepBuilderTypes = stepBuilderTypes;
	}
}
