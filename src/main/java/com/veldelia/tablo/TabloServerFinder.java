/*
 * Asks a discovery service over HTTP for the Tablos it links to this network. Each entry of the
 * answer's "cpes" array becomes a TabloServerInfo with server id, name and private IP.
 */
package com.veldelia.tablo;

import com.veldelia.tablo.io.Settings;
import com.veldelia.tablo.model.TabloServerInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

/**
 * Finds the Tablos of this network through the Tablo discovery service (setting "finder.url").
 */
public class TabloServerFinder {

	private String url = "https://api.tablotv.com/assocserver/getipinfo/";

	public TabloServerFinder() {
		Settings.configure(this, "finder");
	}

	public List<TabloServerInfo> find() throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestProperty("User-Agent", "Java");
		try (InputStream is = conn.getInputStream(); JsonReader reader = Json.createReader(is)) {
			JsonObject root = reader.readObject();
			// A missing or false "success" flag counts as failure, and the whole answer goes into
			// the exception message.
			if (!root.getBoolean("success", false)) {
				throw new IOException("Tablo discovery failed: " + root);
			}
			// "serverid" and "name" fall back to empty strings, but "private_ip" has no default,
			// so an entry without it throws.
			return root.getJsonArray("cpes").getValuesAs(JsonObject.class).stream()
					.map(cpe -> new TabloServerInfo(cpe.getString("serverid", ""), cpe.getString("name", ""),
							cpe.getString("private_ip")))
					.collect(Collectors.toList());
		}
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
