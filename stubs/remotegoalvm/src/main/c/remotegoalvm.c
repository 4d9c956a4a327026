/* remotegoalvm - заглушка (stand-in) нативной GOAL VM изготовителя (remotegoalvm.dll) для zalratro.GoalVM на Linux.
 * Это не интерпретатор GOAL. Нативные методы GoalVM отвечают так:
 *  - соединение с базой берется, как его берет VM: по ключу через FactoryLocator zalratro.db.dbximpl.GeliosFactory
 *    (интерфейсы 007 com.zalratro.dbx): getFactory().getConnection(null, ключ, null).getConnect();
 *  - compile(ключ, GOAL-имя, библиотека): читает текст GOAL-ресурса (capresource_code = имя, resourcetype_id 4);
 *    нет ресурса - Exception, пустой текст - false, иначе текст запоминается в памяти процесса - true;
 *  - run и runNeverRemote(ключ, GOAL-имя, точка входа, признак выгрузки, аргументы): программа должна быть
 *    скомпилирована, иначе Exception; результат - байты переданных аргументов как есть (поток ObjCode);
 *  - RunResource(ключ, capresource_id) задания: ресурс должен быть и иметь текст, иначе Exception; ничего не выполняется;
 *  - вызовы без ключа соединения (REMOTEGOALVMVER 2: пользователь, пароль, псевдоним; RunResource с адресом) - Exception.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define S "Ljava/lang/String;"

/* скомпилированные программы: имя и текст */
struct program {
	char *name;
	jbyte *text;
	struct program *next;
};

static struct program *programs;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* Exception с сообщением format, где %s - строка name */
static void fail(JNIEnv *env, const char *format, jstring name) {
	char message[512];
	const char *s = name ? (*env)->GetStringUTFChars(env, name, NULL) : "";
	snprintf(message, sizeof message, format, s);
	if (name)
		(*env)->ReleaseStringUTFChars(env, name, s);
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), message);
}

static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig) {
	return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
}

/* соединение, зарегистрированное под ключом; NULL - с исключением Java */
static jobject connection(JNIEnv *env, jstring key) {
	jclass locator = (*env)->FindClass(env, "zalratro/db/dbximpl/GeliosFactory");
	jobject factory, holder;
	if (locator == NULL)
		return NULL;
	factory = (*env)->NewObject(env, locator, (*env)->GetMethodID(env, locator, "<init>", "()V"));
	factory = (*env)->CallObjectMethod(env, factory, method(env, factory, "getFactory", "()Lcom/zalratro/dbx/ConnectionFactory;"));
	if ((*env)->ExceptionCheck(env))
		return NULL;
	holder = (*env)->CallObjectMethod(env, factory, method(env, factory, "getConnection", "(" S S S ")Lcom/zalratro/dbx/ConnectHolder;"), NULL, key, NULL);
	if (holder == NULL) {
		if (!(*env)->ExceptionCheck(env))
			fail(env, "Соединение с ключом %s не зарегистрировано", key);
		return NULL;
	}
	return (*env)->CallObjectMethod(env, holder, method(env, holder, "getConnect", "()Ljava/sql/Connection;"));
}

/* capresource_text из первой строки запроса sql с параметром code (или id); *found - строка есть */
static jbyteArray resourceText(JNIEnv *env, jobject con, const char *sql, jstring code, jint id, int *found) {
	jobject st, rs;
	jbyteArray text = NULL;
	*found = 0;
	st = (*env)->CallObjectMethod(env, con, method(env, con, "prepareStatement", "(" S ")Ljava/sql/PreparedStatement;"), (*env)->NewStringUTF(env, sql));
	if ((*env)->ExceptionCheck(env))
		return NULL;
	if (code)
		(*env)->CallVoidMethod(env, st, method(env, st, "setString", "(I" S ")V"), 1, code);
	else
		(*env)->CallVoidMethod(env, st, method(env, st, "setInt", "(II)V"), 1, id);
	rs = (*env)->ExceptionCheck(env) ? NULL : (*env)->CallObjectMethod(env, st, method(env, st, "executeQuery", "()Ljava/sql/ResultSet;"));
	if (rs && (*env)->CallBooleanMethod(env, rs, method(env, rs, "next", "()Z")) && !(*env)->ExceptionCheck(env)) {
		*found = 1;
		text = (*env)->CallObjectMethod(env, rs, method(env, rs, "getBytes", "(I)[B"), 1);
	}
	if (!(*env)->ExceptionCheck(env))
		(*env)->CallVoidMethod(env, st, method(env, st, "close", "()V"));
	return text;
}

