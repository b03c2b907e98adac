/*
 * Holds a response map and success flag; the one-argument constructor sets success false, and both
 * constructors replace the default empty map with the given one, even null.
 */
package com.prilaren.userInterface;

import java.util.HashMap;
import java.util.Map;

public class EndpointResponse {
    public Map<String, Object> response = new HashMap<>();
    public boolean success;

    public EndpointResponse(Map<String, Object> response) {
        this.response = response;
        this.success = false;
    }

    public EndpointResponse(Map<String, Object> response, boolean success) {
        this.response = response;
        this.success = success;
    }

    public Map<String, Object> getResponse() {
        return response;
    }
}
