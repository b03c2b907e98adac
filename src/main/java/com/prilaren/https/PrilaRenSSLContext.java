package com.prilaren.https;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * The SSL settings of the HTTPS calls.
 */
public class PrilaRenSSLContext {

	/**
	 * @return the socket factory HTTPS calls use: the JVM's default one
	 */
	public static SSLSocketFactory getSocketFactory() {
		// A default replaced through HttpsURLConnection.setDefaultSSLSocketFactory is returned
		// here from then on.
		return HttpsURLConnection.getDefaultSSLSocketFactory();
	}
}
