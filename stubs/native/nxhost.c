/*
 * STAND-IN for the game runtime (libnxhost.so), which can't be had. It is NOT the real host: it
 * renders nothing and runs no game code. It implements every native method of
 * dev.daltavik.android.Native in plain C so that the launcher's game screen can run on a machine
 * without the runtime (tests under Robolectric, a desktop JVM):
 *  - it keeps the state the calls set (surface, pause, render and frame settings, touch layout and
 *    pointers, devices, overlay slots, cheats, ...) and hands it back through the getters;
 *  - start() runs a "game" on the calling thread until lifecycle(PHASE_QUIT) stops it or a
 *    command asks it to exit; while it runs it reads "<xdata>/ctl.txt", where the Java side appends
 *    "env KEY=VALUE" lines for the running game, and a few stand-in commands that make it call the
 *    Java callbacks the real host calls: "rumble <player> <low> <high>" (Rumble.onRumble on the
 *    listener), "ctrl open|close" (CtrlScreen.changed), "ask <title>" (TextInput.ask) and
 *    "exit <rc>" (the game ends by itself; the exit is appended to <apphome>/last-exit.txt);
 *  - every argument, env line and setting it takes is written to the run log opened by openLog;
 *  - readiness() answers with facts read from this machine (/proc/cpuinfo, /proc/meminfo, uname).
 * Callbacks look their classes up from the thread that called start (under Robolectric the classes
 * belong to its sandbox class loader) and keep global references to them.
 * Built with gcc against the JDK's jni.h; libnxlaunch.so and libnxprofile_<title id>.so are the
 * tiny stand-in in nxlaunch.c (the project README names both).
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/utsname.h>
#include <time.h>
#include <unistd.h>

#define PHASE_RUN 0
#define PHASE_PAUSE 1
#define PHASE_QUIT 2
#define MAX_POINTERS 10
#define MAX_CONTROLS 64
#define MAX_DEVICES 16
#define MAX_ENV 256
#define MAX_SLOTS 8

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *logf_;

/* what the calls set */
static int have_surface, paused_, quit_, self_exit, running, exit_rc, audio_paused, audio_routes;
static int motion_rotation, motion_on;
static float motion_sens = 1;
static int render_pct = 100, render_mode, render_unit, gfx[4], gfx_x4, gfx_unit, drs_space, drs_tone;
static int fg_on, fg_target, fg_mode, fg_level, fg_high, fps_limit, decouple, hold60, fps_cap;
static int cheats, ctrl_open, ctrl_join, prepare_skipped, input_on;
static float picture_place[2], layout_[6];
static int control_count;
static float controls[MAX_CONTROLS * 6];
static struct { int down; float x, y; } pointers[MAX_POINTERS];
static struct { int handle, hint, player, vibrator; char vidpid[32]; } devices[MAX_DEVICES];
static int device_count, next_handle = 1;
static int slot_w[MAX_SLOTS], slot_h[MAX_SLOTS];
static char *env_lines[MAX_ENV];
static int env_count;
static char **selftest_env;
static int selftest_env_count;

/* callbacks */
static jobject rumble_listener;
static jclass ctrl_class, text_class;

static void note(const char *fmt, ...) {
    va_list ap;
    pthread_mutex_lock(&lock);
    FILE *f = logf_ ? logf_ : stderr;
    va_start(ap, fmt);
    vfprintf(f, fmt, ap);
    va_end(ap);
    fputc('\n', f);
    fflush(f);
    pthread_mutex_unlock(&lock);
}

static char *utf(JNIEnv *e, jstring s) {
    if (!s) return strdup("");
    const char *c = (*e)->GetStringUTFChars(e, s, NULL);
    char *r = strdup(c);
    (*e)->ReleaseStringUTFChars(e, s, c);
    return r;
}

static void sleep_ms(int ms) {
    struct timespec t = { ms / 1000, (ms % 1000) * 1000000L };
    nanosleep(&t, NULL);
}

