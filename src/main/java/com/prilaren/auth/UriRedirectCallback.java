package com.prilaren.auth;

/**
 * Takes the URI the user was redirected to after the login.
 */
public interface UriRedirectCallback {
	/**
	 * Gets one redirect URI that matches the pattern from getUriPattern.
	 */
	void onCall(String uri);

	/**
	 * @return the pattern of the redirect URIs to take
	 */
	String getUriPattern();
}
