/*
 * Callback interface that receives a token string together with a client ID string.
 */
package com.prilaren.graph.engine.plugin.authentication;

public interface AuthorizationCallback
{
	void authCallback(String token, String clientID);
}
