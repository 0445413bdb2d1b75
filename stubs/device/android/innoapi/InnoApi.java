/*
 * Stand-in for the device maker's platform API (android.innoapi), which only the maker's own
 * devices carry. It reports this machine: its model name and a MAC address of one of its real
 * network interfaces.
 */
package android.innoapi;

import android.os.Build;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

public class InnoApi {

	private static InnoApi sInstance = null;

	public static synchronized InnoApi getInstance() {
		if (sInstance == null) {
			sInstance = new InnoApi();
		}
		return sInstance;
	}

	public String getModelName() {
		return Build.MODEL;
	}

	/**
	 * @return MAC address of the first interface that has one, as "XX:XX:XX:XX:XX:XX", or null
	 */
	public String getEthernetMacAddress() {
		try {
			Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
			if (nifs == null) {
				return null;
			}
			for (NetworkInterface nif : Collections.list(nifs)) {
				byte[] mac = nif.getHardwareAddress();
				if (nif.isLoopback() || mac == null || mac.length == 0) {
					continue;
				}
				StringBuilder sb = new StringBuilder();
				for (byte b : mac) {
					if (sb.length() > 0) {
						sb.append(':');
					}
					sb.append(String.format("%02X", b));
				}
				return sb.toString();
			}
		} catch (SocketException e) {
		}
		return null;
	}
}
