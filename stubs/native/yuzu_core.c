/*
 * STAND-IN for the emulator core behind the front end's JNI bridge (libyuzu-android.so), which
 * can't be had. It is NOT the core: it emulates nothing and draws nothing. It implements the native
 * methods of org.galsatia.yuzu_emu.NativeLibrary, utils.NativeConfig, utils.NativePostProcessing,
 * features.input.NativeInput and network.NetPlayManager in plain C, keeping the state the calls
 * set and handing it back:
 *  - config: a global key/value config with a saved copy (reloadGlobalConfig goes back to it) and,
 *    while initializePerGameConfig has loaded one, a game's own values over it (kept per program id
 *    by savePerGameConfig);
 *  - post-processing: the chain of passes (file, technique, uniform values), its switch, the preset
 *    and the copy that store() keeps;
 *  - input: stick bindings, controller types, connected players and named profiles;
 *  - netplay: rooms hosted with netPlayCreateRoom are the public rooms; a join checks the password,
 *    the room's size and the nickname, and netPlayRoomInfo then describes the room joined;
 *  - run(path) "runs" a game on the calling thread until stopEmulation; users are a list of ids.
 * Built with gcc against the JDK's jni.h by build.sh (the project README names it).
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

/* ---- a small string map ---- */
typedef struct { char **keys, **vals; int n, cap; } Map;

static char *dup(const char *s) { return s ? strdup(s) : NULL; }

static int map_find(const Map *m, const char *k) {
    for (int i = 0; i < m->n; i++) if (!strcmp(m->keys[i], k)) return i;
    return -1;
}
static const char *map_get(const Map *m, const char *k) { int i = map_find(m, k); return i < 0 ? NULL : m->vals[i]; }
static void map_put(Map *m, const char *k, const char *v) {
    int i = map_find(m, k);
    if (i >= 0) { free(m->vals[i]); m->vals[i] = dup(v); return; }
    if (m->n == m->cap) {
        m->cap = m->cap ? m->cap * 2 : 16;
        m->keys = realloc(m->keys, m->cap * sizeof(char *));
        m->vals = realloc(m->vals, m->cap * sizeof(char *));
    }
    m->keys[m->n] = dup(k); m->vals[m->n] = dup(v); m->n++;
}
static void map_del(Map *m, const char *k) {
    int i = map_find(m, k);
    if (i < 0) return;
    free(m->keys[i]); free(m->vals[i]);
    m->keys[i] = m->keys[m->n - 1]; m->vals[i] = m->vals[m->n - 1]; m->n--;
}
static void map_clear(Map *m) {
    for (int i = 0; i < m->n; i++) { free(m->keys[i]); free(m->vals[i]); }
    m->n = 0;
}
static void map_copy(Map *to, const Map *from) {
    map_clear(to);
    for (int i = 0; i < from->n; i++) map_put(to, from->keys[i], from->vals[i]);
}

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
#define LOCKED(body) do { pthread_mutex_lock(&lock); body; pthread_mutex_unlock(&lock); } while (0)

static char *str(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}
static jobjectArray strings(JNIEnv *env, char **items, int n) {
    jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < n; i++) (*env)->SetObjectArrayElement(env, a, i, (*env)->NewStringUTF(env, items[i]));
    return a;
}

/* ---- config ---- */
static Map global, global_saved, game, games_saved; /* games_saved: "<program id>\x1f<key>" -> value */
static char *game_id;                               /* non-NULL while a game's own config is loaded */

#define CFG(name) Java_org_galsatia_yuzu_1emu_utils_NativeConfig_##name

