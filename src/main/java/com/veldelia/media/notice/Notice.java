package com.veldelia.media.notice;

import com.veldelia.util.Identifier;

import java.util.Optional;

import javafx.scene.image.ImageView;

/**
 * A notice about a recording, such as the library already holding it.
 */
public class Notice {

	private final Identifier<?> id;
	private String description;

	public Notice(Identifier<?> id) {
		this.id = id;
	}

	public Identifier<?> getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return no image: the notice shows its description
	 */
	public Optional<ImageView> getImage() {
		return Optional.empty();
	}
}
