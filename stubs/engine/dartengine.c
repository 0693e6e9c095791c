/*
 * Stand-in for the Dart engine, the native core this app hosts (not part of this project).
 * It runs nothing: it keeps the screen size from the screen-size UI event, describes and paints
 * the screen in one colour once that size is known (a bitmap of another size is answered with -2,
 * to be rebuilt), asks the service to draw it, and reports every
 * call it gets in one line through android.util.Log, tag "DartEngine".
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_com_ixbeno_dartplayer_DartService_CDartEngine##name

/* DartService.UI_EVENT_SCREEN_SIZE */
#define UI_EVENT_SCREEN_SIZE 1
#define SCREEN_COLOUR ((jint)0xFF1E5AC8)

typedef struct {
    int width;
    int height;
    int drawn;
} Engine;

static void report(JNIEnv *env, const char *fmt, ...)
{
    char line[1024];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "DartEngine");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticIntMethod(env, log, info, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* Calls report with the string's characters as the one %s argument of fmt. */
static void reportString(JNIEnv *env, const char *fmt, jstring s)
{
    const char *chars = (NULL == s) ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
    report(env, fmt, (NULL == chars) ? "(null)" : chars);
    if (NULL != chars)
        (*env)->ReleaseStringUTFChars(env, s, chars);
}

static jint intField(JNIEnv *env, jobject o, const char *name)
{
    return (*env)->GetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I"));
}

static jfloat floatField(JNIEnv *env, jobject o, const char *name)
{
    return (*env)->GetFloatField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "F"));
}

JNIEXPORT void JNICALL FN(ClassLoaded)(JNIEnv *env, jclass cls, jlong ctx, jstring name)
{
    reportString(env, "class loaded: %s", name);
}

JNIEXPORT jlong JNICALL FN(Start)(JNIEnv *env, jobject service, jstring home)
{
    Engine *e = calloc(1, sizeof(Engine));
    reportString(env, "start in %s", home);
    return (jlong)(intptr_t)e;
}

JNIEXPORT void JNICALL FN(Stop)(JNIEnv *env, jobject service, jlong ctx)
{
    report(env, "stop");
    free((Engine *)(intptr_t)ctx);
}

JNIEXPORT void JNICALL FN(Process)(JNIEnv *env, jobject service, jlong ctx)
{
    Engine *e = (Engine *)(intptr_t)ctx;
    if (NULL != e && 0 < e->width && !e->drawn) {
        e->drawn = 1;
        jmethodID draw = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, service), "drawScreen", "(Z)V");
        (*env)->CallVoidMethod(env, service, draw, JNI_FALSE);
    }
}

JNIEXPORT void JNICALL FN(LogMessage)(JNIEnv *env, jobject service, jlong ctx, jstring text)
{
    const char *chars = (NULL == text) ? NULL : (*env)->GetStringUTFChars(env, text, NULL);
    if (NULL != chars) {
        report(env, "log: %.*s", (int)strcspn(chars, "\n"), chars);
        (*env)->ReleaseStringUTFChars(env, text, chars);
    }
}

JNIEXPORT void JNICALL FN(QuickLog)(JNIEnv *env, jobject service, jlong ctx, jint atype, jint fi, jint fd, jint tid, jint mid)
{
    report(env, "quick log %d: %d %d %d %d", atype, fi, fd, tid, mid);
}

JNIEXPORT jint JNICALL FN(DescribeScreen)(JNIEnv *env, jobject service, jlong ctx, jobject desc)
{
    Engine *e = (Engine *)(intptr_t)ctx;
    if (NULL == e || 0 >= e->width)
        return -1;
    jclass c = (*env)->GetObjectClass(env, desc);
    (*env)->SetIntField(env, desc, (*env)->GetFieldID(env, c, "width", "I"), e->width);
    (*env)->SetIntField(env, desc, (*env)->GetFieldID(env, c, "height", "I"), e->height);
    return 0;
}

JNIEXPORT jint JNICALL FN(ScreenUpdate)(JNIEnv *env, jobject service, jlong ctx, jint x, jint y, jint w, jint h)
{
    report(env, "screen update (%d,%d) %dx%d", x, y, w, h);
    return 0;
}

JNIEXPORT jint JNICALL FN(DrawScreen)(JNIEnv *env, jobject service, jlong ctx, jobject bitmap)
{
    Engine *e = (Engine *)(intptr_t)ctx;
    jclass c = (*env)->GetObjectClass(env, bitmap);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, c, "eraseColor", "(I)V"), SCREEN_COLOUR);
    jint w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, c, "getWidth", "()I"));
    jint h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, c, "getHeight", "()I"));
    /* A bitmap of another size than the screen is to be rebuilt first */
    if (NULL != e && (w != e->width || h != e->height))
        return -2;
    report(env, "drew screen %dx%d", w, h);
    return 0;
}

JNIEXPORT void JNICALL FN(HttpTransactionData)(JNIEnv *env, jobject service, jlong ctx, jint id, jobject data, jint count)
{
    if (NULL != data)
        report(env, "http %d: %d bytes", id, count);
    else
        report(env, "http %d: final status %d", id, count);
}

JNIEXPORT void JNICALL FN(CameraComplete)(JNIEnv *env, jobject service, jlong ctx, jobject jpeg)
{
    if (NULL == jpeg)
        report(env, "camera: no picture");
    else
        report(env, "camera: jpeg of %ld bytes", (long)(*env)->GetDirectBufferCapacity(env, jpeg));
}

JNIEXPORT void JNICALL FN(UiEvent)(JNIEnv *env, jobject service, jlong ctx, jint type, jint a, jint b, jint c)
{
    Engine *e = (Engine *)(intptr_t)ctx;
    if (NULL != e && UI_EVENT_SCREEN_SIZE == type && (e->width != a || e->height != b)) {
        e->width = a;
        e->height = b;
        e->drawn = 0;
    }
    report(env, "ui event %d: %d %d %d", type, a, b, c);
}

JNIEXPORT jint JNICALL FN(AudioUnloadMe)(JNIEnv *env, jobject service, jlong ctx, jint id, jint blocks)
{
    report(env, "audio %d: %d blocks recorded", id, blocks);
    return 0;
}

JNIEXPORT void JNICALL FN(AudioFeedMe)(JNIEnv *env, jobject service, jlong ctx, jint id, jint status, jint unused)
{
    report(env, "audio %d: feed me, status %d", id, status);
}

JNIEXPORT void JNICALL FN(Gesture)(JNIEnv *env, jobject service, jlong ctx, jobject g)
{
    report(env, "gesture type %d direction %d displacement %.1f delta %.1f velocity %.3f fingers %d (was %d)",
           intField(env, g, "type"), intField(env, g, "direction"), floatField(env, g, "displacement"),
           floatField(env, g, "delta"), floatField(env, g, "velocity"), intField(env, g, "fingerCount"),
           intField(env, g, "oldFingerCount"));
}

JNIEXPORT void JNICALL FN(BtAddress)(JNIEnv *env, jobject service, jlong ctx, jint what, jstring address)
{
    char fmt[64];
    snprintf(fmt, sizeof fmt, "bluetooth %d: %%s", what);
    reportString(env, fmt, address);
}
