/* Stand-in for the native runtime's side of DayPartHttpBridge: the two
 * dayEmit natives. Each hands (id, kind, bytes, text) on to host.DayHost. */
#include <jni.h>

static void hand_on(JNIEnv *env, const char *method, jlong id, jint kind, jbyteArray bytes, jstring text) {
    /* Inside a native call FindClass uses the bridge's class loader. */
    jclass host = (*env)->FindClass(env, "host/DayHost");
    if (host == NULL) return;
    jmethodID m = (*env)->GetStaticMethodID(env, host, method, "(JI[BLjava/lang/String;)V");
    if (m != NULL) (*env)->CallStaticVoidMethod(env, host, m, id, kind, bytes, text);
    (*env)->DeleteLocalRef(env, host);
}

JNIEXPORT void JNICALL Java_dev_privovio_day_bridge_day_1part_1http_DayPartHttpBridge_dayEmit_1exchange_1native(
        JNIEnv *env, jclass bridge, jlong id, jint kind, jbyteArray bytes, jstring text) {
    hand_on(env, "exchange", id, kind, bytes, text);
}

JNIEXPORT void JNICALL Java_dev_privovio_day_bridge_day_1part_1http_DayPartHttpBridge_dayEmit_1ws_1open_1native(
        JNIEnv *env, jclass bridge, jlong id, jint kind, jbyteArray bytes, jstring text) {
    hand_on(env, "socket", id, kind, bytes, text);
}
