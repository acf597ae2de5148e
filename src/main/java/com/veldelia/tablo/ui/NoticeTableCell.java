/*
 * A table cell that shows a recording's notice as an image, or as a description label, with a
 * tooltip. It also listens for notices and redraws itself when one arrives whose id matches the
 * notice currently in its row.
 */
package com.veldelia.tablo.ui;

import com.veldelia.media.notice.Notice;
import com.veldelia.media.notice.NoticeListener;
import com.veldelia.tablo.model.Recording;
import com.veldelia.util.Identifier;
import com.veldelia.util.IntegerIdentifier;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class NoticeTableCell extends TableCell<Recording, Notice> implements NoticeListener {

	/**
	 * @return the targetId
	 */
	public Identifier getTargetId() {
		// When the row has no index or no notice, an IntegerIdentifier of 0 is returned, and
		// noticeFound compares against it like any other id.
		TableRow tr = getTableRow();
		int index = tr.getIndex();
		if (index >= 0) {
			Notice cellData = getTableColumn().getCellData(index);
			if (cellData != null) {
				return cellData.getId();
			}
		}
		return new IntegerIdentifier(0);
	}

	@Override
	public void noticeFound(Notice notice) {
		if (notice.getId().equals(getTargetId())) {
			setItem(notice);
			updateItem(notice, false);
		}
	}

	@Override
	protected void updateItem(Notice item, boolean empty) {
		super.updateItem(item, empty);
		if (item == null || empty) {
			// Graphic changes are posted with Platform.runLater, so they run on the JavaFX
			// application thread whichever thread calls this method.
			Platform.runLater(() -> setGraphic(null));
			return;
		}

		Platform.runLater(() -> {

			HBox box = new HBox();
			box.setSpacing(10);

			if (item.getImage().isPresent()) {
				ImageView imageview = item.getImage().get();
				box.getChildren().add(imageview);
			} else {
				VBox vbox = new VBox();
				vbox.getChildren().add(new Label(item.getDescription()));
				box.getChildren().add(vbox);
			}

			Tooltip tooltip = new Tooltip(item.getDescription());
			Tooltip.install(box, tooltip);
			setGraphic(box);
		});
	}

}