/* keeps one KEY=VALUE line, replacing an earlier value of the same key */
static void env_put(const char *line) {
    const char *eq = strchr(line, '=');
    size_t k = eq ? (size_t)(eq - line) : strlen(line);
    pthread_mutex_lock(&lock);
    for (int i = 0; i < env_count; i++)
        if (!strncmp(env_lines[i], line, k) && env_lines[i][k] == '=') {
            free(env_lines[i]);
            env_lines[i] = strdup(line);
            pthread_mutex_unlock(&lock);
            return;
        }
    if (env_count < MAX_ENV) env_lines[env_count++] = strdup(line);
    pthread_mutex_unlock(&lock);
}

static const char *env_get(const char *key) {
    size_t k = strlen(key);
    for (int i = 0; i < env_count; i++)
        if (!strncmp(env_lines[i], key, k) && env_lines[i][k] == '=') return env_lines[i] + k + 1;
    return NULL;
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_dev_daltavik_android_Native_##name

FN(void, note)(JNIEnv *e, jclass c, jstring s) {
    char *t = utf(e, s);
    note("%s", t);
    free(t);
}

FN(jint, openLog)(JNIEnv *e, jclass c, jstring name) {
    char *path = utf(e, name);
    FILE *f = fopen(path, "a");
    free(path);
    if (!f) return 1;
    pthread_mutex_lock(&lock);
    if (logf_) fclose(logf_);
    logf_ = f;
    pthread_mutex_unlock(&lock);
    note("[nxhost] stand-in host: log opened");
    return 0;
}

FN(void, selftestEnv)(JNIEnv *e, jclass c, jobjectArray envp) {
    for (int i = 0; i < selftest_env_count; i++) free(selftest_env[i]);
    free(selftest_env);
    selftest_env_count = envp ? (*e)->GetArrayLength(e, envp) : 0;
    selftest_env = calloc(selftest_env_count + 1, sizeof(char *));
    for (int i = 0; i < selftest_env_count; i++) {
        selftest_env[i] = utf(e, (*e)->GetObjectArrayElement(e, envp, i));
        note("[nxhost] selftest env %s", selftest_env[i]);
    }
}

FN(jboolean, hasSelftest)(JNIEnv *e, jclass c) { return JNI_TRUE; }

FN(jint, selftest)(JNIEnv *e, jclass c, jobject surface, jint frames) {
    if (!surface) return 1;
    note("[nxhost] selftest: %d frames", frames);
    for (int i = 0; i < frames; i++) sleep_ms(16);
    note("[nxhost] selftest: done");
    return 0;
}

FN(void, setSurface)(JNIEnv *e, jclass c, jobject surface) {
    have_surface = surface != NULL;
    note("[nxhost] surface %s", have_surface ? "set" : "gone");
}

FN(jboolean, setRumbleListener)(JNIEnv *e, jclass c, jobject listener) {
    if (rumble_listener) (*e)->DeleteGlobalRef(e, rumble_listener);
    rumble_listener = listener ? (*e)->NewGlobalRef(e, listener) : NULL;
    return listener != NULL;
}

/* the Java callbacks, called from the game's own thread */
static void call_rumble(JNIEnv *e, int player, float low, float high) {
    if (!rumble_listener) return;
    jclass k = (*e)->GetObjectClass(e, rumble_listener);
    jmethodID m = (*e)->GetMethodID(e, k, "onRumble", "(IFF)V");
    if (m) (*e)->CallVoidMethod(e, rumble_listener, m, player, low, high);
    if ((*e)->ExceptionCheck(e)) (*e)->ExceptionClear(e);
}

static void call_ctrl(JNIEnv *e, int open) {
    ctrl_open = open;
    if (!ctrl_class) return;
    jmethodID m = (*e)->GetStaticMethodID(e, ctrl_class, "changed", "(Z)V");
    if (m) (*e)->CallStaticVoidMethod(e, ctrl_class, m, (jboolean)open);
    if ((*e)->ExceptionCheck(e)) (*e)->ExceptionClear(e);
}

static jbyteArray bytes(JNIEnv *e, const char *s) {
    jbyteArray a = (*e)->NewByteArray(e, (jsize)strlen(s));
    (*e)->SetByteArrayRegion(e, a, 0, (jsize)strlen(s), (const jbyte *)s);
    return a;
}

static void call_ask(JNIEnv *e, const char *title) {
    if (!text_class) return;
    jmethodID m = (*e)->GetStaticMethodID(e, text_class, "ask", "([B[B[B[BII)[B");
    if (!m) { (*e)->ExceptionClear(e); return; }
    jbyteArray r = (*e)->CallStaticObjectMethod(e, text_class, m, bytes(e, title), bytes(e, ""),
            bytes(e, ""), bytes(e, ""), 32, 0);
    if ((*e)->ExceptionCheck(e)) { (*e)->ExceptionClear(e); return; }
    if (!r) { note("[nxhost] text input: cancelled"); return; }
    jsize n = (*e)->GetArrayLength(e, r);
    char *t = calloc(n + 1, 1);
    (*e)->GetByteArrayRegion(e, r, 0, n, (jbyte *)t);
    note("[nxhost] text input: %s", t);
    free(t);
}

/* one line of <xdata>/ctl.txt */
static void command(JNIEnv *e, char *line) {
    int p;
    float lo, hi;
    if (!strncmp(line, "env ", 4)) {
        env_put(line + 4);
        note("[nxhost] env %s (while running)", line + 4);
    } else if (sscanf(line, "rumble %d %f %f", &p, &lo, &hi) == 3) {
        call_rumble(e, p, lo, hi);
    } else if (!strcmp(line, "ctrl open")) {
        call_ctrl(e, 1);
    } else if (!strcmp(line, "ctrl close")) {
        call_ctrl(e, 0);
    } else if (!strncmp(line, "ask ", 4)) {
        call_ask(e, line + 4);
    } else if (sscanf(line, "exit %d", &p) == 1) {
        exit_rc = p;
        self_exit = 1;
        quit_ = 1;
    }
}

static long read_ctl(JNIEnv *e, const char *path, long off) {
    FILE *f = fopen(path, "r");
    if (!f) return off;
    fseek(f, 0, SEEK_END);
    if (ftell(f) < off) off = 0;
    fseek(f, off, SEEK_SET);
    char line[1024];
    while (fgets(line, sizeof line, f)) {
        size_t n = strlen(line);
        if (n == 0 || line[n - 1] != '\n') break; /* a line still being written */
        off += (long)n;
        line[n - 1] = 0;
        command(e, line);
    }
    fclose(f);
    return off;
}

static void record_exit(const char *apphome, int rc) {
    char path[4096];
    snprintf(path, sizeof path, "%s/last-exit.txt", apphome);
    FILE *f = fopen(path, "a");
    if (!f) return;
    fprintf(f, "state=host_exit\nrc=%d\n", rc);
    fclose(f);
}

FN(jint, start)(JNIEnv *e, jclass c, jobjectArray argv, jobjectArray fds, jstring apphome, jstring xdata) {
    if (running) return -1;
    char *home = utf(e, apphome), *x = utf(e, xdata);
    /* the callbacks' classes, looked up while a Java thread of the app's loader is calling */
    jclass k = (*e)->FindClass(e, "dev/daltavik/android/CtrlScreen");
    if (k) ctrl_class = (*e)->NewGlobalRef(e, k); else (*e)->ExceptionClear(e);
    k = (*e)->FindClass(e, "dev/daltavik/android/TextInput");
    if (k) text_class = (*e)->NewGlobalRef(e, k); else (*e)->ExceptionClear(e);

    int n = argv ? (*e)->GetArrayLength(e, argv) : 0;
    for (int i = 0; i < n; i++) {
        char *a = utf(e, (*e)->GetObjectArrayElement(e, argv, i));
        if (!strcmp(a, "-e") && i + 1 < n) {
            free(a);
            a = utf(e, (*e)->GetObjectArrayElement(e, argv, ++i));
            env_put(a);
            note("[nxlaunch] env %s", a);
        } else {
            note("[nxlaunch] arg %s", a);
        }
        free(a);
    }
    int nf = fds ? (*e)->GetArrayLength(e, fds) : 0;
    for (int i = 0; i < nf; i++) {
        char *a = utf(e, (*e)->GetObjectArrayElement(e, fds, i));
        note("[nxlaunch] fd %s", a);
        free(a);
    }
    note("[nxlaunch] home %s, data %s", home, x);

    char ctl[4096];
    snprintf(ctl, sizeof ctl, "%s/ctl.txt", x);
    /* only what is appended from now on is meant for this run */
    long off = 0;
    FILE *f = fopen(ctl, "r");
    if (f) { fseek(f, 0, SEEK_END); off = ftell(f); fclose(f); }

    running = 1;
    quit_ = 0;
    self_exit = 0;
    exit_rc = 0;
    note("[nxhost] game running");
    while (!quit_) {
        sleep_ms(20);
        off = read_ctl(e, ctl, off);
    }
    running = 0;
    if (exit_rc == 0) note("[nxhost] graceful exit");
    else note("[nxhost] the game exited with %d", exit_rc);
    /* an end the game chose itself is recorded; a stop asked for by the app is the app's to record */
    if (self_exit) record_exit(home, exit_rc);
    free(home);
    free(x);
    return exit_rc;
}

FN(void, lifecycle)(JNIEnv *e, jclass c, jint phase) {
    note("[nxhost] lifecycle %d", phase);
    if (phase == PHASE_QUIT) quit_ = 1;
    else paused_ = phase == PHASE_PAUSE;
}

FN(jint, paused)(JNIEnv *e, jclass c) { return paused_; }
FN(void, audioInterrupt)(JNIEnv *e, jclass c, jboolean p) { audio_paused = p; note("[nxhost] audio %s", p ? "interrupted" : "back"); }
FN(void, audioRouteChanged)(JNIEnv *e, jclass c) { audio_routes++; note("[nxhost] audio route changed"); }
FN(void, motionRotation)(JNIEnv *e, jclass c, jint r) { motion_rotation = r; }
FN(void, motionSens)(JNIEnv *e, jclass c, jfloat s) { motion_sens = s; note("[nxhost] motion sensitivity %.2f", s); }
FN(jboolean, motionStart)(JNIEnv *e, jclass c) { motion_on = 1; return JNI_TRUE; }
FN(void, motionStop)(JNIEnv *e, jclass c) { motion_on = 0; }

FN(void, touch)(JNIEnv *e, jclass c, jint pointer, jint action, jfloat x, jfloat y) {
    if (pointer < 0 || pointer >= MAX_POINTERS) return;
    /* MotionEvent actions: DOWN 0, UP 1, MOVE 2, CANCEL 3, POINTER_DOWN 5, POINTER_UP 6 */
    pointers[pointer].down = !(action == 1 || action == 3 || action == 6);
    pointers[pointer].x = x;
    pointers[pointer].y = y;
    if (action != 2) note("[nxhost] touch pointer %d %s at %.2f %.2f", pointer, pointers[pointer].down ? "down" : "up", x, y);
}

FN(jboolean, key)(JNIEnv *e, jclass c, jint code, jint action, jboolean altGr) {
    if (running && action == 0) note("[nxhost] key %d", code);
    return running ? JNI_TRUE : JNI_FALSE;
}

FN(jboolean, renderSet)(JNIEnv *e, jclass c, jint pct, jint mode, jint unit) {
    render_pct = pct; render_mode = mode; render_unit = unit;
    note("[nxhost] render %d%% mode %d unit %d", pct, mode, unit);
    return JNI_TRUE;
}
FN(jboolean, graphicsStateSet)(JNIEnv *e, jclass c, jint a, jint b, jint d, jint f) {
    gfx[0] = a; gfx[1] = b; gfx[2] = d; gfx[3] = f;
    note("[nxhost] graphics %d %d %d %d", a, b, d, f);
    return JNI_TRUE;
}
FN(jboolean, graphicsModeSet)(JNIEnv *e, jclass c, jint x4, jint unit) {
    gfx_x4 = x4; gfx_unit = unit;
    note("[nxhost] graphics mode %d unit %d", x4, unit);
    return JNI_TRUE;
}
FN(void, drsSet)(JNIEnv *e, jclass c, jint space, jint tone) { drs_space = space; drs_tone = tone; }

static void add_file_fact(char *out, size_t cap, const char *path, const char *key, const char *fact) {
    FILE *f = fopen(path, "r");
    if (!f) return;
    char line[512];
    while (fgets(line, sizeof line, f)) {
        if (strncmp(line, key, strlen(key))) continue;
        char *v = strchr(line, ':');
        if (!v) continue;
        v++;
        while (*v == ' ' || *v == '\t') v++;
        v[strcspn(v, "\n")] = 0;
        snprintf(out + strlen(out), cap - strlen(out), "%s=%s\n", fact, v);
        break;
    }
    fclose(f);
}

FN(jstring, readiness)(JNIEnv *e, jclass c, jobjectArray args) {
    char out[4096] = "";
    struct utsname u;
    if (!uname(&u))
        snprintf(out, sizeof out, "host=stand-in\nos=%s %s\ncpu.arch=%s\n", u.sysname, u.release, u.machine);
    add_file_fact(out, sizeof out, "/proc/cpuinfo", "model name", "cpu.name");
    snprintf(out + strlen(out), sizeof out - strlen(out), "cpu.cores=%ld\n", sysconf(_SC_NPROCESSORS_ONLN));
    add_file_fact(out, sizeof out, "/proc/meminfo", "MemTotal", "mem.total");
    add_file_fact(out, sizeof out, "/proc/meminfo", "MemAvailable", "mem.available");
    int n = args ? (*e)->GetArrayLength(e, args) : 0;
    for (int i = 0; i < n; i++) {
        char *a = utf(e, (*e)->GetObjectArrayElement(e, args, i));
        if (!strncmp(a, "DM_VK_DRIVER=", 13))
            snprintf(out + strlen(out), sizeof out - strlen(out), "driver.dir=%s\n", a + 13);
        free(a);
    }
    /* this machine has no Vulkan device the stand-in could query */
    snprintf(out + strlen(out), sizeof out - strlen(out), "error=no Vulkan device (stand-in host)\n");
    return (*e)->NewStringUTF(e, out);
}

FN(jboolean, overlaySet)(JNIEnv *e, jclass c, jint slot, jobject map, jint w, jint h, jint stride) {
    if (slot < 0 || slot >= MAX_SLOTS || !running) return JNI_FALSE;
    if (!slot_w[slot] != !map) note("[nxhost] overlay slot %d %s", slot, map ? "shown" : "cleared");
    slot_w[slot] = map ? w : 0;
    slot_h[slot] = map ? h : 0;
    return JNI_TRUE;
}
FN(jint, overlayState)(JNIEnv *e, jclass c) { return running ? 1 : -1; }
FN(jint, pinThreads)(JNIEnv *e, jclass c) { return (jint)sysconf(_SC_NPROCESSORS_ONLN); }

FN(void, frameGenSet)(JNIEnv *e, jclass c, jboolean on, jint target, jint mode, jint level) {
    fg_on = on; fg_target = target; fg_mode = mode; fg_level = level;
    note("[nxhost] frame generation %s target %d mode %d level %d", on ? "on" : "off", target, mode, level);
}
FN(void, frameGenQuality)(JNIEnv *e, jclass c, jboolean high) { fg_high = high; }
FN(jstring, frameGenStatus)(JNIEnv *e, jclass c) {
    char s[128];
    if (fg_on) snprintf(s, sizeof s, "on, target %d, mode %d, level %d%s", fg_target, fg_mode, fg_level, fg_high ? ", high quality" : "");
    else snprintf(s, sizeof s, "off");
    return (*e)->NewStringUTF(e, s);
}

FN(void, fpsLimitSet)(JNIEnv *e, jclass c, jint v) { fps_limit = v; note("[nxhost] fps limit %d", v); }
FN(void, decoupleSet)(JNIEnv *e, jclass c, jboolean v) { decouple = v; note("[nxhost] decouple %d", v); }
FN(void, hold60Set)(JNIEnv *e, jclass c, jboolean v) { hold60 = v; note("[nxhost] hold60 %d", v); }
FN(void, fpsCapSet)(JNIEnv *e, jclass c, jint v) { fps_cap = v; note("[nxhost] fps cap %d", v); }
FN(jstring, fpsCapStatus)(JNIEnv *e, jclass c) {
    char s[64];
    if (fps_cap > 0) snprintf(s, sizeof s, "capped at %d", fps_cap);
    else snprintf(s, sizeof s, "no cap");
    return (*e)->NewStringUTF(e, s);
}

FN(jboolean, fps)(JNIEnv *e, jclass c, jfloatArray out) {
    if (!running || !out) return JNI_FALSE;
    float rate = paused_ ? 0 : 60;
    if (fps_cap > 0 && rate > fps_cap) rate = fps_cap;
    if (fps_limit > 0 && rate > fps_limit) rate = fps_limit;
    float v[6] = { rate, fg_on ? rate * 2 : 0, rate > 0 ? 1000 / rate : 0, fg_on ? 1 : 0, 0, rate > 0 ? 8 : 0 };
    jsize n = (*e)->GetArrayLength(e, out);
    (*e)->SetFloatArrayRegion(e, out, 0, n < 6 ? n : 6, v);
    return JNI_TRUE;
}

FN(jbyteArray, ctrlState)(JNIEnv *e, jclass c) {
    char s[512];
    if (!ctrl_open) snprintf(s, sizeof s, "closed");
    else {
        /* open<TAB>min<TAB>count<TAB>unused<TAB>held<TAB>ready, then one line per slot */
        snprintf(s, sizeof s, "open\t1\t%d\t0\t1\t%d\n", device_count > 0 ? device_count : 1, device_count > 0);
        for (int i = 0; i < device_count && i < 4; i++)
            snprintf(s + strlen(s), sizeof s - strlen(s), "%d\t%d\tpad %s\t-\t\n", i + 1, devices[i].handle, devices[i].vidpid);
        if (device_count == 0) snprintf(s + strlen(s), sizeof s - strlen(s), "1\t-1\t\t-\t\n");
    }
    return bytes(e, s);
}

FN(void, ctrlButton)(JNIEnv *e, jclass c, jint b) {
    note("[nxhost] controller applet button %d", b);
    if (b == 2) ctrl_join = 1;
    call_ctrl(e, 0);
}

FN(jint, cheatSet)(JNIEnv *e, jclass c, jstring cheat, jboolean fix) {
    char *t = utf(e, cheat);
    cheats++;
    note("[nxhost] cheat %s%s", t, fix ? " (fixed)" : "");
    free(t);
    return 0;
}

static int device_index(int handle) {
    for (int i = 0; i < device_count; i++) if (devices[i].handle == handle) return i;
    return -1;
}

FN(jboolean, axes)(JNIEnv *e, jclass c, jint handle, jintArray idx, jfloatArray values) {
    return device_index(handle) >= 0 ? JNI_TRUE : JNI_FALSE;
}
FN(jboolean, padMotion)(JNIEnv *e, jclass c, jint handle, jfloat gx, jfloat gy, jfloat gz, jfloat ax, jfloat ay, jfloat az) {
    return device_index(handle) >= 0 ? JNI_TRUE : JNI_FALSE;
}

FN(jstring, prepareStatus)(JNIEnv *e, jclass c) { return (*e)->NewStringUTF(e, ""); }
FN(jstring, skipStatus)(JNIEnv *e, jclass c) { return (*e)->NewStringUTF(e, prepare_skipped ? "skipped" : ""); }
FN(void, prepareSkip)(JNIEnv *e, jclass c) { prepare_skipped = 1; note("[nxhost] preparation skipped"); }

FN(void, picturePlace)(JNIEnv *e, jclass c, jfloat rescale, jfloat top) { picture_place[0] = rescale; picture_place[1] = top; }
FN(void, rumbleRoute)(JNIEnv *e, jclass c, jint handle, jboolean vibrator) {
    int i = device_index(handle);
    if (i >= 0) devices[i].vibrator = vibrator;
}
FN(void, touchLayout)(JNIEnv *e, jclass c, jfloat bottom, jfloat left, jfloat w, jfloat h, jfloat scale, jfloat opacity) {
    float v[6] = { bottom, left, w, h, scale, opacity };
    /* the picture's shape, from its insets and where it stands (picturePlace comes just before) */
    float pw = 1 - (picture_place[0] > 0 ? left / picture_place[0] : 0), ph = 1 - (picture_place[1] < 1 ? bottom / (1 - picture_place[1]) : 0);
    if (memcmp(layout_, v, sizeof v) && ph > 0 && h > 0) note("[nxhost] picture %.2f:1 in %.0fx%.0f", pw * w / (ph * h), w, h);
    memcpy(layout_, v, sizeof v);
}
FN(void, touchControlsEnable)(JNIEnv *e, jclass c, jboolean on) { input_on = on; }
FN(jint, touchControlsSet)(JNIEnv *e, jclass c, jfloatArray layout) {
    jsize n = layout ? (*e)->GetArrayLength(e, layout) : 0;
    if (n > MAX_CONTROLS * 6) n = MAX_CONTROLS * 6;
    control_count = n / 6;
    if (n) (*e)->GetFloatArrayRegion(e, layout, 0, control_count * 6, controls);
    return control_count;
}
/* a control reads pressed while an active pointer lies within its circle */
FN(void, touchControlsState)(JNIEnv *e, jclass c, jlongArray mask, jfloatArray axes) {
    if (!mask) return;
    jsize n = (*e)->GetArrayLength(e, mask);
    jlong *m = calloc(n ? n : 1, sizeof(jlong));
    float w = layout_[2] > 0 ? layout_[2] : 1, h = layout_[3] > 0 ? layout_[3] : 1;
    for (int i = 0; i < control_count && i < n; i++) {
        float *k = controls + i * 6;
        for (int p = 0; input_on && p < MAX_POINTERS; p++) {
            if (!pointers[p].down) continue;
            float dx = (pointers[p].x - k[3]) * w, dy = (pointers[p].y - k[4]) * h;
            if (dx * dx + dy * dy <= k[5] * h * k[5] * h) m[i] |= (jlong)k[1];
        }
    }
    (*e)->SetLongArrayRegion(e, mask, 0, n, m);
    free(m);
    if (axes) {
        jsize na = (*e)->GetArrayLength(e, axes);
        float z[4] = { 0, 0, 0, 0 };
        (*e)->SetFloatArrayRegion(e, axes, 0, na < 4 ? na : 4, z);
    }
}
FN(jboolean, hasInput)(JNIEnv *e, jclass c) { return JNI_TRUE; }

FN(jint, deviceAdded)(JNIEnv *e, jclass c, jint hint, jstring vidpid, jboolean promote) {
    if (device_count >= MAX_DEVICES) return -1;
    char *v = utf(e, vidpid);
    int i = device_count++;
    devices[i].handle = next_handle++;
    devices[i].hint = hint;
    devices[i].player = i;
    devices[i].vibrator = 0;
    snprintf(devices[i].vidpid, sizeof devices[i].vidpid, "%s", v);
    note("[nxhost] device %s added as player %d", v, i + 1);
    free(v);
    return devices[i].handle;
}
FN(jint, deviceFirst)(JNIEnv *e, jclass c, jint hint, jstring vidpid) {
    for (int i = 0; i < device_count; i++)
        if (devices[i].hint == hint) {
            for (int j = 0; j < device_count; j++) if (devices[j].player < devices[i].player) devices[j].player++;
            devices[i].player = 0;
            return devices[i].handle;
        }
    return -1;
}
FN(jint, devicePlayer)(JNIEnv *e, jclass c, jint hint) {
    for (int i = 0; i < device_count; i++) if (devices[i].hint == hint) return devices[i].player;
    return -1;
}
FN(void, deviceRemoved)(JNIEnv *e, jclass c, jint handle) {
    int i = device_index(handle);
    if (i < 0) return;
    int gone = devices[i].player;
    devices[i] = devices[--device_count];
    for (int j = 0; j < device_count; j++) if (devices[j].player > gone) devices[j].player--;
}

FN(jint, ndsrStatus)(JNIEnv *e, jclass c) {
    const char *v = env_get("DM_VK_NDSR");
    if (!running) return -1;
    return v && strcmp(v, "0") ? 1 : -1;
}
