package com.veldelia.workflow;

import com.veldelia.util.Identifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The workflows, the last one of each recording.
 */
public class WorkflowManager {

	private final Map<Identifier<?>, Workflow> workflows = new ConcurrentHashMap<>();

	public Collection<Workflow> getWorkFlows() {
		return new ArrayList<>(workflows.values());
	}

	/**
	 * @return the unfinished workflow of the id
	 */
	public Optional<Workflow> find(Identifier<?> id) {
		return Optional.ofNullable(workflows.get(id)).filter(w -> !w.isFinished());
	}

	public boolean exists(Identifier<?> id) {
		return find(id).isPresent();
	}

	/**
	 * @return false while a workflow of the same id is unfinished
	 */
	public synchronized boolean add(Workflow workflow) {
		if (exists(workflow.getId())) {
			return false;
		}
		workflows.put(workflow.getId(), workflow);
		return true;
	}
}
