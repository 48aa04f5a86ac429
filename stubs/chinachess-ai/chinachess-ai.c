/*
 * Stand-in for the native Chinese-chess AI library "chinachess-ai", whose engine is not part of
 * this project. It holds the JNI members that cn.jj.chinachess.JniInterface (polling) and
 * cn.jj.chinachess.JniUtil (callback) declare, and hands the engine work on to Debian's
 * fairy-stockfish, a UCCI engine, run as a child process over two pipes. Each bridge has its
 * own engine process.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <fcntl.h>
#include <pthread.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

#define ENGINE_PATH "/usr/games/fairy-stockfish"
#define VERSION "chinachess-ai stand-in 1.0, engine fairy-stockfish (UCCI)"

extern char **environ;

struct line {
	char *text;
	struct line *next;
};

struct engine {
	pid_t pid;              /* 0 while no engine runs */
	int to_engine;          /* the engine's standard input */
	int from_engine;        /* the engine's standard output */
	pthread_t reader;
	pthread_mutex_t lock;
	struct line *head, *tail; /* lines not yet read back (polling) */
	JavaVM *vm;             /* set for the callback bridge */
	jclass host_class;      /* global reference to the class handed to startAI */
	jmethodID notify;
};

static struct engine polled = { .lock = PTHREAD_MUTEX_INITIALIZER };
static struct engine called = { .lock = PTHREAD_MUTEX_INITIALIZER };

/* Hands each engine output line back: to JniUtil.notifyHost, or into the queue. */
static void *read_engine(void *arg)
{
	struct engine *e = arg;
	FILE *in = fdopen(e->from_engine, "r");
	JNIEnv *env = NULL;
	char *buf = NULL;
	size_t size = 0;
	ssize_t len;

	if (e->vm != NULL)
		(*e->vm)->AttachCurrentThreadAsDaemon(e->vm, (void **) &env, NULL);
	while ((len = getline(&buf, &size, in)) > 0) {
		while (len > 0 && (buf[len - 1] == '\n' || buf[len - 1] == '\r'))
			buf[--len] = '\0';
		if (env != NULL) {
			jstring text = (*env)->NewStringUTF(env, buf);
			(*env)->CallStaticVoidMethod(env, e->host_class, e->notify, text);
			if ((*env)->ExceptionCheck(env))
				(*env)->ExceptionClear(env);
			(*env)->DeleteLocalRef(env, text);
		} else {
			struct line *l = malloc(sizeof *l);
			l->text = strdup(buf);
			l->next = NULL;
			pthread_mutex_lock(&e->lock);
			if (e->tail != NULL)
				e->tail->next = l;
			else
				e->head = l;
			e->tail = l;
			pthread_mutex_unlock(&e->lock);
		}
	}
	free(buf);
	fclose(in);
	if (env != NULL)
		(*e->vm)->DetachCurrentThread(e->vm);
	return NULL;
}

static void engine_start(struct engine *e)
{
	int in[2], out[2];
	posix_spawn_file_actions_t actions;
	char *argv[] = { ENGINE_PATH, NULL };

	if (e->pid > 0)
		return;
	if (pipe2(in, O_CLOEXEC) != 0)
		return;
	if (pipe2(out, O_CLOEXEC) != 0) {
		close(in[0]);
		close(in[1]);
		return;
	}
	posix_spawn_file_actions_init(&actions);
	posix_spawn_file_actions_adddup2(&actions, in[0], 0);
	posix_spawn_file_actions_adddup2(&actions, out[1], 1);
	if (posix_spawn(&e->pid, ENGINE_PATH, &actions, NULL, argv, environ) != 0)
		e->pid = 0;
	posix_spawn_file_actions_destroy(&actions);
	close(in[0]);
	close(out[1]);
	if (e->pid == 0) {
		close(in[1]);
		close(out[0]);
		return;
	}
	e->to_engine = in[1];
	e->from_engine = out[0];
	pthread_create(&e->reader, NULL, read_engine, e);
}

static void engine_send(struct engine *e, const char *command)
{
	if (e->pid <= 0)
		return;
	size_t len = strlen(command);
	char *buf = malloc(len + 2);
	memcpy(buf, command, len);
	buf[len] = '\n';
	if (write(e->to_engine, buf, len + 1) < 0)
		perror("chinachess-ai: write to engine");
	free(buf);
}

