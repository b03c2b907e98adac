package com.prilaren.auth;

/**
 * Implemented by the app: hands the redirects it receives to the callback.
 */
public interface UriRedirectListener {
	/**
	 * The callback receives redirects; its pattern selects which ones to take.
	 */
	void create(UriRedirectCallback callback);
}
