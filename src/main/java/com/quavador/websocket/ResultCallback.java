/*
 * Receives WebSocketClient's incoming text frames through onResult, and close or failure reasons
 * through onError.
 */
package com.quavador.websocket;

public interface ResultCallback {
    void onResult(String result);
    void onError(String error);
}
