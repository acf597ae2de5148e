/*
 * Turns mouse clicks and key presses on a grid of segment tiles into edits of a recording. A click
 * passes the tile to the SegmentPointer held as user data of the selected mode toggle and runs it.
 * A shift-click repeats this over a range and can set commercial offsets at the range's edges.
 * Keys move an active cursor, toggle selection, set commercial offsets or open a zoom view. Both
 * handlers share the current tile through selection.
 */
package com.veldelia.tablo.ui;

import com.veldelia.media.CommercialSegmentOffsetHandler;
import com.veldelia.tablo.model.Recording;
import com.veldelia.tablo.model.RecordingSegment;

import java.util.Arrays;
import java.util.List;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

public class SegmentSelectionHandler {

	private static final List<KeyCode> UP_DOWN = Arrays.asList(KeyCode.UP, KeyCode.DOWN);
	private static final List<KeyCode> LEFT_RIGHT = Arrays.asList(KeyCode.LEFT, KeyCode.RIGHT);

	private final ToggleGroup modeGroup;
	private final List<SegmentTile> tiles;
	private final Recording recording;
	private final int tilesPerRow;
	/**
	 * When true, a shift-click range also tries to set commercial offsets on the tiles at its
	 * edges.
	 */
	private boolean lookForCommercialBreaks;

	/**
	 * The last clicked or keyboard tile. It anchors shift-click ranges and is where arrow-key
	 * moves start.
	 */
	private SegmentTile selection;

	public SegmentSelectionHandler(Recording recording, 
			                       List<SegmentTile> tiles, 
			                       int tilesPerRow, 
			                       ToggleGroup modeGroup) {
		
		this.recording = recording;
		this.tiles = tiles;
		this.tilesPerRow = tilesPerRow;
		this.modeGroup = modeGroup;
	}

	public boolean isLookForCommercialBreaks() {
		return lookForCommercialBreaks;
	}

	public void setLookForCommercialBreaks(boolean lookForCommercialBreaks) {
		this.lookForCommercialBreaks = lookForCommercialBreaks;
	}

	public SegmentTile getSelection() {
		return selection;
	}

	private boolean isDirectionKey(KeyCode code) {
		return UP_DOWN.contains(code) || LEFT_RIGHT.contains(code);
	}

	public void attachMouseClickHandler(Node node) {
		node.setOnMouseClicked(new MouseClickHandler());
	}

	public void attachKeyPressHandler(Node node) {
		node.setOnKeyPressed(new KeyPressHandler());
	}

	private void handleSelection(SegmentTile tile) {

		// This expects a selected toggle whose user data is a SegmentPointer. Anything else
		// throws, and the mouse handler shows that as an error message.
		Toggle selected = modeGroup.getSelectedToggle();
		selection = tile;
		final SegmentPointer pointer = ((SegmentPointer) selected.getUserData());
		pointer.setTile(tile);
		pointer.run();
	}

	/**
	 * start is one past the anchor, so start - 1 is the anchor, which gets the start offset. The
	 * tile at end gets the end offset only if it is not the last tile. Example: anchor 4 and click
	 * 9 give start 5 and end 9, so tile 4 gets the start offset and tile 9 gets the end offset
	 * when there are more than 10 tiles.
	 */
	private void handleCommercialBreaks(int start, int end) {

		if (lookForCommercialBreaks) {
			handleCommercialStart(tiles.get(start - 1));
			if (end < (tiles.size() - 1))
				handleCommercialEnd(tiles.get(end));
		}
	}

	private void handleCommercialEnd(SegmentTile tile) {
		
		CommercialSegmentOffsetHandler handler = new CommercialSegmentOffsetHandler();
		// The tile is marked selected only when the offset handler reports success.
		boolean handled = handler.setCommercialEndOffset(tile.getSegment(), recording);
		if (handled) tile.setSelected(true);
	}

	private void handleCommercialStart(SegmentTile tile) {
		
		CommercialSegmentOffsetHandler handler = new CommercialSegmentOffsetHandler();
		boolean handled = handler.setCommercialStartOffset(tile.getSegment(), recording);
		if (handled) tile.setSelected(true);
	}

