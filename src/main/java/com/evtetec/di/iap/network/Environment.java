package com.evtetec.di.iap.network;

/**
 * The verification servers. The system property HOST_PROPERTY, when set, replaces the host, so
 * that runs and tests can point the requests at a server on this machine.
 */
public enum Environment {
	GAE_EXTERNAL_PROD("https://iap.example.com");

	public static final String HOST_PROPERTY = "receiptverify.host";

	private final String host;

	Environment(String host) {
		this.host = host;
	}

	public String getHost() {
		return System.getProperty(HOST_PROPERTY, host);
	}
}
