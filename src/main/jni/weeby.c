/*
 * libweeby: the natives of by.talriren.sdk.WeebyChat, an XMPP client over libstrophe.
 * One thread runs the strophe event loop and calls WeebyChat back from there; a mutex guards
 * libstrophe, since the natives are called from Java threads too. Strophe handlers only run
 * while that mutex is held.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <strophe.h>

#define XMPP_PORT 5222
#define DATA_NS "urn:x-weeby:data"
#define DELAY_NS "urn:xmpp:delay"

static JavaVM *vm;
static jobject chat;
static jmethodID on_connect, on_disconnect, on_message, on_message_sent;
static jclass string_class;
static jmethodID string_new, string_get_bytes;
static jstring utf8;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t loop_thread;
static xmpp_ctx_t *ctx;
static xmpp_conn_t *conn;
static int connected;

static JNIEnv *get_env(void)
{
	JNIEnv *env;
	if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) == JNI_EDETACHED)
		(*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, NULL);
	return env;
}

static void check_exception(JNIEnv *env)
{
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

/* A Java string from UTF-8 text (JNI's own NewStringUTF takes modified UTF-8), or null. */
static jstring new_string(JNIEnv *env, const char *text)
{
	jbyteArray bytes;
	jstring s;
	if (text == NULL)
		return NULL;
	bytes = (*env)->NewByteArray(env, strlen(text));
	(*env)->SetByteArrayRegion(env, bytes, 0, strlen(text), (const jbyte *)text);
	s = (*env)->NewObject(env, string_class, string_new, bytes, utf8);
	(*env)->DeleteLocalRef(env, bytes);
	return s;
}

/* The bytes plus a terminating zero, to be freed; NULL for null. */
static char *bytes_text(JNIEnv *env, jbyteArray bytes)
{
	jsize len;
	char *text;
	if (bytes == NULL)
		return NULL;
	len = (*env)->GetArrayLength(env, bytes);
	text = malloc(len + 1);
	(*env)->GetByteArrayRegion(env, bytes, 0, len, (jbyte *)text);
	text[len] = 0;
	return text;
}

/* The string as UTF-8 text, to be freed; NULL for null. */
static char *string_text(JNIEnv *env, jstring s)
{
	jbyteArray bytes;
	char *text;
	if (s == NULL)
		return NULL;
	bytes = (*env)->CallObjectMethod(env, s, string_get_bytes, utf8);
	text = bytes_text(env, bytes);
	(*env)->DeleteLocalRef(env, bytes);
	return text;
}

static void call_void(jmethodID method)
{
	JNIEnv *env = get_env();
	(*env)->CallVoidMethod(env, chat, method);
	check_exception(env);
}

static void message_sent(JNIEnv *env, jstring id, int success)
{
	(*env)->CallVoidMethod(env, chat, on_message_sent, id, success ? JNI_TRUE : JNI_FALSE);
	check_exception(env);
}

/* A full JID: the id itself if it has a domain, else id@host. */
static char *full_jid(const char *id, const char *host)
{
	char *jid;
	if (strchr(id, '@'))
		return strdup(id);
	jid = malloc(strlen(id) + strlen(host) + 2);
	strcpy(jid, id);
	strcat(jid, "@");
	strcat(jid, host);
	return jid;
}

/*
 * An XEP-0082 stamp (2026-12-16T02:17:27Z, maybe with fractional seconds or an offset such as
 * +01:00) in the form "yyyy-MM-dd'T'HH:mm:ssZ" parses: 2026-12-16T02:17:27+0000. NULL if it has
 * no such form.
 */
static char *java_stamp(const char *stamp)
{
	char *out;
	const char *p;
	if (stamp == NULL || strlen(stamp) < 19)
		return NULL;
	out = malloc(25);
	memcpy(out, stamp, 19);
	p = stamp + 19;
	if (*p == '.')
		for (p++; *p >= '0' && *p <= '9'; p++)
			;
	if (*p == 'Z') {
		strcpy(out + 19, "+0000");
	} else if ((*p == '+' || *p == '-') && strlen(p) == 6 && p[3] == ':') {
		memcpy(out + 19, p, 3);
		memcpy(out + 22, p + 4, 2);
		out[24] = 0;
	} else {
		free(out);
		return NULL;
	}
	return out;
}

