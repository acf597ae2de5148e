/*
 * A bordered JavaFX pane that shows one recording segment's thumbnail. Its border color encodes
 * state: yellow or orange while active, red when unselected, green when selected, and purple-ish
 * when selected with trim offsets. Setters for selection, active state and offsets write through
 * to the segment and redraw the border. Equality and hashing follow the wrapped segment.
 */
package com.veldelia.tablo.ui;

import com.veldelia.tablo.model.RecordingSegment;

import java.awt.image.BufferedImage;
import java.util.Objects;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;

public class SegmentTile extends BorderPane {

	protected final String ORANGE_COLOR = "#ff6600";
	
	protected static final String RED_COLOR = "red";
	protected static final String GREEN_COLOR = "green";
	protected static final String PURPLE_ISH_COLOR = "#e8daef";
	protected static final String YELLOW_COLOR = "yellow";
	/**
	 * The single %s takes the border color and is filled by String.format in updateImageCss.
	 */
	protected static final String TILE_CSS = "-fx-border-color: %s;-fx-border-style: solid; -fx-border-width: 4;";

	private final RecordingSegment segment;
	private boolean playing = false;
	private final ImageView iconView; 
	private final BufferedImage iconImage;

	private boolean active = false;
	private double recordingPosition;

	public SegmentTile(RecordingSegment segment, BufferedImage image) {
		
		// The image view is built before super runs so it becomes the center node, and iconView
		// reads it back with getCenter.
		super(createImageView(image));
		this.segment = segment;
		this.iconImage = image;
		this.iconView = (ImageView) getCenter();
		// This overridable call runs during construction, so a subclass override sees its own
		// fields still unset.
		updateImageCss();
	}

	protected void updateImageCss() {
		String color = null;
		
		// The active state wins over selection, and offsets only change the color of a selected,
		// inactive tile.
		if (active)
			color = segment.isSelected() ? YELLOW_COLOR : ORANGE_COLOR;
		else if (segment.isSelected())
			color = hasOffsets() ? PURPLE_ISH_COLOR : GREEN_COLOR;
		else
			color = RED_COLOR;
		
		String css = String.format(TILE_CSS, color);
		setStyle(css);
	}

	protected boolean hasOffsets() {
		
		// Any positive start or end offset counts, while zero or negative values count as
		// untrimmed.
		return segment.getStartOffset() > 0 || segment.getEndOffset() > 0;
	}

	public double getRecordingPosition() {
		return recordingPosition;
	}

	public void setRecordingPosition(double recordingPosition) {
		this.recordingPosition = recordingPosition;
	}

	public void setStartOffset(double startOffset) {
		segment.setStartOffset(startOffset);
		updateImageCss();
	}

	public void setEndOffset(double endOffset) {
		segment.setEndOffset(endOffset);
		updateImageCss();
	}

	public boolean isSelected() {
		return segment.isSelected();
	}

	public void setSelected(boolean selected) {
		segment.setSelected(selected);
		updateImageCss();
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
		updateImageCss();
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setPlaying(boolean playing) {
		// Only stores the flag and does not redraw the border.
		this.playing = playing;
	}

	public RecordingSegment getSegment() {
		return segment;
	}

	public ImageView getIconView() {
		return iconView;
	}

	public BufferedImage getIconImage() {
		return iconImage;
	}

	@Override
	public int hashCode() {
		// Hash and equality follow the segment, so lookups such as tiles.indexOf match tiles by
		// their segment.
		return segment.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so a SegmentGroupTile never equals a plain SegmentTile
		// over the same segment.
		if (getClass() != obj.getClass())
			return false;
		SegmentTile other = (SegmentTile) obj;
		if (!Objects.equals(segment, other.getSegment()))
			return false;
		return true;
	}

	private static ImageView createImageView(BufferedImage bufferedImage) {
		
		// Passing null makes SwingFXUtils allocate a new JavaFX image for the converted pixels.
		final Image image = SwingFXUtils.toFXImage(bufferedImage, null);
		return new ImageView(image);
	}
}
