/*
 * Shows the fields of whichever recording it receives as a ChangeListener. An episode gets a grid
 * of show, episode name, season and episode numbers, dates, duration and description; a movie gets
 * title, duration and air date; anything else, including null, empties the panel. The addGridRow
 * overloads turn numbers, dates and durations into text, and all of them end in the String
 * overload, which adds a styled label and a wrapping value to a grid row. Label and value widths
 * are taken from the panel's width at the moment a grid is built.
 */
package com.veldelia.tablo.ui;

import com.veldelia.tablo.model.EpisodeRecording;
import com.veldelia.tablo.model.MovieRecording;
import com.veldelia.tablo.model.Recording;

import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.Temporal;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.GridPane;

public class RecordingDetailView extends TitledPane implements ChangeListener<Recording> {
    /**
     * ISO local time prints hours, minutes and seconds, as in 01:02:05.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ISO_LOCAL_TIME;
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("MMM dd, yyyy");

    private final ScrollPane scrollPane = new ScrollPane();

    public RecordingDetailView() {
        super();

        this.getStylesheets().add(CssUtil.getStylesheetName());
        this.getStyleClass().add("label");
        this.setText("Recording Details");
        this.setContent(this.scrollPane);
        this.scrollPane.setFitToWidth(true);
        this.scrollPane.setFitToHeight(true);
        this.setExpanded(true);
    }

    @Override
    public void changed(ObservableValue<? extends Recording> observable, Recording oldValue, Recording newValue) {
        // A new grid is built on each change, so its widths follow the panel's size at that
        // moment.
        if (newValue instanceof EpisodeRecording) {
            EpisodeRecording episode = (EpisodeRecording) newValue;
            scrollPane.setContent(new EpisodeViewer(episode));
        }
        else if (newValue instanceof MovieRecording) {
            MovieRecording movie = (MovieRecording) newValue;
            scrollPane.setContent(new MovieViewer(movie));
        }
        else {
            scrollPane.setContent(null);
        }
    }

    private Label createLabel(String string) {
        Label label = new Label(string);
        label.getStyleClass().add("field-label");
        // The minimum width is fixed when the label is created, for example 120 for a
        // 400-pixel-wide panel, and does not follow later resizes.
        double maxWidth = this.widthProperty().doubleValue() * 0.3;
        label.setMinWidth(maxWidth);
        return label;
    }

    private Label createFieldValue(String string) {
        Label label = new Label(string);
        label.getStyleClass().add("field");
        // Capping values at 65% of the panel width, which is 260 for a 400-pixel panel, and
        // turning on wrapping breaks long text such as a description into lines.
        double maxWidth = this.widthProperty().doubleValue() * 0.65;
        label.setMaxWidth(maxWidth);
        label.setWrapText(true);
        return label;
    }

    private void addGridRow(GridPane pane, int row, String label, Number value) {
        this.addGridRow(pane, row, label, value.toString());
    }

    private void addGridRow(GridPane pane, int row, String label, Temporal value) {
        String string;
        // A null date gives an empty value, so the row is still shown.
        if (value == null) {
            string = "";
        }
        else {
            string = DATE_FORMAT.format(value);
        }
        this.addGridRow(pane, row, label, string);
    }

    private void addGridRow(GridPane pane, int row, String label, Duration duration) {
        // A null duration skips the row entirely; otherwise the seconds are read as a time of day,
        // so 3725 seconds becomes 01:02:05, and the duration must be under 24 hours.
        if (duration != null) {
            LocalTime time = LocalTime.ofSecondOfDay(duration.getSeconds());
            this.addGridRow(pane, row, label, TIME_FORMAT.format(time));
        }
    }

    private void addGridRow(GridPane pane, int row, String label, String value) {
        pane.addRow(row, this.createLabel(label), this.createFieldValue(value));
    }

    private class EpisodeViewer extends GridPane {
        public EpisodeViewer(EpisodeRecording episode) {
            super();
            this.init(episode);
        }

        private void init(EpisodeRecording episode) {
            // Rows start at 1, leaving grid row 0 empty.
            addGridRow(this, 1, "Show", episode.getSeriesName());
            addGridRow(this, 2, "Episode Name", episode.getEpisodeName());
            addGridRow(this, 3, "Season #", episode.getSeasonNumber());
            addGridRow(this, 4, "Episode #", episode.getEpisodeNumber());
            addGridRow(this, 5, "Original Airing", episode.getOriginalAirDate());

            // The duration from the video details is read as seconds and converted here so the
            // Duration overload handles it.
            Duration duration = Duration.ofSeconds(episode.getVideoDetails().getDuration());
            addGridRow(this, 6, "Duration", duration);

            addGridRow(this, 7, "Air Date", episode.getAirDate());
            addGridRow(this, 8, "Description", episode.getDescription());
        }
    }

    private class MovieViewer extends GridPane {
        public MovieViewer(MovieRecording movie) {
            this.init(movie);
        }

        private void init(MovieRecording movie) {
            addGridRow(this, 1, "Title", movie.getTitle());
            Duration duration = Duration.ofSeconds(movie.getVideoDetails().getDuration());
            addGridRow(this, 2, "Duration", duration);
            addGridRow(this, 3, "Air Date", movie.getAirDate());
        }
    }
}
