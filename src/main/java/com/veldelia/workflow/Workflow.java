package com.veldelia.workflow;

import com.veldelia.util.Identifier;

import java.util.List;

/**
 * The steps run one after the other for one recording.
 */
public class Workflow {

	private final Identifier<?> id;
	private final String name;
	private final List<Step> steps;
	private final Object param;
	private volatile int current;
	private volatile boolean finished;

	public Workflow(Identifier<?> id, String name, List<Step> steps, Object param) {
		this.id = id;
		this.name = name;
		this.steps = steps;
		this.param = param;
	}

	public Identifier<?> getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the input of the first step
	 */
	public Object getParam() {
		return param;
	}

	/**
	 * @return the step that is running
	 */
	public Step getCurrentStep() {
		return steps.get(current);
	}

	/**
	 * Moves on to the next step.
	 *
	 * @return false when there is none
	 */
	public boolean next() {
		if (current + 1 >= steps.size()) {
			return false;
		}
		current++;
		return true;
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * Ends the workflow.
	 */
	public void setFinished() {
		finished = true;
	}
}