static void engine_send_java(JNIEnv *env, struct engine *e, const char *prefix, jstring text)
{
	const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
	char *command = malloc(strlen(prefix) + strlen(chars) + 1);
	strcpy(command, prefix);
	strcat(command, chars);
	engine_send(e, command);
	free(command);
	(*env)->ReleaseStringUTFChars(env, text, chars);
}

/* Sends quit, waits for the engine and its reader, and drops unread lines. */
static void engine_exit(JNIEnv *env, struct engine *e)
{
	if (e->pid <= 0)
		return;
	engine_send(e, "quit");
	close(e->to_engine);
	waitpid(e->pid, NULL, 0);
	pthread_join(e->reader, NULL);
	e->pid = 0;
	while (e->head != NULL) {
		struct line *l = e->head;
		e->head = l->next;
		free(l->text);
		free(l);
	}
	e->tail = NULL;
	if (e->host_class != NULL) {
		(*env)->DeleteGlobalRef(env, e->host_class);
		e->host_class = NULL;
	}
}

/* cn.jj.chinachess.JniInterface: the engine's lines are read back with readFeedback. */

JNIEXPORT jstring JNICALL Java_cn_jj_chinachess_JniInterface_getAIVersion(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, VERSION);
}

JNIEXPORT void JNICALL Java_cn_jj_chinachess_JniInterface_startAI(JNIEnv *env, jclass cls)
{
	engine_start(&polled);
}

JNIEXPORT void JNICALL Java_cn_jj_chinachess_JniInterface_sendOrder(JNIEnv *env, jclass cls, jstring order)
{
	engine_send_java(env, &polled, "", order);
}

JNIEXPORT jstring JNICALL Java_cn_jj_chinachess_JniInterface_readFeedback(JNIEnv *env, jclass cls)
{
	struct line *l;
	jstring text;

	pthread_mutex_lock(&polled.lock);
	l = polled.head;
	if (l != NULL) {
		polled.head = l->next;
		if (polled.head == NULL)
			polled.tail = NULL;
	}
	pthread_mutex_unlock(&polled.lock);
	if (l == NULL)
		return (*env)->NewStringUTF(env, "");
	text = (*env)->NewStringUTF(env, l->text);
	free(l->text);
	free(l);
	return text;
}

JNIEXPORT void JNICALL Java_cn_jj_chinachess_JniInterface_setOpenBook(JNIEnv *env, jclass cls, jstring path)
{
	engine_send_java(env, &polled, "setoption bookfiles ", path);
}

JNIEXPORT void JNICALL Java_cn_jj_chinachess_JniInterface_exitAI(JNIEnv *env, jclass cls)
{
	engine_exit(env, &polled);
}

/* cn.jj.chinachess.JniUtil: each engine line goes to JniUtil.notifyHost. */

JNIEXPORT jstring JNICALL Java_cn_jj_chinachess_JniUtil_stringFromJNI(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, VERSION);
}

JNIEXPORT void JNICALL Java_cn_jj_chinachess_JniUtil_startAI(JNIEnv *env, jclass cls)
{
	if (called.pid > 0)
		return;
	/* A native thread's FindClass may see another class loader, so keep this class. */
	(*env)->GetJavaVM(env, &called.vm);
	called.host_class = (*env)->NewGlobalRef(env, cls);
	called.notify = (*env)->GetStaticMethodID(env, cls, "notifyHost", "(Ljava/lang/String;)V");
	engine_start(&called);
}

JNIEXPORT void JNICALL Java_cn_jj_chinachess_JniUtil_sendUCCI(JNIEnv *env, jclass cls, jstring command)
{
	engine_send_java(env, &called, "", command);
}

JNIEXPORT void JNICALL Java_cn_jj_chinachess_JniUtil_setBookPath(JNIEnv *env, jclass cls, jstring path)
{
	engine_send_java(env, &called, "setoption bookfiles ", path);
}

JNIEXPORT void JNICALL Java_cn_jj_chinachess_JniUtil_exitAI(JNIEnv *env, jclass cls)
{
	engine_exit(env, &called);
}
