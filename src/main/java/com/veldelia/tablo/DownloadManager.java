/*
 * Contract for running downloads; its only operation shuts the manager down.
 */
package com.veldelia.tablo;

public interface DownloadManager {

	void shutdown();
}
