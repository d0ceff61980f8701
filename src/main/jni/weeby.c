#include <jni.h>
#include <strophe.h>
JNIEXPORT jint JNICALL Java_by_talriren_sdk_WeebyChat_xmppInit(JNIEnv *env, jclass cls, jobject chat) { return 0; }
JNIEXPORT jint JNICALL Java_by_talriren_sdk_WeebyChat_xmppConnect(JNIEnv *env, jclass cls, jstring l, jstring p, jstring h) { return 0; }
JNIEXPORT jint JNICALL Java_by_talriren_sdk_WeebyChat_xmppOnline(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL Java_by_talriren_sdk_WeebyChat_xmppOffline(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL Java_by_talriren_sdk_WeebyChat_xmppSendMessage(JNIEnv *env, jclass cls, jstring u, jstring t, jbyteArray b, jstring d) { return 0; }
JNIEXPORT jboolean JNICALL Java_by_talriren_sdk_WeebyChat_xmppIsConnected(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL Java_by_talriren_sdk_WeebyChat_xmppStop(JNIEnv *env, jclass cls) { return 0; }
