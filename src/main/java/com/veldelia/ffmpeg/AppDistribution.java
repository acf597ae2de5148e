package com.veldelia.ffmpeg;

/**
 * A download of an application for one system, as ffbinaries.com lists it.
 */
public class AppDistribution {

	private String os;
	private String name;
	private String url;

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		return name + " (" + os + ")";
	}
}
