/*
 * Holds an action name and its argument map; the one-argument constructor leaves arguments null.
 */
package com.prilaren.userInterface;

import java.util.Map;

public class EndpointRequest {
    public String actionName;
    public Map<String, Object> arguments;

    public EndpointRequest(String actionName, Map<String, Object> arguments) {
        this.actionName = actionName;
        this.arguments = arguments;
    }

    public EndpointRequest(String actionName) {
        this.actionName = actionName;
    }
}