JNIEXPORT jstring JNICALL CFG(getString)(JNIEnv *env, jobject o, jstring key, jboolean needsGlobal) {
    char *k = str(env, key); const char *v; char *copy;
    LOCKED(v = (game_id && !needsGlobal && map_get(&game, k)) ? map_get(&game, k) : map_get(&global, k); copy = dup(v));
    free(k);
    jstring r = copy ? (*env)->NewStringUTF(env, copy) : NULL;
    free(copy);
    return r;
}
JNIEXPORT void JNICALL CFG(setString)(JNIEnv *env, jobject o, jstring key, jstring value) {
    char *k = str(env, key), *v = str(env, value);
    LOCKED(map_put(game_id ? &game : &global, k, v));
    free(k); free(v);
}
JNIEXPORT void JNICALL CFG(setGlobalString)(JNIEnv *env, jobject o, jstring key, jstring value) {
    char *k = str(env, key), *v = str(env, value);
    LOCKED(map_put(&global, k, v));
    free(k); free(v);
}
JNIEXPORT void JNICALL CFG(setGlobal)(JNIEnv *env, jobject o, jstring key, jboolean isGlobal) {
    char *k = str(env, key);
    LOCKED(if (game_id) { if (isGlobal) map_del(&game, k); else if (!map_get(&game, k)) map_put(&game, k, map_get(&global, k) ? map_get(&global, k) : ""); });
    free(k);
}
JNIEXPORT jboolean JNICALL CFG(isPerGameConfigLoaded)(JNIEnv *env, jobject o) { return game_id != NULL; }
JNIEXPORT void JNICALL CFG(initializePerGameConfig)(JNIEnv *env, jobject o, jstring programId, jstring fileName) {
    char *id = str(env, programId);
    pthread_mutex_lock(&lock);
    free(game_id); game_id = id; map_clear(&game);
    size_t n = strlen(id);
    for (int i = 0; i < games_saved.n; i++)
        if (!strncmp(games_saved.keys[i], id, n) && games_saved.keys[i][n] == 0x1f)
            map_put(&game, games_saved.keys[i] + n + 1, games_saved.vals[i]);
    pthread_mutex_unlock(&lock);
}
JNIEXPORT void JNICALL CFG(unloadPerGameConfig)(JNIEnv *env, jobject o) {
    LOCKED(free(game_id); game_id = NULL; map_clear(&game));
}
JNIEXPORT void JNICALL CFG(reloadGlobalConfig)(JNIEnv *env, jobject o) { LOCKED(map_copy(&global, &global_saved)); }
JNIEXPORT void JNICALL CFG(saveGlobalConfig)(JNIEnv *env, jobject o) { LOCKED(map_copy(&global_saved, &global)); }
JNIEXPORT void JNICALL CFG(savePerGameConfig)(JNIEnv *env, jobject o) {
    pthread_mutex_lock(&lock);
    if (game_id) {
        size_t n = strlen(game_id);
        for (int i = games_saved.n - 1; i >= 0; i--)
            if (!strncmp(games_saved.keys[i], game_id, n) && games_saved.keys[i][n] == 0x1f) map_del(&games_saved, games_saved.keys[i]);
        for (int i = 0; i < game.n; i++) {
            char *k = malloc(n + strlen(game.keys[i]) + 2);
            strcpy(k, game_id); k[n] = 0x1f; strcpy(k + n + 1, game.keys[i]);
            map_put(&games_saved, k, game.vals[i]);
            free(k);
        }
    }
    pthread_mutex_unlock(&lock);
}

/* ---- post-processing ---- */
#define MAX_PASSES 32
typedef struct { char *file, *technique; Map values; } Pass;
static Pass chain[MAX_PASSES];
static int passes, chain_enabled = 1;
static char *stored_chain;  /* "file|technique;..." as store() kept it */

#define PP(name) Java_org_galsatia_yuzu_1emu_utils_NativePostProcessing_##name

