/*
 * Stand-in for the native game library "game" (libgame.so, the Cocos2d-x game), which is not
 * rebuilt here; built with gcc into 001_com/target/native. It answers JniHelp's natives:
 * nativeInitPackage posts the build-package messages (for an incremental update, the
 * incremental-update messages) and then kResourcePackageDone to MainActivity through
 * JniHelp.postNotifyMessage; nativeExitGame, the exit panel, posts GameActivity.kGameExit through
 * JniHelp.postGameMessage. Every call and the value it brings are kept in stubs.GameLibrary.calls.
 */
#include <jni.h>
#include <stdio.h>

static void record(JNIEnv *env, const char *line)
{
	jclass c = (*env)->FindClass(env, "stubs/GameLibrary");
	jmethodID m = (*env)->GetStaticMethodID(env, c, "record", "(Ljava/lang/String;)V");
	(*env)->CallStaticVoidMethod(env, c, m, (*env)->NewStringUTF(env, line));
}

static void recordString(JNIEnv *env, const char *call, jstring value)
{
	char line[1024];
	const char *s = value == NULL ? NULL : (*env)->GetStringUTFChars(env, value, NULL);
	snprintf(line, sizeof line, "%s %s", call, s == NULL ? "null" : s);
	if (s != NULL)
		(*env)->ReleaseStringUTFChars(env, value, s);
	record(env, line);
}

static void notify(JNIEnv *env, jclass jniHelp, int what, int arg1, int arg2)
{
	if ((*env)->ExceptionCheck(env))
		return;
	jmethodID m = (*env)->GetStaticMethodID(env, jniHelp, "postNotifyMessage", "(III)V");
	(*env)->CallStaticVoidMethod(env, jniHelp, m, what, arg1, arg2);
}

JNIEXPORT void JNICALL Java_com_dalralor_mhsj_JniHelp_nativeInitPackage(JNIEnv *env, jclass jniHelp, jboolean incremental)
{
	const int steps = 4;
	int i;
	record(env, incremental ? "nativeInitPackage true" : "nativeInitPackage false");
	if (incremental) {
		notify(env, jniHelp, 1010, 0, 0);
		for (i = 1; i <= steps; i++) {
			notify(env, jniHelp, 1012, 8192, 0);
			notify(env, jniHelp, 1011, i, steps);
		}
		notify(env, jniHelp, 1013, 0, 0);
	} else {
		notify(env, jniHelp, 1000, 0, 0);
		for (i = 1; i <= steps; i++)
			notify(env, jniHelp, 1001, i, steps);
		notify(env, jniHelp, 1002, 0, 0);
	}
	notify(env, jniHelp, 1030, 0, 0);
}

JNIEXPORT void JNICALL Java_com_dalralor_mhsj_JniHelp_nativeSetExternalResourcePath(JNIEnv *env, jclass jniHelp, jstring path)
{
	recordString(env, "nativeSetExternalResourcePath", path);
}

JNIEXPORT void JNICALL Java_com_dalralor_mhsj_JniHelp_nativeSetServerListURL(JNIEnv *env, jclass jniHelp, jstring url)
{
	recordString(env, "nativeSetServerListURL", url);
}

JNIEXPORT void JNICALL Java_com_dalralor_mhsj_JniHelp_nativeSendSMS(JNIEnv *env, jclass jniHelp, jint count)
{
	char line[64];
	snprintf(line, sizeof line, "nativeSendSMS %d", (int) count);
	record(env, line);
}

JNIEXPORT void JNICALL Java_com_dalralor_mhsj_JniHelp_nativeExitGame(JNIEnv *env, jclass jniHelp)
{
	record(env, "nativeExitGame");
	jmethodID m = (*env)->GetStaticMethodID(env, jniHelp, "postGameMessage", "(IILjava/lang/String;)V");
	(*env)->CallStaticVoidMethod(env, jniHelp, m, 30004, 0, NULL);
}
