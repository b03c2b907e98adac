package com.prilaren.logging;

import com.prilaren.graph.Node;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs the calls and errors of a service through java.util.logging.
 */
public class LogService {

	private static final Logger logger = Logger.getLogger(LogService.class.getName());

	/**
	 * Static, so one value is shared by every endpoint in the JVM and the last setUserId wins.
	 */
	private static Node userId;

	/**
	 * @param serviceCore the service whose user is logged
	 */
	public static void setUserId(Node serviceCore) {
		userId = serviceCore;
	}

	/**
	 * @param operation the tag of the called operation
	 */
	public static void addCall(Node operation) {
		// Both values are formatted with their toString when the record is published.
		logger.log(Level.INFO, "Service {0} calls operation {1}", new Object[] { userId, operation });
	}

	public static void sendError(String userId, Exception e, String details) {
		logger.log(Level.WARNING, "Error of user " + userId + ": " + details, e);
	}
}
