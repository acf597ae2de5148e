/*
 * Drives single-step SEGMENT_SELECTION workflows through the download manager singleton, checking
 * that the step waits until the viewer finishes it, that a second workflow of the same id is
 * refused until the first is cancelled, and that the step helper refuses unknown step names and a
 * step whose input does not match the previous step's output. Each test uses its own recording id,
 * 501 to 503, because the manager is shared by all tests and keeps the last workflow of each id.
 */
package com.veldelia.tablo;

import com.veldelia.TestSupport;
import com.veldelia.tablo.model.DownloadData;
import com.veldelia.tablo.model.Recording;
import com.veldelia.tablo.progress.ProgressManager;
import com.veldelia.tablo.progress.ProgressModel;
import com.veldelia.util.Identifier;
import com.veldelia.util.IntegerIdentifier;
import com.veldelia.workflow.StepBuilderHelper;
import com.veldelia.workflow.StepData;
import com.veldelia.workflow.Workflow;
import com.veldelia.workflow.ui.GuiStepType;
import com.veldelia.workflow.ui.SegmentSelectionTask;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LocalDownloadManagerTest {

	private final LocalDownloadManager manager = LocalDownloadManager.getInstance();

	@TempDir
	Path home;

	private Workflow selectionWorkflow(Recording recording) {
		// Starting data of the selection step: the home folder, a segments file name and a 14.0 s
		// duration; finishing the step replaces the file and the duration.
		DownloadData data = new DownloadData(recording, home.toFile(), new File("segments.txt"), 14.0);
		return new StepBuilderHelper().createWorkflow(List.of("SEGMENT_SELECTION"),
				new IntegerIdentifier(recording.getId()), recording.getRecordingName(), data);
	}

	@Test
	void segmentSelectionWaitsUntilTheViewerFinishesIt() throws Exception {
		Recording recording = TestSupport.episode(501, "Waiting");
		Identifier<?> id = new IntegerIdentifier(501);
		AtomicReference<StepData<Object>> finished = new AtomicReference<>();
		// Hears only SEGMENT_SELECTION steps and keeps the data of the last one that finished.
		manager.addStepListener(finished::set, Optional.of(GuiStepType.SEGMENT_SELECTION));
		// Registered before the workflow is added, so its first progress update is caught.
		AtomicReference<ProgressModel> model = TestSupport.progressOf(id);

		assertTrue(manager.addWorkflow(selectionWorkflow(recording)));
		// The step reports this exact message once it is waiting for the viewer.
		TestSupport.await(() -> model.get().getMessage().equals("Ready to start Segmment Selection"));
		Workflow workflow = manager.getWorkflowManager().find(id).get();
		assertEquals(GuiStepType.SEGMENT_SELECTION, workflow.getCurrentStep().getType());
		// Pauses so the step is finished well after it reported ready.
		Thread.sleep(300);

		File selected = new File("selected-segments.txt");
		((SegmentSelectionTask) workflow.getCurrentStep().getAction()).setFinished(selected, 9.5);
		TestSupport.await(() -> model.get().isFinished());
		assertEquals("Finished", model.get().getMessage());
		assertTrue(workflow.isFinished());
		// assertSame: the very File object given to setFinished reaches the listener.
		assertSame(selected, ((DownloadData) finished.get().getStepActionData()).getSegmentsFile());
		assertEquals(9.5, ((DownloadData) finished.get().getStepActionData()).getSegmentsDuration());
		// The manager still holds the finished workflow, but find filters finished ones out, so
		// exists is false.
		assertFalse(manager.getWorkflowManager().exists(id));
	}

	@Test
	void aSecondWorkflowIsRefusedUntilTheFirstIsCancelled() throws Exception {
		Recording recording = TestSupport.episode(502, "Twice");
		Identifier<?> id = new IntegerIdentifier(502);
		AtomicReference<ProgressModel> model = TestSupport.progressOf(id);
		assertTrue(manager.addWorkflow(selectionWorkflow(recording)));
		// Refused because the first workflow of 502 is still unfinished.
		assertFalse(manager.addWorkflow(selectionWorkflow(recording)));

		// Cancelling ends the model with the message Cancelled and drops it from the unfinished
		// models.
		manager.cancelDownload(id);
		TestSupport.await(() -> model.get().isFinished());
		assertEquals("Cancelled", model.get().getMessage());
		assertTrue(ProgressManager.getInstance().getUnfinishedModels().stream().noneMatch(m -> m.getId().equals(id)));
		// Now that the first workflow is finished, a new one of the same id is accepted; it is
		// cancelled at once so it does not keep running into other tests.
		assertTrue(manager.addWorkflow(selectionWorkflow(recording)));
		manager.cancelDownload(id);
	}

	@Test
	void unknownOrMismatchedStepsAreRefused() {
		StepBuilderHelper helper = new StepBuilderHelper();
		IntegerIdentifier id = new IntegerIdentifier(503);
		Exception unknown = assertThrows(IllegalArgumentException.class,
				() -> helper.createWorkflow(List.of("DOWNLOAD_SEGMENTS"), id, "x", "param"));
		assertEquals("Unknown step type: DOWNLOAD_SEGMENTS", unknown.getMessage());
		Exception mismatch = assertThrows(IllegalArgumentException.class,
				() -> helper.createWorkflow(List.of("MERGE", "SEGMENT_SELECTION"), id, "x",
						new DownloadData(TestSupport.episode(503, "x"), home.toFile(), new File("segments.txt"), 1.0)));
		assertEquals("Step SEGMENT_SELECTION cannot take MergeData", mismatch.getMessage());
	}
}
