/*
 * Lists the four HTTP request methods a request graph can carry.
 */
package com.prilaren.graph.engine.plugin.http;

public enum HttpMethod {
	GET,
	POST,
	PUT,
	DELETE
}
