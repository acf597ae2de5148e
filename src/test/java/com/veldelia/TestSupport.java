/*
 * Gives the tests shared setup: it points user.home at a temp folder and appends settings, starts
 * the recordings server script under stubs once per JVM and waits until it answers, builds
 * recordings from JSON, starts workflows through the download manager and polls them to the end,
 * and runs code on the JavaFX thread. The server data folder and the toolkit flag are static and
 * are only changed inside synchronized methods, so tests share one server and one toolkit. Waits
 * poll every 50 ms for up to 60 s and fail the test on timeout. onFxThread and click need the
 * toolkit started first, by startFx or onFx.
 */
package com.veldelia;

import com.veldelia.tablo.LocalDownloadManager;
import com.veldelia.tablo.RecordingsClient;
import com.veldelia.tablo.model.Recording;
import com.veldelia.tablo.progress.ProgressListener;
import com.veldelia.tablo.progress.ProgressManager;
import com.veldelia.tablo.progress.ProgressModel;
import com.veldelia.util.Identifier;
import com.veldelia.util.IntegerIdentifier;
import com.veldelia.workflow.StepBuilderHelper;
import com.veldelia.workflow.Workflow;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import javax.json.Json;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Homes, the stand-ins of stubs/ and the JavaFX thread, for the tests.
 */
public final class TestSupport {

	/**
	 * Null until tabloData has finished once; it is set only after the server answers, so a call
	 * that fails before then leaves it null.
	 */
	private static Path tabloData;
	/**
	 * Platform.startup throws if called a second time, so this flag makes startFx callable from
	 * every test.
	 */
	private static boolean fxStarted;

	private TestSupport() {
	}

