package com.veldelia.media.notice;

import com.veldelia.plex.PlexCache;
import com.veldelia.tablo.io.Settings;
import com.veldelia.tablo.model.Recording;
import com.veldelia.util.Identifier;
import com.veldelia.util.IntegerIdentifier;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Searches the media server (setting gui.mediaServerUrl) in the background for the recordings that the library
 * already holds, and tells the listeners of each notice found.
 */
public final class MediaNoticeController {

	private static final Logger LOG = Logger.getLogger(MediaNoticeController.class.getSimpleName());
	private static MediaNoticeController instance;

	private final ExecutorService executor;
	private final List<NoticeListener> listeners = new CopyOnWriteArrayList<>();

	private MediaNoticeController(int threads) {
		executor = Executors.newFixedThreadPool(threads, runnable -> {
			Thread thread = new Thread(runnable, "notices");
			thread.setDaemon(true);
			return thread;
		});
	}

	public static synchronized MediaNoticeController getInstance(int threads) {
		if (instance == null) {
			instance = new MediaNoticeController(threads);
		}
		return instance;
	}

	public void addListener(NoticeListener listener) {
		listeners.add(listener);
	}

	/**
	 * Asks the media server for the recording in the background; a file found gives a notice.
	 */
	public void searchNotices(Recording recording) {
		executor.submit(() -> {
			try {
				String url = Settings.loadSettings().getProperty("gui.mediaServerUrl", "");
				if (url.isEmpty()) {
					return;
				}
				Identifier<?> id = new IntegerIdentifier(recording.getId());
				PlexCache.getInstance().put(id, new RecordingInfoClient(url).searchRecordings(recording));
				getNoticesById(id).forEach(notice -> listeners.forEach(l -> l.noticeFound(notice)));
			} catch (IOException | RuntimeException e) {
				LOG.warning("Notice search failed for " + recording.getRecordingName() + ": " + e.getMessage());
			}
		});
	}

	/**
	 * @return the notice of the library's files of the recording, if it holds any
	 */
	public List<Notice> getNoticesById(Identifier<?> id) {
		List<MediaInfo> found = PlexCache.getInstance().get(id);
		if (found.isEmpty()) {
			return List.of();
		}
		Notice notice = new Notice(id);
		notice.setDescription("In library: " + found.stream().map(MediaInfo::getName).collect(Collectors.joining(", ")));
		return List.of(notice);
	}

	public void clearNoticeCache() {
		PlexCache.getInstance().clear();
	}
}
