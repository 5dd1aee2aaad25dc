package unnamed;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/** Stand-in for okhttp3.WebSocketListener: OkHttp's events reach a subclass's overrides. */
public abstract class tl0 {
    public void onOpen(rl0 socket, c80 response) {}

    public void onMessage(rl0 socket, String text) {}

    public void onMessage(rl0 socket, m8 bytes) {}

    public void onClosing(rl0 socket, int code, String reason) {}

    public void onClosed(rl0 socket, int code, String reason) {}

    public void onFailure(rl0 socket, Throwable error, c80 response) {}

    WebSocketListener real() {
        return new WebSocketListener() {
            @Override public void onOpen(WebSocket socket, Response response) {
                tl0.this.onOpen(new rl0(socket), new c80(response));
            }

            @Override public void onMessage(WebSocket socket, String text) {
                tl0.this.onMessage(new rl0(socket), text);
            }

            @Override public void onMessage(WebSocket socket, ByteString bytes) {
                tl0.this.onMessage(new rl0(socket), new m8(bytes));
            }

            @Override public void onClosing(WebSocket socket, int code, String reason) {
                tl0.this.onClosing(new rl0(socket), code, reason);
            }

            @Override public void onClosed(WebSocket socket, int code, String reason) {
                tl0.this.onClosed(new rl0(socket), code, reason);
            }

            @Override public void onFailure(WebSocket socket, Throwable error, Response response) {
                tl0.this.onFailure(new rl0(socket), error, response != null ? new c80(response) : null);
            }
        };
    }
}