	/**
	 * Points user.home at the folder and adds the settings to its settings file.
	 */
	public static Path home(Path dir, String... settings) throws IOException {
		// Any code that reads user.home after this call resolves its settings under dir.
		System.setProperty("user.home", dir.toString());
		Path file = Files.createDirectories(dir.resolve(".jack")).resolve("settings.properties");
		// APPEND with CREATE adds to an existing settings file instead of replacing it, so a
		// second call on the same folder keeps the earlier settings; with no settings it still
		// creates an empty file.
		Files.write(file, List.of(settings), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		return dir;
	}

	/**
	 * Starts the Tablo stand-in, once, on sample recordings of 14 s (black from 5 s to 9 s).
	 *
	 * @return the stand-in's data folder
	 */
	public static synchronized Path tabloData() throws Exception {
		// Checked under the class lock, so tests calling at the same time start only one server.
		if (tabloData == null) {
			Path data = Files.createTempDirectory("tablo-data");
			// waitFor blocks until the script has written the sample recordings, before the server
			// is started on that folder.
			run("bash", "stubs/tablo/make-sample-data.sh", data.toString(), "14").waitFor();
			// Runs the server source file directly with the running JVM's java launcher.
			Process stub = run(javaCommand(), "stubs/tablo/TabloStub.java", data.toString());
			// The hook kills the server when the test JVM exits and waits for it to end.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> stub.destroyForcibly().onExit().join()));
			// Any status below 500 from the info URL means the server is listening.
			await(() -> answers("http://127.0.0.1:8885/server/info"));
			tabloData = data;
		}
		return tabloData;
	}

	public static RecordingsClient tablo() throws Exception {
		// Makes sure the server is up before the client connects on the loopback address.
		tabloData();
		return RecordingsClient.createWithIpAddress("127.0.0.1");
	}

	public static Recording tabloRecording(int id) throws Exception {
		// Reads the meta.json under the folder named by the id, for example id 101 reads
		// 101/meta.json in the data folder.
		String json = Files.readString(tabloData().resolve(Integer.toString(id)).resolve("meta.json"));
		return Recording.parse(Json.createReader(new StringReader(json)).readObject());
	}

	public static Recording episode(int id, String title) {
		// Builds a recording without the server: the id fills object_id and the path, the title
		// fills the episode title, and the rest is fixed, with a 14 s duration.
		String json = String.format("{\"object_id\": %d, \"path\": \"/recordings/series/episodes/%d\", "
				+ "\"airing_details\": {\"datetime\": \"2026-11-02T01:00Z\", \"show_title\": \"Garden Talk\", "
				+ "\"channel\": {\"channel\": {\"call_sign\": \"KSTB\", \"major\": 5, \"minor\": 1}}}, "
				+ "\"episode\": {\"title\": \"%s\", \"number\": 2, \"season_number\": 1}, "
				+ "\"video_details\": {\"state\": \"finished\", \"duration\": 14, \"width\": 320, \"height\": 180}}",
				id, id, title);
		return Recording.parse(Json.createReader(new StringReader(json)).readObject());
	}

	/**
	 * Starts a workflow of the step types on the recording and waits for it to end.
	 */
	public static Workflow runWorkflow(List<String> types, Recording recording, Object param) throws Exception {
		Workflow workflow = startWorkflow(types, recording, param);
		await(workflow::isFinished);
		return workflow;
	}

	public static Workflow startWorkflow(List<String> types, Recording recording, Object param) {
		// The workflow id is the recording id, so progressOf and the manager's find match it with
		// an IntegerIdentifier of the same number.
		Workflow workflow = new StepBuilderHelper().createWorkflow(types, new IntegerIdentifier(recording.getId()),
				recording.getRecordingName(), param);
		// addWorkflow gives false while an unfinished workflow of the same id exists, and the
		// assertion then fails the test.
		assertTrue(LocalDownloadManager.getInstance().addWorkflow(workflow));
		return workflow;
	}

	/**
	 * @return the progress model of the id, once it is updated
	 */
	public static AtomicReference<ProgressModel> progressOf(Identifier<?> id) {
		// The listener is never removed and keeps only the latest model, so the reference stays
		// null until the first update; call this before starting the work, since earlier updates
		// are not seen.
		AtomicReference<ProgressModel> last = new AtomicReference<>();
		ProgressManager.getInstance().addListener(new ProgressListener() {
			@Override
			public void onProgressUpdate(ProgressModel model) {
				last.set(model);
			}

			@Override
			public Identifier getTargetId() {
				return id;
			}
		});
		return last;
	}

	public static Process run(String... command) throws IOException {
		// inheritIO sends the child's output to the test console; the caller owns the returned
		// process.
		return new ProcessBuilder(command).inheritIO().start();
	}

	public static String javaCommand() {
		// Uses the java binary of the running JVM rather than whatever is on the PATH.
		return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
	}

	public static boolean answers(String url) {
		try {
			// Any status under 500 counts as up, so even a 404 means the server is listening; a
			// refused connection throws IOException and counts as not up.
			return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode() < 500;
		} catch (IOException e) {
			return false;
		}
	}

	public static double videoDuration(Path video) throws Exception {
		// Needs ffprobe on the PATH; with csv=p=0 it prints only the duration in seconds, which is
		// trimmed and parsed.
		Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of",
				"csv=p=0", video.toString()).start();
		return Double.parseDouble(new String(probe.getInputStream().readAllBytes()).trim());
	}

	public static void await(Callable<Boolean> condition) throws Exception {
		// The condition is checked before any sleep, so one that is already true returns at once.
		long end = System.currentTimeMillis() + 60_000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				// fail throws, which ends the loop.
				fail("timed out");
			}
			Thread.sleep(50);
		}
	}

	public static synchronized void startFx() {
		if (!fxStarted) {
			// setImplicitExit(false) keeps the toolkit running after the last window closes, so
			// later tests can still use it.
			Platform.startup(() -> Platform.setImplicitExit(false));
			fxStarted = true;
		}
	}

	public static <T> T onFx(Callable<T> callable) throws Exception {
		startFx();
		return onFxThread(callable);
	}

	/**
	 * Runs the callable on the JavaFX thread of a toolkit that is already up.
	 */
	public static <T> T onFxThread(Callable<T> callable) throws Exception {
		// The FutureTask carries the result back to this thread; get wraps a thrown exception in
		// ExecutionException and gives up after 60 s.
		FutureTask<T> task = new FutureTask<>(callable);
		Platform.runLater(task);
		return task.get(60, TimeUnit.SECONDS);
	}

	public static void click(Node node) throws Exception {
		onFxThread(() -> {
			// A single primary-button click at (1, 1) with no modifier keys, marked as synthesized
			// and with a null pick result; the lambda returns the node only because a Callable
			// must return a value.
			Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
					false, false, false, false, true, false, false, true, false, false, null));
			return node;
		});
	}

}
