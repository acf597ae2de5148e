/*
 * A tile that stands for several recording segments and shows the first segment's image. The
 * constructor seeds the list, and addSegment appends to it and redraws. Selecting the tile selects
 * every grouped segment, and the duration is their sum. While inactive, the border color shows how
 * many grouped segments are selected.
 */
package com.veldelia.tablo.ui;

import com.veldelia.tablo.model.RecordingSegment;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class SegmentGroupTile extends SegmentTile {

	private final List<RecordingSegment> segments = new ArrayList<>();

	public SegmentGroupTile(RecordingSegment segment, BufferedImage image) {
		super(segment, image);
		segments.add(segment);
	}

	public void addSegment(RecordingSegment segment) {
		segments.add(segment);
		updateImageCss();
	}

	public double getDuration() {
		return segments.stream().mapToDouble(e -> e.getDuration()).sum();
	}

	@Override
	public void updateImageCss() {
		// getSegment is the segment passed to the constructor, so the active color follows that
		// first segment only.
		final RecordingSegment segment = getSegment();
		String color = null;
		if (isActive())
			color = segment.isSelected() ? YELLOW_COLOR : ORANGE_COLOR;
		else {
			// segments is still null when called from the super constructor
			int totalSegments = segments == null ? 0 : segments.size();
			long selectedCount = segments == null ? 0 : segments.stream().filter(e -> e.isSelected()).count();
			// Example: with 3 of 3 selected the border is green, with 1 of 3 it is purple-ish, and
			// with 0 of 3 it is red.
			boolean isAllSelected = selectedCount == totalSegments;
			if (selectedCount > 0)
				color = isAllSelected ? GREEN_COLOR : PURPLE_ISH_COLOR;
			else
				color = RED_COLOR;
		}
		String css = String.format(TILE_CSS, color);
		setStyle(css);
	}

	@Override
	public void setSelected(boolean selected) {
		segments.forEach(e -> e.setSelected(selected));
		updateImageCss();
	}

	public List<RecordingSegment> getSegments() {
		return segments;
	}
}
