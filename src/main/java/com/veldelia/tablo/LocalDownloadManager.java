/*
 * Runs workflows step by step on daemon thread pools, one pool per step type. addWorkflow
 * registers the workflow and its progress model, then submits the current step. When a step
 * finishes, listeners hear of it, and its result becomes the input of the next step, which is
 * submitted from the same worker. A cancel, a failure or the last step ends the workflow through
 * ProgressManager.
 */
package com.veldelia.tablo;

import com.veldelia.tablo.progress.ProgressManager;
import com.veldelia.tablo.progress.ProgressModel;
import com.veldelia.util.Identifier;
import com.veldelia.util.Pair;
import com.veldelia.workflow.Step;
import com.veldelia.workflow.StepData;
import com.veldelia.workflow.StepExecutorListener;
import com.veldelia.workflow.StepType;
import com.veldelia.workflow.Workflow;
import com.veldelia.workflow.WorkflowManager;
import com.veldelia.workflow.WorkflowTask;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the workflows on this machine, each step type on its own pool of threads.
 */
public final class LocalDownloadManager implements DownloadManager {

	private static final LocalDownloadManager INSTANCE = new LocalDownloadManager();

	private final WorkflowManager workflowManager = new WorkflowManager();
	private final Map<StepType, ExecutorService> executors = new ConcurrentHashMap<>();
	private final List<Pair<StepExecutorListener<Object>, Optional<StepType>>> listeners = new CopyOnWriteArrayList<>();

	private LocalDownloadManager() {
	}

	public static LocalDownloadManager getInstance() {
		return INSTANCE;
	}

	public WorkflowManager getWorkflowManager() {
		return workflowManager;
	}

	/**
	 * Hears the steps of the type, or of every type when it is empty.
	 */
	@SuppressWarnings("unchecked")
	public void addStepListener(StepExecutorListener<?> listener, Optional<StepType> type) {
		// The cast is unchecked: every listener is later called with StepData<Object>, whatever
		// type it was declared for.
		listeners.add(new Pair<>((StepExecutorListener<Object>) listener, type));
	}

	/**
	 * Starts the workflow's first step.
	 *
	 * @return false while a workflow of the same recording is unfinished
	 */
	public boolean addWorkflow(Workflow workflow) {
		// When the WorkflowManager refuses the workflow, no progress model is registered and
		// nothing runs.
		if (!workflowManager.add(workflow)) {
			return false;
		}
		ProgressManager.getInstance().registerProgressModel(new ProgressModel(workflow.getId(), workflow.getName()));
		runStep(workflow, workflow.getParam());
		return true;
	}

	/**
	 * Cancels the running task and ends the workflow.
	 */
	public void cancelDownload(Identifier<?> id) {
		workflowManager.find(id).ifPresent(workflow -> {
			// The workflow is marked finished at once; when call() returns, the worker sees
			// isFinished and ends with "Cancelled" instead of advancing.
			workflow.getCurrentStep().getAction().cancel();
			end(workflow, "Cancelled");
		});
	}

	@SuppressWarnings("unchecked")
	private void runStep(Workflow workflow, Object input) {
		Step step = workflow.getCurrentStep();
		WorkflowTask<Object, Object> task = step.getAction();
		task.setInput(input);
		// A pool is created on the first use of each step type and sized by that type's default
		// count, e.g. two threads for MERGE.
		ExecutorService executor = executors.computeIfAbsent(step.getType(), type ->
				Executors.newFixedThreadPool(type.getDefaultThreadCount(), runnable -> {
					Thread thread = new Thread(runnable, type.getName());
					thread.setDaemon(true);
					return thread;
				}));
		executor.submit(() -> {
			try {
				ProgressManager.getInstance().resetProgressModel(workflow.getId(), 0, 1, step.getType().getDescription());
				Object result = task.call();
				// Checked after call() because a cancel can arrive while the task runs; the result
				// is then dropped.
				if (workflow.isFinished() || task.isCancelling()) {
					end(workflow, "Cancelled");
					return;
				}
				StepData<Object> data = new StepData<>(step.getType(), task.getData());
				listeners.stream()
						.filter(l -> l.getRight().map(t -> t.equals(step.getType())).orElse(true))
						.forEach(l -> l.getLeft().stepFinished(data));
				// The next step is submitted only after this one ends, so the steps of one
				// workflow never overlap.
				if (workflow.next()) {
					runStep(workflow, result);
				} else {
					ProgressManager.getInstance().resetProgressModel(workflow.getId(), 1, 1, "Finished");
					end(workflow, "Finished");
				}
			} catch (Exception e) {
				// Reports the wrapped cause when there is one; a workflow already ended by a
				// cancel reports "Cancelled" instead of the failure.
				Throwable cause = e.getCause() == null ? e : e.getCause();
				end(workflow, workflow.isFinished() ? "Cancelled" : "Failed: " + cause.getMessage());
			}
		});
	}

	private void end(Workflow workflow, String message) {
		workflow.setFinished();
		ProgressManager.getInstance().finish(workflow.getId(), message);
	}

	@Override
	public void shutdown() {
		executors.values().forEach(ExecutorService::shutdownNow);
		executors.clear();
	}
}
