package unnamed;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;

/** Stand-in for okhttp3.Cache. */
public final class n8 {
    final Cache real;

    public n8(File directory, long maxSize) {
        real = new Cache(directory, maxSize);
    }

    public void d() throws IOException {
        real.evictAll();
    }
}
