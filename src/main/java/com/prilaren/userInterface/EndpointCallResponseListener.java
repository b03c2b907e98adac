/*
 * Receives an endpoint call's result map, progress values and errors.
 */
package com.prilaren.userInterface;

import java.util.Map;

public interface EndpointCallResponseListener extends ErrorCallback {
    void onSuccess(Map<String, Object> response);

    void onProgress(double progress);
}
