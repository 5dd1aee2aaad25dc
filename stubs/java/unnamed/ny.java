package unnamed;

import okhttp3.MediaType;

/** Stand-in for okhttp3.MediaType. */
public final class ny {
    final MediaType real;

    ny(MediaType real) {
        this.real = real;
    }
}
