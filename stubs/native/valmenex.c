/*
 * Stand-in for the game engine's native library, libvalmenex, which can't be had here.
 * It implements every native of org.valmenex.cffi and does nothing but log the call and its
 * arguments through android.util.Log with the tag "engine", so a run shows what the engine received.
 */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *msg)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "engine"), (*env)->NewStringUTF(env, msg));
}

static void say_strings(JNIEnv *env, const char *name, jstring a, jstring b)
{
	char msg[4096];
	const char *ca = (*env)->GetStringUTFChars(env, a, NULL);
	const char *cb = b ? (*env)->GetStringUTFChars(env, b, NULL) : NULL;
	if (cb)
		snprintf(msg, sizeof msg, "%s(%s, %s)", name, ca, cb);
	else
		snprintf(msg, sizeof msg, "%s(%s)", name, ca);
	(*env)->ReleaseStringUTFChars(env, a, ca);
	if (cb)
		(*env)->ReleaseStringUTFChars(env, b, cb);
	say(env, msg);
}

static void say_touch(JNIEnv *env, const char *name, jint time, jint index, jfloat x, jfloat y)
{
	char msg[128];
	snprintf(msg, sizeof msg, "%s(%d, %d, %.1f, %.1f)", name, (int) time, (int) index, x, y);
	say(env, msg);
}

#define F(name) JNIEXPORT void JNICALL Java_org_valmenex_cffi_##name

F(SetPathInfo)(JNIEnv *env, jclass c, jstring code, jstring data) { say_strings(env, "SetPathInfo", code, data); }
F(SetAppName)(JNIEnv *env, jclass c, jstring name) { say_strings(env, "SetAppName", name, NULL); }
F(PostEvent)(JNIEnv *env, jclass c, jstring event) { say_strings(env, "PostEvent", event, NULL); }
F(Start)(JNIEnv *env, jclass c) { say(env, "Start()"); }
F(Idle)(JNIEnv *env, jclass c) { say(env, "Idle()"); }
F(Pause)(JNIEnv *env, jclass c) { say(env, "Pause()"); }
F(Resume)(JNIEnv *env, jclass c) { say(env, "Resume()"); }

F(SetFrameSize)(JNIEnv *env, jclass c, jint width, jint height)
{
	char msg[64];
	snprintf(msg, sizeof msg, "SetFrameSize(%d, %d)", (int) width, (int) height);
	say(env, msg);
}

F(Update)(JNIEnv *env, jclass c, jint tick)
{
	char msg[64];
	snprintf(msg, sizeof msg, "Update(%d)", (int) tick);
	say(env, msg);
}

F(TouchDown)(JNIEnv *env, jclass c, jint t, jint i, jfloat x, jfloat y) { say_touch(env, "TouchDown", t, i, x, y); }
F(TouchUp)(JNIEnv *env, jclass c, jint t, jint i, jfloat x, jfloat y) { say_touch(env, "TouchUp", t, i, x, y); }
F(TouchMove)(JNIEnv *env, jclass c, jint t, jint i, jfloat x, jfloat y) { say_touch(env, "TouchMove", t, i, x, y); }
F(TouchCancel)(JNIEnv *env, jclass c, jint t, jint i, jfloat x, jfloat y) { say_touch(env, "TouchCancel", t, i, x, y); }

F(EventInput__Ljava_lang_String_2)(JNIEnv *env, jclass c, jstring value) { say_strings(env, "EventInput", value, NULL); }

F(EventInput__I)(JNIEnv *env, jclass c, jint value)
{
	char msg[64];
	snprintf(msg, sizeof msg, "EventInput(%d)", (int) value);
	say(env, msg);
}

F(EventInput__D)(JNIEnv *env, jclass c, jdouble value)
{
	char msg[64];
	snprintf(msg, sizeof msg, "EventInput(%g)", value);
	say(env, msg);
}

F(EventInput__Z)(JNIEnv *env, jclass c, jboolean value) { say(env, value ? "EventInput(true)" : "EventInput(false)"); }