JNIEXPORT void JNICALL PP(append)(JNIEnv *env, jobject o, jstring file, jstring technique) {
    char *f = str(env, file), *t = str(env, technique);
    LOCKED(if (passes < MAX_PASSES) { chain[passes].file = f; chain[passes].technique = t; chain[passes].values.n = 0; passes++; f = t = NULL; });
    free(f); free(t);
}
JNIEXPORT void JNICALL PP(remove)(JNIEnv *env, jobject o, jint index) {
    pthread_mutex_lock(&lock);
    if (index >= 0 && index < passes) {
        free(chain[index].file); free(chain[index].technique); map_clear(&chain[index].values);
        free(chain[index].values.keys); free(chain[index].values.vals);
        memmove(&chain[index], &chain[index + 1], (passes - index - 1) * sizeof(Pass));
        passes--;
        memset(&chain[passes], 0, sizeof(Pass));
    }
    pthread_mutex_unlock(&lock);
}
JNIEXPORT void JNICALL PP(clearChain)(JNIEnv *env, jobject o) {
    LOCKED(for (int i = 0; i < passes; i++) { free(chain[i].file); free(chain[i].technique); map_clear(&chain[i].values); } passes = 0);
}
static char *preset;
JNIEXPORT void JNICALL PP(clearPreset)(JNIEnv *env, jobject o) { LOCKED(free(preset); preset = NULL); }
JNIEXPORT void JNICALL PP(setEnabled)(JNIEnv *env, jobject o, jboolean enabled) { chain_enabled = enabled; }
JNIEXPORT void JNICALL PP(setValue)(JNIEnv *env, jobject o, jint index, jstring name, jint component, jint value) {
    char *n = str(env, name), key[300], val[16];
    snprintf(key, sizeof key, "%s#%d", n, component);
    snprintf(val, sizeof val, "%d", value);
    LOCKED(if (index >= 0 && index < passes) map_put(&chain[index].values, key, val));
    free(n);
}
JNIEXPORT void JNICALL PP(resetValues)(JNIEnv *env, jobject o, jint index) {
    LOCKED(if (index >= 0 && index < passes) map_clear(&chain[index].values));
}
JNIEXPORT void JNICALL PP(store)(JNIEnv *env, jobject o) {
    pthread_mutex_lock(&lock);
    size_t len = 1;
    for (int i = 0; i < passes; i++) len += strlen(chain[i].file) + strlen(chain[i].technique) + 2;
    free(stored_chain);
    stored_chain = calloc(1, len);
    for (int i = 0; i < passes; i++) {
        strcat(stored_chain, chain[i].file); strcat(stored_chain, "|");
        strcat(stored_chain, chain[i].technique); strcat(stored_chain, ";");
    }
    map_put(&global, "post_processing_chain", stored_chain);
    map_put(&global, "post_processing_enabled", chain_enabled ? "1" : "0");
    pthread_mutex_unlock(&lock);
}

/* ---- the running game and users ---- */
static pthread_cond_t stopped = PTHREAD_COND_INITIALIZER;
static int running, stop_requested;
static char *users[16] = { "00000000000000000000000000000001" };
static int user_count = 1, current_user = 0;

#define LIB(name) Java_org_galsatia_yuzu_1emu_NativeLibrary_##name

JNIEXPORT void JNICALL LIB(run)(JNIEnv *env, jobject o, jstring path) {
    pthread_mutex_lock(&lock);
    char *p = str(env, path);
    map_put(&global, "last_game", p);
    free(p);
    running = 1; stop_requested = 0;
    while (!stop_requested) pthread_cond_wait(&stopped, &lock);
    running = 0;
    pthread_mutex_unlock(&lock);
}
JNIEXPORT void JNICALL LIB(stopEmulation)(JNIEnv *env, jobject o) {
    LOCKED(stop_requested = 1; pthread_cond_broadcast(&stopped));
}
JNIEXPORT jboolean JNICALL LIB(isRunning)(JNIEnv *env, jobject o) { return running; }
JNIEXPORT jstring JNICALL LIB(getCurrentUser)(JNIEnv *env, jobject o) {
    return user_count ? (*env)->NewStringUTF(env, users[current_user]) : NULL;
}
JNIEXPORT jobjectArray JNICALL LIB(getAllUsers)(JNIEnv *env, jobject o) { return strings(env, users, user_count); }
JNIEXPORT void JNICALL LIB(setCurrentUser)(JNIEnv *env, jobject o, jstring uuid) {
    char *u = str(env, uuid);
    for (int i = 0; i < user_count; i++) if (!strcmp(users[i], u)) current_user = i;
    free(u);
}
JNIEXPORT jboolean JNICALL LIB(removeUser)(JNIEnv *env, jobject o, jstring uuid) {
    char *u = str(env, uuid); int found = -1;
    for (int i = 0; i < user_count; i++) if (!strcmp(users[i], u)) found = i;
    free(u);
    /* The last user, and the one in use, stay. */
    if (found < 0 || user_count == 1 || found == current_user) return JNI_FALSE;
    char *gone = users[current_user];
    memmove(&users[found], &users[found + 1], (user_count - found - 1) * sizeof(char *));
    user_count--;
    for (int i = 0; i < user_count; i++) if (users[i] == gone) current_user = i;
    return JNI_TRUE;
}

