/*
 * Describes the segment-selection workflow step. It takes DownloadData in, returns DownloadData,
 * reports GuiStepType.SEGMENT_SELECTION as its type, and makes a new SegmentSelectionTask on each
 * createTask call.
 */
package com.veldelia.workflow.ui;

import com.veldelia.tablo.model.DownloadData;
import com.veldelia.workflow.StepBuilder;
import com.veldelia.workflow.StepType;
import com.veldelia.workflow.WorkflowTask;

public class SegmentSelectionStepBuilder implements StepBuilder<DownloadData, DownloadData> {

	@Override
	public Class<DownloadData> getResultType() {
		return DownloadData.class;
	}

	@Override
	public Class<DownloadData> getInputType() {
		return DownloadData.class;
	}

	@Override
	public StepType getType() {
		return GuiStepType.SEGMENT_SELECTION;
	}

	@Override
	public WorkflowTask<DownloadData, DownloadData> createTask() {
		return new SegmentSelectionTask();
	}

}
