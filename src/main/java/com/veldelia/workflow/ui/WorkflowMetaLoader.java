/*
 * Loads the workflow definitions from workflows.json, which sits next to the settings file. On the
 * first run it copies the bundled default from the classpath. load must run before
 * getDefaultWorkflow or getNonDefaultEntries, which otherwise throw a NullPointerException that
 * says the definitions are not loaded. Each JSON entry becomes a WorkflowMetadata with a name,
 * description, default flag and ordered list of step builder type names.
 */
package com.veldelia.workflow.ui;

import com.veldelia.tablo.io.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;

public class WorkflowMetaLoader {
	private final String fileName = "workflows.json";
	/**
	 * This is null until load succeeds, and each load replaces it.
	 */
	private List<WorkflowMetadata> workflows;

	public Optional<WorkflowMetadata> getDefaultWorkflow() {
		Objects.requireNonNull(workflows, "Workflow definitions have not been loaded");
		// Returns the first default entry in file order, or empty if no entry is marked default.
		return workflows.stream().filter(e -> e.isDefaultWorkflow()).findFirst();
	}

	public List<WorkflowMetadata> getNonDefaultEntries() {
		Objects.requireNonNull(workflows, "Workflow definitions have not been loaded");
		return workflows.stream().filter(e -> !e.isDefaultWorkflow()).collect(Collectors.toList());
	}

	public List<WorkflowMetadata> load() {
		File file = Paths.get(Settings.getSettingsFile().getParent().toString(), fileName).toFile();
		// The bundled file is copied only when none exists, so an edited file is never
		// overwritten.
		if (!file.exists()) {
			copyDefaultWorkflowDefinitions(file);
		}
		try (Reader reader = new FileReader(file)) {
			JsonReader jsonReader = Json.createReader(reader);
			JsonObject root = jsonReader.readObject();

			// A root object with a "workflows" array of objects is expected; a missing array or a
			// non-object element ends in an unchecked exception.
			workflows = root.getJsonArray("workflows").stream()
				.map(value -> value.asJsonObject())
				.map(jsonToMeta())
				.collect(Collectors.toList());

			return workflows;
		} catch (IOException e) {
			// Read failures are rethrown unchecked with the same message.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	private void copyDefaultWorkflowDefinitions(File file) throws RuntimeException {
		try (InputStream input = getClass().getClassLoader().getResourceAsStream(fileName);
				OutputStream output = new FileOutputStream(file)) {

			while (true) {
				byte[] buffer = new byte[1024];
				int count = input.read(buffer);
				// The loop copies in 1024-byte chunks and stops when read returns -1 at end of
				// stream, or 0.
				if (count < 1) {
					break;
				}
				output.write(buffer, 0, count);
			}
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	private Function<JsonObject, WorkflowMetadata> jsonToMeta() {
		return json -> {
			// The keys "name", "description" and "default" are required; getString and getBoolean
			// throw if a key is missing or has the wrong type.
			String name = json.getString("name");
			String descr = json.getString("description");
			boolean def = json.getBoolean("default");

			JsonArray array = json.getJsonArray("builderTypes");
			List<String> types = new ArrayList<>();
			// Keeps the order of "builderTypes", and every element must be a JSON string.
			for (int i = 0; i < array.size(); i++) {
				String string = array.getString(i);
				types.add(string);
			}

			WorkflowMetadata meta = new WorkflowMetadata();
			meta.setName(name);
			meta.setDescription(descr);
			meta.setDefaultWorkflow(def);
			meta.setStepBuilderTypes(types);

			return meta;
		};
	}
}