/* ---- input ---- */
static Map input;  /* "stick<player>_<stick>", "style<player>", "connected<player>", "profile:<name>" */

#define IN(name) Java_org_galsatia_yuzu_1emu_features_input_NativeInput_##name

static jstring in_get(JNIEnv *env, const char *k, const char *def) {
    const char *v; char *copy;
    LOCKED(v = map_get(&input, k); copy = dup(v ? v : def));
    jstring r = (*env)->NewStringUTF(env, copy);
    free(copy);
    return r;
}
JNIEXPORT jstring JNICALL IN(getStickParam)(JNIEnv *env, jobject o, jint player, jint stick) {
    char k[32]; snprintf(k, sizeof k, "stick%d_%d", player, stick);
    return in_get(env, k, "");
}
JNIEXPORT void JNICALL IN(setStickParam)(JNIEnv *env, jobject o, jint player, jint stick, jstring param) {
    char k[32], *v = str(env, param); snprintf(k, sizeof k, "stick%d_%d", player, stick);
    LOCKED(map_put(&input, k, v));
    free(v);
}
JNIEXPORT jint JNICALL IN(getNpadStyle)(JNIEnv *env, jobject o, jint player) {
    char k[32]; const char *v; int r;
    snprintf(k, sizeof k, "style%d", player);
    LOCKED(v = map_get(&input, k); r = v ? atoi(v) : (player == 0 ? 4 : 3));  /* handheld for player 1 */
    return r;
}
JNIEXPORT void JNICALL IN(setNpadStyle)(JNIEnv *env, jobject o, jint player, jint style) {
    char k[32], v[16]; snprintf(k, sizeof k, "style%d", player); snprintf(v, sizeof v, "%d", style);
    LOCKED(map_put(&input, k, v));
}
JNIEXPORT jboolean JNICALL IN(getIsConnected)(JNIEnv *env, jobject o, jint player) {
    char k[32]; const char *v; int r;
    snprintf(k, sizeof k, "connected%d", player);
    LOCKED(v = map_get(&input, k); r = v ? atoi(v) : player == 0);
    return r;
}
JNIEXPORT void JNICALL IN(connectControllers)(JNIEnv *env, jobject o, jint player, jboolean connected) {
    char k[32]; snprintf(k, sizeof k, "connected%d", player);
    LOCKED(map_put(&input, k, connected ? "1" : "0"));
}
/* A profile name is 1 to 64 characters, none of them a path or control character. */
static int name_ok(const char *n) {
    size_t len = strlen(n);
    if (len == 0 || len > 64) return 0;
    for (const char *c = n; *c; c++) if (*c < 32 || strchr("/\\:*?\"<>|", *c)) return 0;
    return 1;
}
JNIEXPORT jboolean JNICALL IN(isProfileNameValid)(JNIEnv *env, jobject o, jstring name) {
    char *n = str(env, name); int ok = name_ok(n); free(n); return ok;
}
JNIEXPORT jboolean JNICALL IN(createProfile)(JNIEnv *env, jobject o, jstring name, jint player) {
    char *n = str(env, name), k[80], v[16]; int ok;
    snprintf(k, sizeof k, "profile:%s", n); snprintf(v, sizeof v, "%d", player);
    LOCKED(ok = name_ok(n) && !map_get(&input, k); if (ok) map_put(&input, k, v));
    free(n);
    return ok;
}

