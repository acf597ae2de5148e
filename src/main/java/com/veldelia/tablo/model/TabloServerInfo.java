/*
 * Holds a server's id, name and private IP address; only the IP has a getter, and toString shows
 * all three as "name (id) ip".
 */
package com.veldelia.tablo.model;

public class TabloServerInfo {

	private final String serverId;
	private final String name;
	private final String privateIp;

	public TabloServerInfo(String serverId, String name, String privateIp) {
		this.serverId = serverId;
		this.name = name;
		this.privateIp = privateIp;
	}

	public String getPrivateIp() {
		return privateIp;
	}

	@Override
	public String toString() {
		return String.format("%s (%s) %s", name, serverId, privateIp);
	}
}
