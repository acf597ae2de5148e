/*
 * Turns an ordered list of step type names into a workflow. Each name is looked up in a fixed
 * table of builders, and each step's input class must accept the class produced before it,
 * starting with the runtime class of the first step's parameter. Every accepted builder makes a
 * Step at once, so each step's task is created while the workflow is being built. The table covers
 * playlist download, segment images, segment selection, merge, transfer and purge.
 */
package com.veldelia.workflow;

import com.veldelia.tablo.DownloadStepType;
import com.veldelia.tablo.model.DownloadData;
import com.veldelia.tablo.model.MergeData;
import com.veldelia.tablo.model.PlaylistDownloadParam;
import com.veldelia.tablo.step.MergeTask;
import com.veldelia.tablo.step.PlaylistDownloadTask;
import com.veldelia.tablo.step.PurgeTask;
import com.veldelia.tablo.step.SegmentImagesTask;
import com.veldelia.tablo.step.TransferTask;
import com.veldelia.util.Identifier;
import com.veldelia.workflow.ui.GuiStepType;
import com.veldelia.workflow.ui.SegmentSelectionStepBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Makes workflows of step type names.
 */
public class StepBuilderHelper {

	/**
	 * Map.of rejects duplicate keys, so two step types sharing a name would fail class
	 * initialisation; the resulting table cannot be modified.
	 */
	private static final Map<String, StepBuilder<?, ?>> BUILDERS = Map.of(
			DownloadStepType.DOWNLOAD_PLAYLIST.getName(), new TaskStepBuilder<>(DownloadStepType.DOWNLOAD_PLAYLIST,
					PlaylistDownloadParam.class, DownloadData.class, PlaylistDownloadTask::new),
			DownloadStepType.GENERATE_SEGMENT_IMAGES.getName(), new TaskStepBuilder<>(DownloadStepType.GENERATE_SEGMENT_IMAGES,
					DownloadData.class, DownloadData.class, SegmentImagesTask::new),
			GuiStepType.SEGMENT_SELECTION.getName(), new SegmentSelectionStepBuilder(),
			DownloadStepType.MERGE.getName(), new TaskStepBuilder<>(DownloadStepType.MERGE,
					DownloadData.class, MergeData.class, MergeTask::new),
			DownloadStepType.TRANSFER.getName(), new TaskStepBuilder<>(DownloadStepType.TRANSFER,
					MergeData.class, MergeData.class, TransferTask::new),
			DownloadStepType.PURGE_DOWNLOAD_FILES.getName(), new TaskStepBuilder<>(DownloadStepType.PURGE_DOWNLOAD_FILES,
					MergeData.class, MergeData.class, PurgeTask::new));

	/**
	 * @param types the step type names, in order
	 * @param param what the first step takes
	 * @throws IllegalArgumentException for a name with no builder, or a step that cannot take the previous one's
	 *                                  result
	 */
	public Workflow createWorkflow(List<String> types, Identifier<?> id, String name, Object param) {
		List<Step> steps = new ArrayList<>();
		// Example: a PlaylistDownloadParam admits DOWNLOAD_PLAYLIST, whose DownloadData result
		// admits MERGE, whose MergeData admits TRANSFER; a null param throws NullPointerException
		// here.
		Class<?> previous = param.getClass();
		for (String type : types) {
			StepBuilder<?, ?> builder = BUILDERS.get(type);
			if (builder == null) {
				throw new IllegalArgumentException("Unknown step type: " + type);
			}
			if (!builder.getInputType().isAssignableFrom(previous)) {
				throw new IllegalArgumentException(String.format("Step %s cannot take %s", type, previous.getSimpleName()));
			}
			steps.add(new Step(builder));
			previous = builder.getResultType();
		}
		// An empty type list passes through the loop untouched and is only rejected here.
		if (steps.isEmpty()) {
			throw new IllegalArgumentException("A workflow needs a step");
		}
		return new Workflow(id, name, steps, param);
	}
}
