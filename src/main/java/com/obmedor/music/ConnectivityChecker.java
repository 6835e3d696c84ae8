package com.obmedor.music;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class ConnectivityChecker {
	private ConnectivityChecker() {
	}

	/** True when a network interface other than loopback is up. */
	static boolean isAvailable() {
		try {
			// Any interface that is up and not loopback counts, even one with no route out.
			for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (network.isUp() && !network.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// No interfaces can be read, so none counts as up
		}
		return false;
	}
}
