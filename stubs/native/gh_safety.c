/*
 * Stand-in for the plug-in host's libgh_safety, which can't be had here. It holds the body of
 * com.gh.plugin.SoManager.apply and only logs the level it got through android.util.Log (tag "SoManager").
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_gh_plugin_SoManager_apply(JNIEnv *env, jclass c, jobject context, jint level)
{
	char msg[64];
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	snprintf(msg, sizeof msg, "apply(%d)", (int) level);
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "SoManager"), (*env)->NewStringUTF(env, msg));
}