	private void openSegmentZoomView() {
		
		try {
			final SegmentZoomView view = new SegmentZoomView(selection, recording);
			final RecordingSegment segment = selection.getSegment();
			// showAndWait blocks until the view closes, so the positions read below are the user's
			// final choice.
			view.showAndWait();
			// Both positions at 0 means no trim was chosen, so the offsets are cleared and the
			// whole segment is selected.
			if (view.getStartPosition() == 0 && view.getEndPosition() == 0) {
				segment.setStartOffset(0d);
				segment.setEndOffset(0d);
				selection.setSelected(true);
			}
			else if (selection instanceof SegmentGroupTile)
				selection.updateImageCss();
			else {
				// The start offset is measured from the segment's own start and floored at 0, and
				// the end offset is the chosen span length. Example: a segment starting at 100
				// with view positions 112 and 130 gives a start offset of 12 and an end offset of
				// 18.
				double startOffset = view.getStartPosition() == 0 ? 0 : view.getStartPosition() - segment.getStartPosition();
				startOffset = startOffset < 0 ? 0 : startOffset;
				segment.setStartOffset(startOffset);
				double endOffset = view.getEndPosition() == 0 ? 0 : view.getEndPosition() - view.getStartPosition();
				segment.setEndOffset(endOffset);
				selection.setSelected(true);
			}
		} 
		catch (Exception e) {
			// Any failure while building or reading the zoom view is shown in a dialog and not
			// rethrown.
			GuiUtils.showErrorMessage("Error loading zoom view: " + e.getMessage());
		}
	}

	private class KeyPressHandler implements EventHandler<KeyEvent> {

		@Override
		public void handle(KeyEvent event) {
			// A key pressed before any click starts from the first tile, so tiles must not be
			// empty.
			if (selection == null) {
				selection = tiles.get(0);
			}
			if (event.getCode() == KeyCode.Z) {
				openSegmentZoomView();
			} 
			else if (event.getCode() == KeyCode.SPACE) {
				selection.setSelected(!selection.isSelected());
				// Consumed so the space press stops here after toggling.
				event.consume();
			}
			else if (event.getCode() == KeyCode.S) {
				handleCommercialStart(selection);
			}
			else if (event.getCode() == KeyCode.E) {
				handleCommercialEnd(selection);
			}
			else if (isDirectionKey(event.getCode())) {
				// The old tile is deactivated first. If the move goes out of range, no tile stays
				// active and selection keeps the old tile.
				selection.setActive(false);
				int change;
				// Vertical moves jump tilesPerRow + 1 list entries, and horizontal moves jump one.
				// Example: with tilesPerRow 5, DOWN from index 3 goes to 9.
				if  (event.getCode() == KeyCode.DOWN || event.getCode() == KeyCode.UP)
					change = event.getCode() == KeyCode.DOWN ? tilesPerRow + 1 : -tilesPerRow - 1;
				else
					change = event.getCode() == KeyCode.RIGHT ? 1 : -1;

				int index = tiles.indexOf(selection);
				index += change;
				if (index >= 0 && index < tiles.size()) {
					selection = tiles.get(index);
					selection.setActive(true);
				}
			}
		}
	}

	private class MouseClickHandler implements EventHandler<MouseEvent> {

		public void handle(MouseEvent event) {

			try {
				// The event source must be a SegmentTile, or the cast throws and the catch below
				// reports it.
				SegmentTile source = (SegmentTile) event.getSource();
				// A range needs shift held, an anchor that is not the active keyboard cursor, and
				// a mode whose toggle data is a SegmentPointer.
				if (event.isShiftDown() && hasSelection() && isSegmentPointer()) {
					// The range runs from the tile after the anchor through the clicked tile. If
					// the click lies before the anchor, the loop is empty. Each handleSelection
					// call moves selection, so the clicked tile becomes the new anchor.
					int start = tiles.indexOf(selection) + 1;
					int end = tiles.indexOf(source);
					for (int i = start; i <= end; i++) {
						SegmentTile tile = tiles.get(i);
						handleSelection(tile);
					}
					// Uses the indexes computed before the loop, not the updated selection.
					handleCommercialBreaks(start, end);
				} else {
					handleSelection(source);
				}
			} catch (Exception e) {
				GuiUtils.showErrorMessage("Error while handling the selection: " + e.getMessage());
			}
		}

		private boolean isSegmentPointer() {

			return modeGroup.getSelectedToggle().getUserData() instanceof SegmentPointer;
		}

		private boolean hasSelection() {

			// A tile that is still keyboard-active does not count as an anchor.
			return selection != null && selection.isActive() == false;
		}
	}
}
