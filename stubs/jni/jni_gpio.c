/*
 * Stand-in for libjni_gpio, the board's JNI GPIO library behind com.bradario.hardware.gpio.gpio (not in
 * this repository). No hardware: each pin's direction and value are kept in memory, indexed by the
 * pin's kernel GPIO number (GpioPin.getPinVal()). All pins start as inputs at low level.
 * A value may be set on an input pin too: it stands for the level on that line (e.g. a door contact).
 * Returns: 0 on success, pin value 0/1, direction gpio.DIR_INPUT (0) / gpio.DIR_OUTPUT (1); -1 on error.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux stubs/jni/jni_gpio.c \
 *        -o target/native/libjni_gpio.so
 */
#include <jni.h>
#include <pthread.h>

#define GPIO_COUNT 256
#define DIR_INPUT 0
#define DIR_OUTPUT 1

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int inited = 0;
static int dirs[GPIO_COUNT];
static int vals[GPIO_COUNT];

/* Calls a no-argument int method (getPinVal, ordinal) on obj; -1 on failure. */
static int call_int(JNIEnv *env, jobject obj, const char *name)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jmethodID m = (*env)->GetMethodID(env, cls, name, "()I");
	jint r;

	(*env)->DeleteLocalRef(env, cls);
	if (m == NULL)
		return -1;
	r = (*env)->CallIntMethod(env, obj, m);
	if ((*env)->ExceptionCheck(env))
		return -1;
	return r;
}

static int pin_of(JNIEnv *env, jobject pin)
{
	int n = call_int(env, pin, "getPinVal");

	return (n >= 0 && n < GPIO_COUNT) ? n : -1;
}

JNIEXPORT jint JNICALL Java_com_bradario_hardware_gpio_gpio__1gpio_1module_1init(JNIEnv *env, jclass cls)
{
	int i;

	pthread_mutex_lock(&lock);
	if (!inited) {
		for (i = 0; i < GPIO_COUNT; i++) {
			dirs[i] = DIR_INPUT;
			vals[i] = 0;
		}
		inited = 1;
	}
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_bradario_hardware_gpio_gpio__1get_1val(JNIEnv *env, jclass cls, jobject pinVal)
{
	int n = pin_of(env, pinVal);
	int r;

	if (n < 0 || !inited)
		return -1;
	pthread_mutex_lock(&lock);
	r = vals[n];
	pthread_mutex_unlock(&lock);
	return r;
}

JNIEXPORT jint JNICALL Java_com_bradario_hardware_gpio_gpio__1get_1dir(JNIEnv *env, jclass cls, jobject pinVal)
{
	int n = pin_of(env, pinVal);
	int r;

	if (n < 0 || !inited)
		return -1;
	pthread_mutex_lock(&lock);
	r = dirs[n];
	pthread_mutex_unlock(&lock);
	return r;
}

/* GpioVal: GPIO_VALUE_LOW (ordinal 0), GPIO_VALUE_HIGH (ordinal 1). */
JNIEXPORT jint JNICALL Java_com_bradario_hardware_gpio_gpio__1set_1val(JNIEnv *env, jclass cls, jobject pinVal, jobject val)
{
	int n = pin_of(env, pinVal);
	int v = call_int(env, val, "ordinal");

	if (n < 0 || v < 0 || v > 1 || !inited)
		return -1;
	pthread_mutex_lock(&lock);
	vals[n] = v;
	pthread_mutex_unlock(&lock);
	return 0;
}

/* GpioDir: GPIO_DIR_OUTPUT (ordinal 0), GPIO_DIR_INPUT (ordinal 1). */
JNIEXPORT jint JNICALL Java_com_bradario_hardware_gpio_gpio__1set_1dir(JNIEnv *env, jclass cls, jobject pinVal, jobject dir)
{
	int n = pin_of(env, pinVal);
	int d = call_int(env, dir, "ordinal");

	if (n < 0 || d < 0 || d > 1 || !inited)
		return -1;
	pthread_mutex_lock(&lock);
	dirs[n] = d == 0 ? DIR_OUTPUT : DIR_INPUT;
	pthread_mutex_unlock(&lock);
	return 0;
}
