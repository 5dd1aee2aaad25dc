package unnamed;

import okhttp3.Dispatcher;

/** Stand-in for okhttp3.Dispatcher. */
public final class yh {
    final Dispatcher real = new Dispatcher();

    public void h(int maxRequestsPerHost) {
        real.setMaxRequestsPerHost(maxRequestsPerHost);
    }
}
