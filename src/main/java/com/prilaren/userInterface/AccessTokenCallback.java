package com.prilaren.userInterface;

/**
 * Errors during authorization reach onError, inherited from ErrorCallback.
 */
public interface AccessTokenCallback extends ErrorCallback {
    /**
     * onToken is called with each new access token.
     * @param token the access token.
     */
    void onToken(String token);
}
