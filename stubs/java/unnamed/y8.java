package unnamed;

import java.io.IOException;

/** Stand-in for okhttp3.Callback. */
public interface y8 {
    void onFailure(v8 call, IOException error);

    void onResponse(v8 call, c80 response);
}
