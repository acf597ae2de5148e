package com.veldelia.tablo.ui;

import com.veldelia.tablo.RecordingsClient;
import com.veldelia.tablo.TabloServerFinder;
import com.veldelia.tablo.io.RecordingsIO;
import com.veldelia.tablo.model.TabloServerInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

import javafx.scene.control.TextInputDialog;

public final class ClientBuider {

	/**
	 * Creates a client using the given ip address. If no ip address is provided
	 * then it will be automatically detected and written to the ip file. If no
	 * valid tablo is found the user will be prompted to enter the ip address.
	 */
	public RecordingsClient createClient(Optional<String> ipAddress) throws RuntimeException {
		// An IOException or RuntimeException from any step, including cancelling the prompt, is
		// rethrown wrapped under one message, so callers get a single failure type.
		try {
			String ip;
			if (ipAddress.isPresent()) {
				ip = ipAddress.get();
			} else {
				// The ip file sits in the RecordingsIO root path. Both discovery and the manual
				// prompt overwrite it.
				Path path = Paths.get(RecordingsIO.getRootPath().toString(), ".tablotv.ip");
				Optional<String> opt = getIpAddressWithFinder(path);
				// A discovered address is used only if RecordingsClient accepts it as a Tablo.
				// Otherwise the user must type one.
				if (opt.isPresent() && RecordingsClient.isValidTabloIp(opt.get())) {
					ip = opt.get();
				} else {
					ip = getIpAddressFromUser(path);
				}
			}
			return RecordingsClient.createWithIpAddress(ip);
		} catch (IOException | RuntimeException e) {
			throw new RuntimeException("Unable to get Tablo IP address", e);
		}
	}

	/**
	 * Empty when no server is found, when the user cancels the choice, or when finding fails with
	 * an IOException. The chosen address is saved to the ip file.
	 */
	private Optional<String> getIpAddressWithFinder(Path path) {
		String ip = null;
		try {
			TabloServerFinder finder = new TabloServerFinder();
			List<TabloServerInfo> servers = finder.find();
			if (servers.isEmpty()) {
				ip = null;
			} else if (servers.size() == 1) {
				ip = servers.get(0).getPrivateIp();
				writeIpAddress(path, ip);
			} else {
				String title = "Select a Tablo Server";
				// With several servers, the first one is preselected.
				Optional<TabloServerInfo> opt = GuiUtils.getUserSelection(title, servers.get(0), servers);
				if (opt.isPresent()) {
					ip = opt.get().getPrivateIp();
					writeIpAddress(path, ip);
				} else {
					ip = null;
				}
			}
		} catch (IOException e) {
			// an address found before the ip file could not be written is kept
		}
		return Optional.ofNullable(ip);
	}

	/**
	 * Replaces any earlier file content with the bare address, with no line ending.
	 */
	private void writeIpAddress(Path path, String ip) throws IOException {
		try (OutputStream os = new FileOutputStream(path.toFile())) {
			os.write(ip.getBytes());
		}
	}

	/**
	 * Cancelling throws. An entered value is saved and returned as typed.
	 */
	private String getIpAddressFromUser(Path path) throws RuntimeException, IOException {
		TextInputDialog input = new TextInputDialog();
		input.setHeaderText("Tablo IP Address");
		input.setTitle("Jack");
		input.setContentText("The IP Address for your Tablo was not found. Please enter it now");
		Optional<String> opt = input.showAndWait();
		if (opt.isPresent()) {
			String ip = opt.get();
			Files.write(path, ip.getBytes());
			return ip;
		} else {
			throw new RuntimeException("Unable to proceed without the Tablo IP Address");
		}
	}

}