/* The sender as the app names users: the bare JID, only the node when it is of our own domain. */
static char *sender(xmpp_conn_t *c, const char *from)
{
	char *domain = xmpp_jid_domain(ctx, from);
	char *ours = xmpp_jid_domain(ctx, xmpp_conn_get_bound_jid(c));
	char *node = xmpp_jid_node(ctx, from);
	char *name;
	if (node != NULL && domain != NULL && ours != NULL && strcmp(domain, ours) == 0)
		name = strdup(node);
	else
		name = strdup(from);
	if (strchr(name, '/'))
		*strchr(name, '/') = 0;
	if (domain)
		xmpp_free(ctx, domain);
	if (ours)
		xmpp_free(ctx, ours);
	if (node)
		xmpp_free(ctx, node);
	return name;
}

static int message_handler(xmpp_conn_t *c, xmpp_stanza_t *stanza, void *userdata)
{
	JNIEnv *env = get_env();
	const char *type = xmpp_stanza_get_type(stanza);
	const char *id = xmpp_stanza_get_id(stanza);
	const char *from = xmpp_stanza_get_from(stanza);
	xmpp_stanza_t *body = xmpp_stanza_get_child_by_name(stanza, "body");
	xmpp_stanza_t *data = xmpp_stanza_get_child_by_name_and_ns(stanza, "data", DATA_NS);
	xmpp_stanza_t *delay = xmpp_stanza_get_child_by_name_and_ns(stanza, "delay", DELAY_NS);
	char *text, *data_text, *stamp, *name;
	jstring jfrom, jdata, jstamp, jid;
	jbyteArray jbody;

	if (type != NULL && strcmp(type, "error") == 0) {
		if (id != NULL) {
			jid = new_string(env, id);
			message_sent(env, jid, 0);
			(*env)->DeleteLocalRef(env, jid);
		}
		return 1;
	}
	if (body == NULL || from == NULL)
		return 1;

	text = xmpp_stanza_get_text(body);
	data_text = data ? xmpp_stanza_get_text(data) : NULL;
	stamp = java_stamp(delay ? xmpp_stanza_get_attribute(delay, "stamp") : NULL);
	name = sender(c, from);

	jbody = (*env)->NewByteArray(env, text ? strlen(text) : 0);
	if (text)
		(*env)->SetByteArrayRegion(env, jbody, 0, strlen(text), (const jbyte *)text);
	jfrom = new_string(env, name);
	jdata = new_string(env, data_text);
	jstamp = new_string(env, stamp);
	jid = new_string(env, id);
	(*env)->CallVoidMethod(env, chat, on_message, jfrom, jbody, jdata, jstamp, jid);
	check_exception(env);
	(*env)->DeleteLocalRef(env, jbody);
	(*env)->DeleteLocalRef(env, jfrom);
	(*env)->DeleteLocalRef(env, jdata);
	(*env)->DeleteLocalRef(env, jstamp);
	(*env)->DeleteLocalRef(env, jid);

	if (text)
		xmpp_free(ctx, text);
	if (data_text)
		xmpp_free(ctx, data_text);
	free(stamp);
	free(name);
	return 1;
}

static void conn_handler(xmpp_conn_t *c, xmpp_conn_event_t status, int error,
		xmpp_stream_error_t *stream_error, void *userdata)
{
	if (status == XMPP_CONN_CONNECT) {
		xmpp_handler_add(c, message_handler, NULL, "message", NULL, NULL);
		connected = 1;
		call_void(on_connect);
	} else if (status == XMPP_CONN_DISCONNECT || status == XMPP_CONN_FAIL) {
		connected = 0;
		call_void(on_disconnect);
	}
}

static void *loop(void *arg)
{
	for (;;) {
		pthread_mutex_lock(&lock);
		xmpp_run_once(ctx, 20);
		pthread_mutex_unlock(&lock);
		usleep(1000);
	}
	return NULL;
}