/* ---- netplay ---- */
#define MAX_ROOMS 16
#define MAX_MEMBERS 16
typedef struct { char *name, *ip, *password; int port, max, members; char *member[MAX_MEMBERS]; Map bans; } Room;
static Room rooms[MAX_ROOMS];
static int room_count, joined = -1;

#define NET(name) Java_org_galsatia_yuzu_1emu_network_NetPlayManager_##name

JNIEXPORT jint JNICALL NET(netPlayCreateRoom)(JNIEnv *env, jobject o, jstring ip, jint port, jstring name, jstring password, jint max) {
    int r = 0;
    pthread_mutex_lock(&lock);
    if (room_count == MAX_ROOMS) r = -1;
    else {
        Room *room = &rooms[room_count++];
        memset(room, 0, sizeof *room);
        room->ip = str(env, ip); room->port = port; room->name = str(env, name);
        room->password = str(env, password); room->max = max < 1 ? 1 : max > MAX_MEMBERS ? MAX_MEMBERS : max;
    }
    pthread_mutex_unlock(&lock);
    return r;
}
JNIEXPORT jobjectArray JNICALL NET(netPlayGetPublicRooms)(JNIEnv *env, jobject o) {
    char *items[MAX_ROOMS]; int n;
    pthread_mutex_lock(&lock);
    n = room_count;
    for (int i = 0; i < n; i++) {
        Room *r = &rooms[i];
        items[i] = malloc(strlen(r->name) + strlen(r->ip) + 64);
        sprintf(items[i], "%s|%s|%d|%d|%d|%d", r->name, r->ip, r->port, r->password && *r->password, r->members, r->max);
    }
    pthread_mutex_unlock(&lock);
    jobjectArray a = strings(env, items, n);
    for (int i = 0; i < n; i++) free(items[i]);
    return a;
}
JNIEXPORT jint JNICALL NET(netPlayJoinRoom)(JNIEnv *env, jobject o, jstring ip, jint port, jstring nickname, jstring password) {
    char *i = str(env, ip), *nick = str(env, nickname), *pw = str(env, password);
    int result = 3; /* no such room */
    pthread_mutex_lock(&lock);
    for (int k = 0; k < room_count; k++) {
        Room *r = &rooms[k];
        if (strcmp(r->ip, i) || r->port != port) continue;
        if (r->password && *r->password && (!pw || strcmp(r->password, pw))) { result = 1; break; }
        if (map_get(&r->bans, nick)) { result = 3; break; }
        if (r->members >= r->max) { result = 2; break; }
        result = 0;
        for (int m = 0; m < r->members; m++) if (!strcmp(r->member[m], nick)) result = 4;
        if (result == 0) { r->member[r->members++] = dup(nick); joined = k; }
        break;
    }
    pthread_mutex_unlock(&lock);
    free(i); free(nick); free(pw);
    return result;
}
JNIEXPORT jobjectArray JNICALL NET(netPlayRoomInfo)(JNIEnv *env, jobject o) {
    char *items[MAX_MEMBERS + 1]; int n = 0; char head[300];
    pthread_mutex_lock(&lock);
    if (joined >= 0) {
        Room *r = &rooms[joined];
        snprintf(head, sizeof head, "%s|%d", r->name, r->max);
        items[n++] = head;
        for (int m = 0; m < r->members; m++) items[n++] = r->member[m];
    }
    jobjectArray a = strings(env, items, n);
    pthread_mutex_unlock(&lock);
    return a;
}
JNIEXPORT void JNICALL NET(netPlayUnbanUser)(JNIEnv *env, jobject o, jstring name) {
    char *n = str(env, name);
    LOCKED(if (joined >= 0) map_del(&rooms[joined].bans, n));
    free(n);
}
