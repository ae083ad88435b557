package com.evtetec.di.iap.network;

/**
 * Holds the server's app id for this game and builds the verify URL from it.
 */
public class ServerConfig {

	private static String verifyAppId = null;

	public static void setVerifyAppId(String appId) {
		verifyAppId = appId;
	}

	public static String getVerifyUrl(Environment environment) {
		return environment.getHost() + "/verify/" + verifyAppId;
	}
}