static void send_presence(const char *type)
{
	xmpp_stanza_t *presence;
	pthread_mutex_lock(&lock);
	if (connected) {
		presence = xmpp_presence_new(ctx);
		if (type)
			xmpp_stanza_set_type(presence, type);
		xmpp_send(conn, presence);
		xmpp_stanza_release(presence);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_by_talriren_sdk_WeebyChat_xmppInit(JNIEnv *env, jclass cls, jobject obj)
{
	jclass chat_class = (*env)->GetObjectClass(env, obj);
	pthread_mutex_lock(&lock);
	if (chat != NULL)
		(*env)->DeleteGlobalRef(env, chat);
	chat = (*env)->NewGlobalRef(env, obj);
	on_connect = (*env)->GetMethodID(env, chat_class, "onConnect", "()V");
	on_disconnect = (*env)->GetMethodID(env, chat_class, "onDisconnect", "()V");
	on_message = (*env)->GetMethodID(env, chat_class, "onMessage",
			"(Ljava/lang/String;[BLjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
	on_message_sent = (*env)->GetMethodID(env, chat_class, "onMessageSent", "(Ljava/lang/String;Z)V");
	if (ctx == NULL) {
		(*env)->GetJavaVM(env, &vm);
		string_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/String"));
		string_new = (*env)->GetMethodID(env, string_class, "<init>", "([BLjava/lang/String;)V");
		string_get_bytes = (*env)->GetMethodID(env, string_class, "getBytes", "(Ljava/lang/String;)[B");
		utf8 = (*env)->NewGlobalRef(env, (*env)->NewStringUTF(env, "UTF-8"));
		xmpp_initialize();
		ctx = xmpp_ctx_new(NULL, NULL);
		pthread_create(&loop_thread, NULL, loop, NULL);
	}
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_by_talriren_sdk_WeebyChat_xmppConnect(JNIEnv *env, jclass cls, jstring l, jstring p, jstring h)
{
	char *login = string_text(env, l), *password = string_text(env, p), *host = string_text(env, h);
	char *jid = full_jid(login, host);
	int result;

	pthread_mutex_lock(&lock);
	/* Dropping a live connection first tells of its end. */
	if (conn != NULL)
		xmpp_conn_release(conn);
	conn = xmpp_conn_new(ctx);
	xmpp_conn_set_flags(conn, XMPP_CONN_FLAG_DISABLE_TLS);
	xmpp_conn_set_jid(conn, jid);
	xmpp_conn_set_pass(conn, password);
	result = xmpp_connect_client(conn, host, XMPP_PORT, conn_handler, NULL);
	pthread_mutex_unlock(&lock);
	if (result != XMPP_EOK)
		call_void(on_disconnect);

	free(login);
	free(password);
	free(host);
	free(jid);
	return result;
}

JNIEXPORT jint JNICALL Java_by_talriren_sdk_WeebyChat_xmppOnline(JNIEnv *env, jclass cls)
{
	send_presence(NULL);
	return 0;
}

JNIEXPORT jint JNICALL Java_by_talriren_sdk_WeebyChat_xmppOffline(JNIEnv *env, jclass cls)
{
	send_presence("unavailable");
	return 0;
}

JNIEXPORT jint JNICALL Java_by_talriren_sdk_WeebyChat_xmppSendMessage(JNIEnv *env, jclass cls, jstring u, jstring t, jbyteArray b, jstring d)
{
	char *uuid = string_text(env, u), *to = string_text(env, t), *body = bytes_text(env, b);
	char *data = string_text(env, d), *domain, *jid;
	xmpp_stanza_t *msg, *child, *text;
	int sent = 0;

	pthread_mutex_lock(&lock);
	if (connected) {
		domain = xmpp_jid_domain(ctx, xmpp_conn_get_bound_jid(conn));
		jid = full_jid(to, domain);
		msg = xmpp_message_new(ctx, "chat", jid, uuid);
		xmpp_message_set_body(msg, body ? body : "");
		if (data) {
			child = xmpp_stanza_new(ctx);
			xmpp_stanza_set_name(child, "data");
			xmpp_stanza_set_ns(child, DATA_NS);
			text = xmpp_stanza_new(ctx);
			xmpp_stanza_set_text(text, data);
			xmpp_stanza_add_child(child, text);
			xmpp_stanza_release(text);
			xmpp_stanza_add_child(msg, child);
			xmpp_stanza_release(child);
		}
		xmpp_send(conn, msg);
		xmpp_stanza_release(msg);
		xmpp_free(ctx, domain);
		free(jid);
		sent = 1;
	}
	/* Told before the loop can hand on any answer to it. */
	message_sent(env, u, sent);
	pthread_mutex_unlock(&lock);

	free(uuid);
	free(to);
	free(body);
	free(data);
	return sent ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_by_talriren_sdk_WeebyChat_xmppStop(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	if (conn != NULL)
		xmpp_disconnect(conn);
	pthread_mutex_unlock(&lock);
	return 0;
}