static struct program *find(const char *name) {
	struct program *p = programs;
	while (p && strcmp(p->name, name) != 0)
		p = p->next;
	return p;
}

static jboolean compile(JNIEnv *env, jclass cls, jstring key, jstring goal, jstring lib) {
	int found = 0;
	jobject con = connection(env, key);
	jbyteArray text = con ? resourceText(env, con, "SELECT capresource_text FROM capresource WHERE capresource_code=? AND resourcetype_id=4", goal, 0, &found) : NULL;
	jsize len;
	const char *name;
	struct program *p;
	if ((*env)->ExceptionCheck(env))
		return JNI_FALSE;
	if (!found) {
		fail(env, "GOAL-ресурс %s не найден", goal);
		return JNI_FALSE;
	}
	len = text ? (*env)->GetArrayLength(env, text) : 0;
	if (len == 0)
		return JNI_FALSE;
	name = (*env)->GetStringUTFChars(env, goal, NULL);
	pthread_mutex_lock(&lock);
	p = find(name);
	if (p == NULL) {
		p = calloc(1, sizeof *p);
		p->name = strdup(name);
		p->next = programs;
		programs = p;
	}
	free(p->text);
	p->text = malloc(len);
	(*env)->GetByteArrayRegion(env, text, 0, len, p->text);
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, goal, name);
	return JNI_TRUE;
}

static jbyteArray run(JNIEnv *env, jclass cls, jstring key, jstring goal, jstring entry, jstring exportData, jbyteArray args) {
	const char *name;
	struct program *p;
	if (connection(env, key) == NULL)
		return NULL;
	name = (*env)->GetStringUTFChars(env, goal, NULL);
	pthread_mutex_lock(&lock);
	p = find(name);
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, goal, name);
	if (p == NULL) {
		fail(env, "GOAL-программа %s не скомпилирована", goal);
		return NULL;
	}
	return args;
}

static void runResource(JNIEnv *env, jclass cls, jstring key, jstring resource) {
	int found = 0;
	const char *id = (*env)->GetStringUTFChars(env, resource, NULL);
	jint n = atoi(id);
	jobject con = connection(env, key);
	jbyteArray text;
	(*env)->ReleaseStringUTFChars(env, resource, id);
	text = con ? resourceText(env, con, "SELECT capresource_text FROM capresource WHERE capresource_id=?", NULL, n, &found) : NULL;
	if (!(*env)->ExceptionCheck(env) && (text == NULL || (*env)->GetArrayLength(env, text) == 0))
		fail(env, "GOAL-ресурс %s не найден или пуст", resource);
}

static void runResourceAt(JNIEnv *env, jclass cls, jstring url, jstring file, jstring ip, jstring port) {
	fail(env, "Заглушка remotegoalvm: RunResource по адресу %s не выполняется", url);
}

static jboolean compileAt(JNIEnv *env, jclass cls, jstring user, jstring password, jstring alias, jstring goal, jstring lib) {
	fail(env, "Заглушка remotegoalvm: вызов без ключа соединения (REMOTEGOALVMVER 2, псевдоним %s) не выполняется", alias);
	return JNI_FALSE;
}

static jbyteArray runAt(JNIEnv *env, jclass cls, jstring user, jstring password, jstring alias, jstring goal, jstring entry, jstring exportData, jbyteArray args) {
	fail(env, "Заглушка remotegoalvm: вызов без ключа соединения (REMOTEGOALVMVER 2, псевдоним %s) не выполняется", alias);
	return NULL;
}

static JNINativeMethod methods[] = {
	{"RunResource", "(" S S ")V", (void *) runResource},
	{"compile", "(" S S S ")Z", (void *) compile},
	{"run", "(" S S S S "[B)[B", (void *) run},
	{"runNeverRemote", "(" S S S S "[B)[B", (void *) run},
	{"RunResource", "(" S S S S ")V", (void *) runResourceAt},
	{"compile", "(" S S S S S ")Z", (void *) compileAt},
	{"run", "(" S S S S S S "[B)[B", (void *) runAt},
	{"runNeverRemote", "(" S S S S S S "[B)[B", (void *) runAt},
};

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	JNIEnv *env;
	jclass cls;
	if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) != JNI_OK)
		return JNI_ERR;
	cls = (*env)->FindClass(env, "zalratro/GoalVM");
	if (cls == NULL || (*env)->RegisterNatives(env, cls, methods, sizeof methods / sizeof methods[0]) != 0)
		return JNI_ERR;
	return JNI_VERSION_1_8;
}
