package com.prilaren.userInterface;

import com.prilaren.exception.PrilaRenException;

/**
 * Base for callbacks; EndpointCallResponseListener inherits onError from here.
 */
public interface ErrorCallback {
    /**
     * onError is called if an error occurs.
     * @param error is an PrilaRenException.
     */
    void onError(PrilaRenException error);
}
