/*
 * Manages one OkHttp WebSocket at a time and forwards its text frames and end reasons to a
 * ResultCallback. connect stores the callback and opens a socket only when none is held, and
 * sendText, sendBytes and close act on the held socket under the same lock. The inner listener
 * runs on OkHttp threads. Its onClosed and onFailure compare the socket they report on with the
 * held one, so a replaced socket's end does not reach the callback. destroy closes the socket,
 * shuts down the client's dispatcher threads and drops the callback.
 */
package com.quavador.websocket;

import com.quavador.common.AppLogger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public final class WebSocketClient  {

    private ResultCallback listener;

    private WebSocket webSocket;
    private OkHttpClient mOkHttpClient;

    public final synchronized void connect(String url,ResultCallback resultCallback) {
        // The callback is replaced even when a socket already exists; in that case the url is
        // ignored, and the open socket's later messages go to the new callback.
        listener = resultCallback;
        // One OkHttpClient is reused across connects until destroy nulls it.
        if (mOkHttpClient == null) {
            mOkHttpClient = new OkHttpClient();
        }
        if (webSocket == null) {

            Request request = new Request.Builder().url(url).build();
            SocketListener socketListener = new SocketListener();
            AppLogger.debug("WebsocketClient", "new websocket");

            // The connection opens asynchronously, so the socket is stored and connect returns
            // before onOpen runs.
            webSocket = mOkHttpClient.newWebSocket(request, socketListener);
        }
    }

    public final synchronized void sendText(String text) {
        if (webSocket != null) {
            AppLogger.debug("WebsocketClient", "sendText "+text);
            webSocket.send(text);
        }
    }

    public final synchronized void sendBytes(byte[] bytes){
        if (webSocket != null) {
            webSocket.send(ByteString.of(bytes));
        }else {
            AppLogger.error("WebsocketClient", "mWebSocket IS NULL");
        }
    }

    public final synchronized void close() {
        if (webSocket != null) {
            AppLogger.debug("WebsocketClient", "closeWebSocket");
            // cancel skips the close handshake; nulling the field under the lock makes the
            // listener treat this socket as replaced.
            webSocket.cancel();//直接断开连接
            webSocket = null;
        }
    }

    public final synchronized void destroy() {
         AppLogger.debug("WebsocketClient", "destroy");
         close();

        if(mOkHttpClient != null) {
            // Stopping the dispatcher's executor ends OkHttp's worker threads; because the field
            // is nulled, a later connect builds a fresh OkHttpClient.
            mOkHttpClient.dispatcher().executorService().shutdown();
            mOkHttpClient = null;
        }
        if (listener != null) {
            listener = null;
        }
    }

    /**
     * Called from OkHttp's listener threads; the shared lock keeps it ordered with send and
     * connect. A socket that close or connect has replaced since is left alone.
     */
    private synchronized void reset(WebSocket socket) {
        AppLogger.debug("WebsocketClient", "resetWebSocket");
        if (webSocket == socket) {
            webSocket = null;
        }
    }


    /**
     * Each connect creates its own listener bound to this client; its callbacks read
     * client.listener without taking the lock.
     */
    public final class SocketListener extends WebSocketListener {

            private WebSocketClient client;

            public SocketListener () {
                this.client = WebSocketClient.this;
            }

            public final void onOpen(WebSocket webSocket, Response response) {
                AppLogger.info("WebsocketClient", "onOpen");
            }

            public final void onMessage(WebSocket webSocket, String text) {
                AppLogger.info("WebsocketClient", "Receiving: " + text);
                try {
                        // Exceptions thrown by the callback are caught here so they do not reach
                        // OkHttp.
                        if (client.listener != null) {
                            client.listener.onResult(text);
                        }
                    } catch (Exception e) {
                }
            }

            /**
             * Binary frames are dropped; only text reaches the callback.
             */
            public final void onMessage(WebSocket webSocket, ByteString bytes) {
            }

            public final void onClosing(WebSocket webSocket, int code, String reason) {
                // Answers the peer's close with normal-closure code 1000 to finish the handshake,
                // then clears the held socket if it is still this one.
                webSocket.close(1000, null);
                AppLogger.info("WebsocketClient", "Closing: " + code + " " + reason);
                client.reset(webSocket);

            }

            public final void onClosed(WebSocket webSocket, int code, String reason) {
                AppLogger.info("WebsocketClient", "Closed: " + code + " " + reason);
                synchronized (client) {
                    // The next utterance's socket is not told of an old one's close.
                    if (client.webSocket != null && webSocket != client.webSocket) {
                        return;
                    }
                }
                // Reached when this socket is the held one or nothing is held, for example after
                // onClosing reset it, so a server-initiated close reaches the callback.
                try {
                    if (client.listener != null) {
                        client.listener.onError("Closed: " + code + " " + reason);
                    }
                } catch (Exception e) {

                }
            }

            public final void onFailure(WebSocket webSocket, Throwable throwable, Response response) {
                throwable.printStackTrace();
                synchronized (client) {
                    // close() cancels its socket, which fails it: no network error, and the client
                    // may hold the next utterance's socket by then.
                    if (webSocket != client.webSocket) {
                        return;
                    }
                }
                // reset runs after the lock is released, so another connect could get in first;
                // reset's own identity check keeps it from clearing a newer socket.
                client.reset(webSocket);
                AppLogger.info("WebsocketClient", "onFailure BEFORE: ");
                try {
                    if (client.listener != null){
                        // getMessage may return null, and that null is passed to onError as it is.
                        client.listener.onError(throwable.getMessage());
                    }
                } catch (Exception e) {
                }
                AppLogger.info("WebsocketClient", "onFailure END: ");
            }



        }
    }
