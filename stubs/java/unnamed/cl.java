package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Response;

/** Stand-in for okhttp3.EventListener: OkHttp's events of these names reach a subclass's overrides. */
public abstract class cl {
    public static final cl NONE = new cl() {};

    public void callStart(v8 call) {}

    public void dnsStart(v8 call, String domain) {}

    public void dnsEnd(v8 call, String domain, List<InetAddress> addresses) {}

    public void connectStart(v8 call, InetSocketAddress address, Proxy proxy) {}

    public void secureConnectStart(v8 call) {}

    public void secureConnectEnd(v8 call, qq handshake) {}

    public void connectEnd(v8 call, InetSocketAddress address, Proxy proxy, t40 protocol) {}

    public void connectFailed(v8 call, InetSocketAddress address, Proxy proxy, t40 protocol, IOException error) {}

    public void connectionAcquired(v8 call, rc connection) {}

    public void requestBodyEnd(v8 call, long byteCount) {}

    public void responseHeadersStart(v8 call) {}

    public void cacheHit(v8 call, c80 response) {}

    EventListener real() {
        if (this == NONE) return EventListener.NONE;
        return new EventListener() {
            @Override public void callStart(Call call) {
                cl.this.callStart(new v8(call));
            }

            @Override public void dnsStart(Call call, String domain) {
                cl.this.dnsStart(new v8(call), domain);
            }

            @Override public void dnsEnd(Call call, String domain, List<InetAddress> addresses) {
                cl.this.dnsEnd(new v8(call), domain, addresses);
            }

            @Override public void connectStart(Call call, InetSocketAddress address, Proxy proxy) {
                cl.this.connectStart(new v8(call), address, proxy);
            }

            @Override public void secureConnectStart(Call call) {
                cl.this.secureConnectStart(new v8(call));
            }

            @Override public void secureConnectEnd(Call call, Handshake handshake) {
                cl.this.secureConnectEnd(new v8(call), handshake != null ? new qq(handshake) : null);
            }

            @Override public void connectEnd(Call call, InetSocketAddress address, Proxy proxy, Protocol protocol) {
                cl.this.connectEnd(new v8(call), address, proxy, protocol != null ? new t40(protocol) : null);
            }

            @Override public void connectFailed(Call call, InetSocketAddress address, Proxy proxy, Protocol protocol, IOException error) {
                cl.this.connectFailed(new v8(call), address, proxy, protocol != null ? new t40(protocol) : null, error);
            }

            @Override public void connectionAcquired(Call call, Connection connection) {
                cl.this.connectionAcquired(new v8(call), new rc(connection));
            }

            @Override public void requestBodyEnd(Call call, long byteCount) {
                cl.this.requestBodyEnd(new v8(call), byteCount);
            }

            @Override public void responseHeadersStart(Call call) {
                cl.this.responseHeadersStart(new v8(call));
            }

            @Override public void cacheHit(Call call, Response response) {
                cl.this.cacheHit(new v8(call), new c80(response));
            }
        };
    }
}
