package com.prilaren.auth;

/**
 * Implemented by the app: shows an URI to the user, e.g. the login page of an API.
 */
public interface UriView {
	/**
	 * Only opens the URI for the user; nothing is returned here.
	 */
	void open(String uri);
}
