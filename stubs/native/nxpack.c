/*
 * STAND-IN for the packer (libnxpack.so), which can't be had: the real one embeds a Python runtime
 * (pack/python.zip) and runs the pack tools (pack/tools.zip) behind dev.daltavik.android.PackNative.
 * This is NOT it: no Python runs and no game code or shader is rewritten or translated. run0 looks
 * at the script's file name and does, in plain C, what the launcher reads back afterwards from the
 * script's arguments, environment and input files: the files, the log lines and the exit code.
 *  - scripts/pack_android.py --code-only: every NSO module of --exefs (checked against its segment
 *    table) is copied to <module>.patched.bin with a <module>.android.key (the stand-in's key: an
 *    FNV-1a hash of the module, not the rewriter's recipe key) in --out.
 *  - scripts/pack_android.py --out PACK [--shader-cache C]: pack.tsv from DM_GAME, NX_PACK_VERSION
 *    and the modules in PACK, and the library of C copied in (without C: a code-only pack).
 *  - scripts/shader_split.py: the shader map of the game: the stand-in takes every file of the
 *    RomFS as one guest shader, keyed by the FNV-1a hash of its bytes.
 *  - scripts/vk_android_build.py: "translates" every shader of the map (kept as results, so a
 *    stopped build resumes) and writes the library v-35ab6d63d120/dmsh_vk.lib in --cache.
 *  - dm/gfx/tools/shader_layer.py --build [--kept DIR [--verify]]: takes the request files
 *    <root>/req/<key>.ctl (.code: the guest code, when there) into the layer's library
 *    <root>/lib/v-35ab6d63d120/dmsh_vk.lib and built.tsv, and drops them; requests that the kept
 *    library (--kept) covers are left to it, and --verify builds four of those to compare.
 *  - dm/gfx/tools/shader_seed.py: the same for the RomFS files that --first names.
 *  - dm/gfx/tools/shader_sample.py: compares sampled entries of the older library with the
 *    shaders of the dump; an ABI of --abi or --same-abis and no difference keeps it (copied in as the current
 *    library, marked .kept; exit 0), otherwise the library is rebuilt from the dump (exit 10).
 *    Either way it writes shaders/.sample-35ab6d63d120.json in the pack.
 * A "translation" here is the guest code unchanged behind a 16-byte head ("DMSX", size, key). The
 * library format is the one ShaderLibs.java reads. Work goes at a set pace (a module, a shader) so
 * that a job can be watched and paused; interrupt0 stops the running script, which exits 130.
 * Built by build.sh with gcc against the JDK's jni.h (the project README names it).
 */
#include <dirent.h>
#include <errno.h>
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define FP "35ab6d63d120"
#define ABI "2059ca1e9d54"
#define MODULE_MS 1500
#define SHADER_MS 20
#define HEAD 128
#define ENTRY 64

static pthread_mutex_t one_tool = PTHREAD_MUTEX_INITIALIZER;
static volatile int running, stop;
static char home[4096];
static FILE *out;
static int argc_;
static char **argv_, **envp_;

static void say(const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    vfprintf(out, fmt, ap);
    va_end(ap);
    fputc('\n', out);
    fflush(out);
}

static const char *arg(const char *name) {
    for (int i = 0; i + 1 < argc_; i++) if (!strcmp(argv_[i], name)) return argv_[i + 1];
    return NULL;
}

static int flag(const char *name) {
    for (int i = 0; i < argc_; i++) if (!strcmp(argv_[i], name)) return 1;
    return 0;
}

/* A variable of the run's environment (PackEngine.ENV), else the process's own. */
static const char *env(const char *name) {
    size_t n = strlen(name);
    for (int i = 0; envp_ && envp_[i]; i++)
        if (!strncmp(envp_[i], name, n) && envp_[i][n] == '=') return envp_[i] + n + 1;
    return getenv(name);
}

/* Waits ms at the stand-in's pace; 1 when the script was asked to stop. */
static int pace(int ms) {
    for (; ms > 0 && !stop; ms -= 10) {
        struct timespec t = {0, 10 * 1000000L};
        nanosleep(&t, NULL);
    }
    return stop;
}

static int stopped(void) {
    say("KeyboardInterrupt");
    return 130;
}

static long long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_REALTIME, &t);
    return (long long) t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

static uint64_t fnv(const unsigned char *p, size_t n) {
    uint64_t h = 0xcbf29ce484222325ULL;
    while (n--) h = (h ^ *p++) * 0x100000001b3ULL;
    return h;
}

static unsigned char *slurp(const char *path, size_t *len) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    long n = ftell(f);
    fseek(f, 0, SEEK_SET);
    unsigned char *b = malloc(n > 0 ? n : 1);
    if (n > 0 && fread(b, 1, n, f) != (size_t) n) { free(b); b = NULL; }
    fclose(f);
    *len = n > 0 ? n : 0;
    return b;
}

static void mkdirs(const char *path) {
    char p[4096];
    snprintf(p, sizeof p, "%s", path);
    for (char *s = p + 1; *s; s++)
        if (*s == '/') { *s = 0; mkdir(p, 0755); *s = '/'; }
    mkdir(p, 0755);
}

/* Makes the folder that holds path. */
static void mkparent(const char *path) {
    char dir[4096];
    snprintf(dir, sizeof dir, "%s", path);
    if (strrchr(dir, '/')) *strrchr(dir, '/') = 0;
    mkdirs(dir);
}

/* Writes through <path>.tmp and a rename, so a stop never leaves half a file. */
static int put(const char *path, const void *data, size_t len) {
    char tmp[4200];
    snprintf(tmp, sizeof tmp, "%s.tmp", path);
    FILE *f = fopen(tmp, "wb");
    if (!f) { say("[RED] cannot write %s: %s", path, strerror(errno)); return 1; }
    int bad = fwrite(data, 1, len, f) != len;
    bad |= fclose(f) != 0;
    if (bad || rename(tmp, path)) { say("[RED] cannot write %s: %s", path, strerror(errno)); return 1; }
    return 0;
}

static int puts_(const char *path, const char *text) { return put(path, text, strlen(text)); }

static int copy(const char *from, const char *to) {
    size_t n;
    unsigned char *b = slurp(from, &n);
    if (!b) { say("[RED] cannot read %s", from); return 1; }
    int rc = put(to, b, n);
    free(b);
    return rc;
}

static int is_file(const char *path) {
    struct stat s;
    return !stat(path, &s) && S_ISREG(s.st_mode);
}

static int is_dir(const char *path) {
    struct stat s;
    return !stat(path, &s) && S_ISDIR(s.st_mode);
}

/* ---- guest shaders: the files of a RomFS ---------------------------------------------------- */

typedef struct { uint64_t key; char *rel; } Shader;
typedef struct { Shader *v; int n, cap; } Shaders;

static void walk(const char *root, const char *rel, Shaders *s) {
    char dir[4096];
    snprintf(dir, sizeof dir, "%s%s%s", root, *rel ? "/" : "", rel);
    struct dirent **names;
    int n = scandir(dir, &names, NULL, alphasort);
    for (int i = 0; i < n; i++) {
        char sub[4096], path[4096];
        if (names[i]->d_name[0] != '.') {
            snprintf(sub, sizeof sub, "%s%s%s", rel, *rel ? "/" : "", names[i]->d_name);
            snprintf(path, sizeof path, "%s/%s", root, sub);
            if (is_dir(path)) walk(root, sub, s);
            else if (is_file(path)) {
                size_t len;
                unsigned char *b = slurp(path, &len);
                if (b) {
                    if (s->n == s->cap) s->v = realloc(s->v, (s->cap = s->cap * 2 + 16) * sizeof(Shader));
                    s->v[s->n].key = fnv(b, len);
                    s->v[s->n++].rel = strdup(sub);
                    free(b);
                }
            }
        }
        free(names[i]);
    }
    if (n >= 0) free(names);
}

static uint64_t le(const unsigned char *p, int bytes) {
    uint64_t v = 0;
    while (bytes--) v = v << 8 | p[bytes];
    return v;
}

static void setle(unsigned char *p, uint64_t v, int bytes) {
    for (int i = 0; i < bytes; i++) p[i] = (unsigned char) (v >> (8 * i));
}

static unsigned char *translate(uint64_t key, const unsigned char *guest, size_t len, size_t *outlen) {
    unsigned char *o = malloc(16 + len);
    memcpy(o, "DMSX", 4);
    setle(o + 4, len, 4);
    setle(o + 8, key, 8);
    memcpy(o + 16, guest, len);
    *outlen = 16 + len;
    return o;
}

/* ---- shader libraries (ShaderLibs.java) ----------------------------------------------------- */

typedef struct { uint64_t key; size_t size; unsigned char *data; } Entry;
typedef struct { char game[17], abi[17], fp[17], inputs[17]; Entry *e; int n, cap; } Lib;

static void text(char *to, const unsigned char *from) {
    memcpy(to, from, 16);
    to[16] = 0;
}

static Entry *find(Lib *l, uint64_t key) {
    for (int i = 0; i < l->n; i++) if (l->e[i].key == key) return &l->e[i];
    return NULL;
}

/* Adds an entry, or replaces the one of the same key; takes the data. */
static void add(Lib *l, uint64_t key, unsigned char *data, size_t size) {
    Entry *e = find(l, key);
    if (!e) {
        if (l->n == l->cap) l->e = realloc(l->e, (l->cap = l->cap * 2 + 16) * sizeof(Entry));
        e = &l->e[l->n++];
    } else free(e->data);
    e->key = key; e->data = data; e->size = size;
}

static void drop(Lib *l) {
    for (int i = 0; i < l->n; i++) free(l->e[i].data);
    free(l->e);
    memset(l, 0, sizeof *l);
}

/* Reads a library; 0 when it is no readable MSVK library of format 1. */
static int lib_read(const char *path, Lib *l) {
    size_t n;
    unsigned char *b = slurp(path, &n);
    memset(l, 0, sizeof *l);
    if (!b) return 0;
    if (n < HEAD || memcmp(b, "MSVK", 4) || le(b + 4, 4) != 1) { free(b); return 0; }
    uint64_t count = le(b + 72, 4), off = le(b + 76, 4), blob = le(b + 96, 8), blobsize = le(b + 104, 8);
    if (off < HEAD || off + ENTRY * count > n || blob + blobsize > n) { free(b); return 0; }
    text(l->game, b + 8); text(l->abi, b + 24); text(l->fp, b + 40); text(l->inputs, b + 56);
    for (uint64_t i = 0; i < count; i++) {
        const unsigned char *e = b + off + ENTRY * i;
        uint64_t at = blob + le(e + 8, 8), size = le(e + 16, 8);
        if (at + size > n) continue;
        unsigned char *d = malloc(size ? size : 1);
        memcpy(d, b + at, size);
        add(l, le(e, 8), d, size);
    }
    free(b);
    return 1;
}

static int by_key(const void *a, const void *b) {
    uint64_t x = ((const Entry *) a)->key, y = ((const Entry *) b)->key;
    return x < y ? -1 : x > y;
}

static size_t lib_size(Lib *l) {
    size_t n = HEAD + (size_t) ENTRY * l->n;
    for (int i = 0; i < l->n; i++) n += l->e[i].size;
    return n;
}

static int lib_write(const char *path, Lib *l) {
    qsort(l->e, l->n, sizeof(Entry), by_key);
    size_t n = lib_size(l), blob = HEAD + (size_t) ENTRY * l->n, at = 0;
    unsigned char *b = calloc(1, n);
    memcpy(b, "MSVK", 4);
    setle(b + 4, 1, 4);
    strncpy((char *) b + 8, l->game, 16); strncpy((char *) b + 24, l->abi, 16);
    strncpy((char *) b + 40, l->fp, 16); strncpy((char *) b + 56, l->inputs, 16);
    setle(b + 72, l->n, 4); setle(b + 76, HEAD, 4);
    setle(b + 96, blob, 8); setle(b + 104, n - blob, 8);
    for (int i = 0; i < l->n; i++) {
        unsigned char *e = b + HEAD + ENTRY * i;
        setle(e, l->e[i].key, 8); setle(e + 8, at, 8); setle(e + 16, l->e[i].size, 8);
        memcpy(b + blob + at, l->e[i].data, l->e[i].size);
        at += l->e[i].size;
    }
    mkparent(path);
    int rc = put(path, b, n);
    free(b);
    return rc;
}

static void lib_new(Lib *l, const char *game, const char *abi, const char *inputs) {
    memset(l, 0, sizeof *l);
    snprintf(l->game, 17, "%s", game ? game : "");
    snprintf(l->abi, 17, "%s", abi);
    snprintf(l->fp, 17, "%s", FP);
    snprintf(l->inputs, 17, "%s", inputs ? inputs : "");
}

/* Translates a RomFS file into the library; 0 when it is gone. */
static int build_file(Lib *l, const char *romfs, const char *rel, uint64_t *key) {
    char path[4096];
    size_t n, size = 0;
    snprintf(path, sizeof path, "%s/%s", romfs, rel);
    unsigned char *g = slurp(path, &n);
    if (!g) return 0;
    *key = fnv(g, n);
    add(l, *key, translate(*key, g, n, &size), size);
    free(g);
    return 1;
}

/* ---- pack_android.py ------------------------------------------------------------------------ */

/* Whether an NSO's segments lie inside the file (header: segments at 0x10, file sizes at 0x60). */
static const char *nso_problem(const unsigned char *b, size_t n) {
    if (n < 0x100 || memcmp(b, "NSO0", 4)) return "not an NSO";
    for (int i = 0; i < 3; i++)
        if (le(b + 0x10 + 0x10 * i, 4) + le(b + 0x60 + 4 * i, 4) > n)
            return "its segments lie outside the file (it is cut off)";
    return NULL;
}

static int rewrite(void) {
    const char *exefs = arg("--exefs"), *to = arg("--out");
    if (!exefs || !to) { say("[RED] pack_android.py --code-only needs --exefs and --out"); return 2; }
    struct dirent **names;
    int n = scandir(exefs, &names, NULL, alphasort), m = 0, rc = 0;
    if (n < 0) { say("[RED] no exefs folder at %s", exefs); return 1; }
    char *mods[64];
    for (int i = 0; i < n; i++) {
        char path[4096];
        snprintf(path, sizeof path, "%s/%s", exefs, names[i]->d_name);
        unsigned char head[4];
        FILE *f = is_file(path) ? fopen(path, "rb") : NULL;
        if (f && fread(head, 1, 4, f) == 4 && !memcmp(head, "NSO0", 4) && m < 64) mods[m++] = strdup(names[i]->d_name);
        if (f) fclose(f);
        free(names[i]);
    }
    free(names);
    if (!m) { say("[RED] no game code in %s: it holds no NSO module", exefs); return 1; }
    mkdirs(to);
    for (int i = 0; i < m && !rc; i++) {
        say("progress %d %d rewrite %s", i, m, mods[i]);
        if (pace(MODULE_MS)) { rc = stopped(); break; }
        char from[4096], bin[4096], key[4096], line[64];
        size_t len;
        snprintf(from, sizeof from, "%s/%s", exefs, mods[i]);
        unsigned char *b = slurp(from, &len);
        const char *bad = b ? nso_problem(b, len) : "unreadable";
        if (bad) { say("[RED] %s: %s", from, bad); rc = 1; }
        else {
            snprintf(bin, sizeof bin, "%s/%s.patched.bin", to, mods[i]);
            snprintf(key, sizeof key, "%s/%s.android.key", to, mods[i]);
            snprintf(line, sizeof line, "%016llx target=android\n", (unsigned long long) fnv(b, len));
            rc = put(bin, b, len) || puts_(key, line);
            if (!rc) say("rewrote %s (%zu bytes; the stand-in patches nothing)", mods[i], len);
        }
        free(b);
    }
    if (!rc) say("progress %d %d rewrite", m, m);
    for (int i = 0; i < m; i++) free(mods[i]);
    return rc;
}

static int pack(void) {
    const char *to = arg("--out"), *cache = arg("--shader-cache");
    const char *game = env("DM_GAME"), *version = env("NX_PACK_VERSION");
    if (!to || !game || !*game) { say("[RED] pack_android.py needs --out and DM_GAME"); return 2; }
    if (!version || !*version) version = "0";
    say("progress 0 1 pack");
    if (pace(MODULE_MS)) return stopped();
    char modules[2048] = "", path[4096], lib[4096];
    struct dirent **names;
    int n = scandir(to, &names, NULL, alphasort);
    for (int i = 0; i < n; i++) {
        char *name = names[i]->d_name;
        size_t len = strlen(name);
        if (len > 12 && !strcmp(name + len - 12, ".patched.bin")) {
            snprintf(path, sizeof path, "%s/%.*s.android.key", to, (int) (len - 12), name);
            if (is_file(path) && strlen(modules) + len < sizeof modules)
                sprintf(modules + strlen(modules), "%s%.*s", *modules ? " " : "", (int) (len - 12), name);
        }
        free(names[i]);
    }
    if (n >= 0) free(names);
    if (!*modules) { say("[RED] no game code in %s: the code-only pass has not run", to); return 1; }
    if (cache) {
        snprintf(lib, sizeof lib, "%s/v-" FP "/dmsh_vk.lib", cache);
        if (!is_file(lib)) { say("[RED] no library in %s", cache); return 1; }
        snprintf(path, sizeof path, "%s/shaders/v-" FP, to);
        mkdirs(path);
        strcat(path, "/dmsh_vk.lib");
        if (copy(lib, path)) return 1;
    }
    char tsv[8192], romfs[64];
    if (!strcmp(version, "0")) snprintf(romfs, sizeof romfs, "base/romfs");
    else snprintf(romfs, sizeof romfs, "updates/%s/romfs", version);
    snprintf(tsv, sizeof tsv, "format\t1\ntarget\tandroid\ntitle_id\t%s\nname\t%s\nversion\t%s\nmodules\t%s\n"
             "romfs\t%s\n%smade_by\tapp\n", game, game, version, modules, romfs,
             cache ? "shaders\tshaders/v-" FP "/dmsh_vk.lib\n" : "");
    snprintf(path, sizeof path, "%s/pack.tsv", to);
    if (puts_(path, tsv)) return 1;
    say("progress 1 1 pack");
    return 0;
}

/* ---- shader_split.py and vk_android_build.py ------------------------------------------------- */

static int split(void) {
    const char *romfs = arg("--romfs"), *map = argc_ > 2 ? argv_[2] : NULL;
    if (!romfs || !map) { say("[RED] shader_split.py needs --romfs and the map's path"); return 2; }
    if (!is_dir(romfs)) { say("[RED] no RomFS at %s", romfs); return 1; }
    Shaders s = {0};
    walk(romfs, "", &s);
    mkparent(map);
    size_t cap = 64 + (size_t) s.n * 64, len = 0;
    char *tsv = malloc(cap);
    len += sprintf(tsv, "# key\tRomFS file (the stand-in: one guest shader a file)\n");
    int rc = 0;
    for (int i = 0; i < s.n && !rc; i++) {
        say("progress: %d/%d", i, s.n);
        if (pace(SHADER_MS / 4)) rc = stopped();
        if (len + strlen(s.v[i].rel) + 32 > cap) tsv = realloc(tsv, cap = cap * 2 + strlen(s.v[i].rel));
        len += sprintf(tsv + len, "%016llX\t%s\n", (unsigned long long) s.v[i].key, s.v[i].rel);
    }
    if (!rc) {
        say("progress: %d/%d", s.n, s.n);
        rc = put(map, tsv, len);
    }
    free(tsv);
    return rc;
}

static int vk_build(void) {
    const char *cache = arg("--cache"), *splitdir = arg("--split"), *romfs = arg("--romfs");
    if (!cache || !splitdir || !romfs) { say("[RED] vk_android_build.py needs --cache, --split and --romfs"); return 2; }
    char path[4096], results[4096];
    snprintf(path, sizeof path, "%s/shader_map.tsv", splitdir);
    FILE *f = fopen(path, "r");
    if (!f) { say("[RED] no shader map at %s: the split has not run", path); return 1; }
    Shaders s = {0};
    char line[4200], rel[4096];
    unsigned long long key;
    while (fgets(line, sizeof line, f))
        if (line[0] != '#' && sscanf(line, "%llx\t%4095[^\n]", &key, rel) == 2) {
            if (s.n == s.cap) s.v = realloc(s.v, (s.cap = s.cap * 2 + 16) * sizeof(Shader));
            s.v[s.n].key = key;
            s.v[s.n++].rel = strdup(rel);
        }
    fclose(f);
    snprintf(results, sizeof results, "%s/results", cache);
    mkdirs(results);
    int have = 0, missing = 0;
    for (int i = 0; i < s.n; i++) {
        snprintf(path, sizeof path, "%s/%016llX", results, (unsigned long long) s.v[i].key);
        have += is_file(path);
    }
    if (have) say("resuming: %d of %d shaders have results", have, s.n);
    const char *jobs = env("NX_PACK_JOBS");
    say("translating %d shaders with %s workers", s.n - have, jobs ? jobs : "1");
    Lib l;
    lib_new(&l, arg("--game") ? arg("--game") : env("DM_GAME"), ABI, NULL);
    long long shown = 0;
    for (int i = 0; i < s.n; i++) {
        size_t n, size;
        snprintf(path, sizeof path, "%s/%016llX", results, (unsigned long long) s.v[i].key);
        unsigned char *done = slurp(path, &n);
        if (!done) {
            if (pace(SHADER_MS)) { drop(&l); return stopped(); }
            char guest[4200];
            snprintf(guest, sizeof guest, "%s/%s", romfs, s.v[i].rel);
            unsigned char *g = slurp(guest, &size);
            if (!g) { missing++; continue; }
            done = translate(s.v[i].key, g, size, &n);
            free(g);
            if (put(path, done, n)) { free(done); drop(&l); return 1; }
        }
        add(&l, s.v[i].key, done, n);
        if (now_ms() - shown > 250 || i == s.n - 1) {
            say("progress %d %d translate", i + 1, s.n);
            shown = now_ms();
        }
    }
    if (missing)
        say("[RED] %d of the %d shaders to build are not in the package %s; the library is written without them",
            missing, s.n, romfs);
    say("progress 0 1 library");
    snprintf(path, sizeof path, "%s/v-" FP "/dmsh_vk.lib", cache);
    int rc = lib_write(path, &l);
    if (!rc) {
        char inputs[256];
        snprintf(inputs, sizeof inputs, "game\t%s\nshaders\t%d\n", l.game, l.n);
        snprintf(path, sizeof path, "%s/v-" FP "/inputs.tsv", cache);
        rc = puts_(path, inputs);
    }
    if (!rc) say("progress 1 1 library");
    drop(&l);
    return rc;
}

/* ---- the shader layer: shader_layer.py, shader_seed.py ------------------------------------- */

static int append(const char *path, const char *line) {
    FILE *f = fopen(path, "a");
    if (!f) return 1;
    fputs(line, f);
    return fclose(f) != 0;
}

static int layer(void) {
    const char *root = arg("--root"), *kept = arg("--kept"), *max = arg("--max-bytes");
    int verify = kept && flag("--verify");
    if (!root || !flag("--build")) { say("[RED] shader_layer.py needs --root and --build"); return 2; }
    long long t0 = now_ms(), limit = max ? atoll(max) : 0;
    char lib[4096], built[4096], req[4096], path[4200], row[64];
    snprintf(lib, sizeof lib, "%s/lib/v-" FP "/dmsh_vk.lib", root);
    snprintf(built, sizeof built, "%s/lib/v-" FP "/built.tsv", root);
    snprintf(req, sizeof req, "%s/req", root);
    Lib l, k = {0};
    if (!lib_read(lib, &l)) lib_new(&l, env("DM_GAME"), ABI, NULL);
    if (kept) {
        snprintf(path, sizeof path, "%s/dmsh_vk.lib", kept);
        if (!lib_read(path, &k)) say("the kept library %s cannot be read: every request is built", path);
    }
    struct dirent **names;
    int n = scandir(req, &names, NULL, alphasort), asked = 0, done = 0, same = 0, checked = 0, rc = 0;
    int *took = malloc((n > 0 ? n : 1) * sizeof *took);
    for (int i = 0; i < n; i++) {
        char *name = names[i]->d_name, *end;
        unsigned long long key = strtoull(name, &end, 16);
        if (strlen(name) != 20 || end != name + 16 || strcmp(end, ".ctl")) continue;
        asked++;
        Entry *old = find(&k, key);
        /* the game plays it from the kept library; --verify retranslates a few of those */
        if (old && (!verify || checked++ >= 4)) continue;
        if (pace(SHADER_MS)) { rc = stopped(); break; }
        size_t len, size;
        snprintf(path, sizeof path, "%s/%.16s.code", req, name);
        unsigned char *g = slurp(path, &len);
        if (!g) { snprintf(path, sizeof path, "%s/%s", req, name); g = slurp(path, &len); }
        if (!g) continue;
        unsigned char *t = translate(key, g, len, &size);
        free(g);
        if (limit > 0 && (long long) (lib_size(&l) + ENTRY + size) > limit) {
            say("[RED] the layer is full: %zu bytes and a limit of %lld", lib_size(&l), limit);
            free(t);
            rc = 3;
            break;
        }
        if (old) {
            int match = old->size == size && !memcmp(old->data, t, size);
            same += match;
            say("verified %.16s: %s the kept library", name, match ? "the same as" : "differs from");
        }
        add(&l, key, t, size);
        took[done++] = i;
    }
    /* what was built before a stop or a full layer is kept */
    if (done) {
        if (lib_write(lib, &l)) rc = 1;
        else for (int j = 0; j < done; j++) {
            const char *name = names[took[j]]->d_name;
            snprintf(row, sizeof row, "%.16s\tok\t" FP "\n", name);
            append(built, row);
            snprintf(path, sizeof path, "%s/%.16s.ctl", req, name);
            unlink(path);
            snprintf(path, sizeof path, "%s/%.16s.code", req, name);
            unlink(path);
        }
    }
    for (int i = 0; i < n; i++) free(names[i]);
    if (n >= 0) free(names);
    free(took);
    say("shader_layer timing: built %d of %d requests in %lld ms%s, %d shaders in the library", done, asked,
        now_ms() - t0, verify ? (same == done ? " (verified)" : " (some differ from the kept library)") : "", l.n);
    drop(&l);
    drop(&k);
    return rc;
}

static int seed(void) {
    const char *root = arg("--root"), *first = arg("--first"), *romfs = arg("--romfs");
    if (!root || !first || !romfs) { say("[RED] shader_seed.py needs --root, --first and --romfs"); return 2; }
    FILE *f = fopen(first, "r");
    if (!f) { say("[RED] cannot read %s", first); return 1; }
    char line[4200], rel[4096], lib[4096], built[4096], row[64];
    char **want = NULL;
    int total = 0;
    while (fgets(line, sizeof line, f))
        if (line[0] != '#' && sscanf(line, "%4095[^\t\n]", rel) == 1) {
            want = realloc(want, (total + 1) * sizeof *want);
            want[total++] = strdup(rel);
        }
    fclose(f);
    snprintf(lib, sizeof lib, "%s/lib/v-" FP "/dmsh_vk.lib", root);
    snprintf(built, sizeof built, "%s/lib/v-" FP "/built.tsv", root);
    Lib l;
    if (!lib_read(lib, &l)) lib_new(&l, env("DM_GAME"), ABI, NULL);
    int rc = 0, done = 0;
    char rows[64 * 256] = "";
    for (int i = 0; i < total && !rc; i++) {
        say("seed %d %d", i, total);
        uint64_t key;
        if (pace(SHADER_MS)) rc = stopped();
        else if (!build_file(&l, romfs, want[i], &key)) say("not in this dump: %s", want[i]);
        else if (strlen(rows) + 40 < sizeof rows) {
            snprintf(row, sizeof row, "%016llX\tok\t" FP "\n", (unsigned long long) key);
            strcat(rows, row);
            done++;
        }
    }
    say("seed %d %d", total, total);
    if (done && !lib_write(lib, &l)) append(built, rows);
    say("seeded %d of %d starter shaders", done, total);
    for (int i = 0; i < total; i++) free(want[i]);
    free(want);
    drop(&l);
    return rc;
}

/* ---- shader_sample.py ------------------------------------------------------------------------ */

static void progress(const char *work, const char *phase, int done, int total) {
    char path[4200], json[128];
    snprintf(path, sizeof path, "%s/progress.json", work);
    snprintf(json, sizeof json, "{\"phase\": \"%s\", \"done\": %d, \"total\": %d}\n", phase, done, total);
    puts_(path, json);
}

static int sample(void) {
    const char *pack = arg("--pack"), *old = arg("--old"), *abi = arg("--abi"), *same = arg("--same-abis");
    const char *inputs = arg("--inputs"), *work = arg("--work"), *romfs = arg("--romfs");
    const char *ns = arg("--n"), *fs = arg("--first");
    if (!pack || !old || !abi || !work || !romfs) {
        say("[RED] shader_sample.py needs --pack, --old, --abi, --work and --romfs");
        return 2;
    }
    char path[4200], lib[4200], reason[256] = "";
    snprintf(lib, sizeof lib, "%s/shaders/v-%s/dmsh_vk.lib", pack, old);
    Lib o;
    if (!lib_read(lib, &o)) { say("[RED] the older library %s cannot be read", lib); return 1; }
    mkdirs(work);
    Shaders s = {0};
    walk(romfs, "", &s);
    say("seed %d %d", s.n, s.n);
    progress(work, "seed", s.n, s.n);
    int want = ns ? atoi(ns) : 300, first = fs ? atoi(fs) : 200;
    if (want > o.n) want = o.n;
    if (first > want) first = want;
    int differ = 0, rc = 0;
    for (int i = 0; i < want; i++) {
        /* the first entries of the table, then the rest spread evenly */
        int at = i < first ? i : first + (int) ((long long) (i - first) * (o.n - first) / (want - first));
        Entry *e = &o.e[at];
        progress(work, "translate", i, want);
        if (pace(SHADER_MS)) {
            snprintf(path, sizeof path, "%s/resume.json", work);
            puts_(path, "{\"phase\": \"translate\"}\n");
            drop(&o);
            return stopped();
        }
        int j = 0;
        while (j < s.n && s.v[j].key != e->key) j++;
        size_t n, size;
        char guest[4200];
        unsigned char *g = NULL, *t = NULL;
        if (j < s.n) { snprintf(guest, sizeof guest, "%s/%s", romfs, s.v[j].rel); g = slurp(guest, &n); }
        if (g) t = translate(e->key, g, n, &size);
        if (!t || size != e->size || memcmp(t, e->data, size)) differ++;
        free(g);
        free(t);
    }
    progress(work, "translate", want, want);
    int abi_ok = !strcmp(o.abi, abi) || (same && *o.abi && strstr(same, o.abi));
    if (!abi_ok) snprintf(reason, sizeof reason, "built for ABI %s, not %s", *o.abi ? o.abi : "(none)", abi);
    else if (inputs && *inputs && strcmp(inputs, o.inputs))
        snprintf(reason, sizeof reason, "built from other game data (%s, not %s)", o.inputs, inputs);
    else if (!want) snprintf(reason, sizeof reason, "it holds no shaders to sample");
    else if (differ) snprintf(reason, sizeof reason, "%d of %d sampled shaders differ", differ, want);
    char dest[4200];
    snprintf(dest, sizeof dest, "%s/shaders/v-" FP, pack);
    mkdirs(dest);
    Lib l;
    if (!*reason) {
        l = o;
        snprintf(l.fp, 17, "%s", FP);
        snprintf(path, sizeof path, "%s/.kept", dest);
        rc = puts_(path, "");
        say("sampled keep: kept v-%s as v-" FP ": %d sampled shaders translate the same", old, want);
    } else {
        lib_new(&l, arg("--game") ? arg("--game") : o.game, abi, inputs);
        for (int i = 0; i < s.n && !rc; i++) {
            uint64_t key;
            if (pace(SHADER_MS)) rc = stopped();
            else build_file(&l, romfs, s.v[i].rel, &key);
        }
        if (!rc) say("sampled keep: rebuilt v-" FP " from the game (%d shaders): v-%s: %s", l.n, old, reason);
        drop(&o);
    }
    if (rc) { drop(&l); return rc; }
    strcat(dest, "/dmsh_vk.lib");
    if (lib_write(dest, &l)) { drop(&l); return 1; }
    char json[512];
    snprintf(json, sizeof json, "{\"old\": \"%s\", \"result\": \"%s\", \"sampled\": %d, \"differ\": %d, "
             "\"reason\": \"%s\", \"at_ms\": %lld}\n", old, *reason ? "rebuilt" : "kept", want, differ, reason, now_ms());
    snprintf(path, sizeof path, "%s/shaders/.sample-" FP ".json", pack);
    rc = puts_(path, json);
    drop(&l);
    return rc ? 1 : *reason ? 10 : 0;
}

/* ---- JNI: dev.daltavik.android.PackNative --------------------------------------------------- */

JNIEXPORT jint JNICALL Java_dev_daltavik_android_PackNative_init0(JNIEnv *e, jclass c, jstring root) {
    const char *r = (*e)->GetStringUTFChars(e, root, NULL);
    snprintf(home, sizeof home, "%s", r);
    (*e)->ReleaseStringUTFChars(e, root, r);
    return is_dir(home) ? 0 : 1;
}

JNIEXPORT jint JNICALL Java_dev_daltavik_android_PackNative_interrupt0(JNIEnv *e, jclass c) {
    if (!running) return 0;
    stop = 1;
    return 1;
}

static char **strings(JNIEnv *e, jobjectArray a, int *count) {
    int n = a ? (*e)->GetArrayLength(e, a) : 0;
    char **v = calloc(n + 1, sizeof *v);
    for (int i = 0; i < n; i++) {
        jstring s = (*e)->GetObjectArrayElement(e, a, i);
        const char *t = (*e)->GetStringUTFChars(e, s, NULL);
        v[i] = strdup(t);
        (*e)->ReleaseStringUTFChars(e, s, t);
        (*e)->DeleteLocalRef(e, s);
    }
    if (count) *count = n;
    return v;
}

JNIEXPORT jint JNICALL Java_dev_daltavik_android_PackNative_run0(JNIEnv *e, jclass c, jstring jscript,
        jobjectArray jargv, jobjectArray jenvp, jstring jlog) {
    const char *s = (*e)->GetStringUTFChars(e, jscript, NULL), *lg = (*e)->GetStringUTFChars(e, jlog, NULL);
    char script[4096], logpath[4096];
    snprintf(script, sizeof script, "%s", s);
    snprintf(logpath, sizeof logpath, "%s", lg);
    (*e)->ReleaseStringUTFChars(e, jscript, s);
    (*e)->ReleaseStringUTFChars(e, jlog, lg);
    int argc;
    char **argv = strings(e, jargv, &argc), **envp = strings(e, jenvp, NULL);
    pthread_mutex_lock(&one_tool); /* one interpreter: one tool at a time */
    stop = 0;
    running = 1;
    int rc = 1;
    out = fopen(logpath, "a");
    if (out) {
        argc_ = argc; argv_ = argv; envp_ = envp;
        const char *name = strrchr(script, '/') ? strrchr(script, '/') + 1 : script;
        fprintf(out, "[nxpack stand-in] %s", script);
        for (int i = 0; i < argc; i++) fprintf(out, " %s", argv[i]);
        say("");
        if (!*home) { say("[RED] the packer was not started (init0)"); }
        else if (!is_file(script)) { say("python: can't open file '%s': [Errno 2] No such file or directory", script); rc = 2; }
        else if (!strcmp(name, "pack_android.py")) rc = flag("--code-only") ? rewrite() : pack();
        else if (!strcmp(name, "shader_split.py")) rc = split();
        else if (!strcmp(name, "vk_android_build.py")) rc = vk_build();
        else if (!strcmp(name, "shader_layer.py")) rc = layer();
        else if (!strcmp(name, "shader_seed.py")) rc = seed();
        else if (!strcmp(name, "shader_sample.py")) rc = sample();
        else { say("[RED] the packer stand-in does not run %s", name); rc = 2; }
        fclose(out);
        out = NULL;
    }
    running = 0;
    pthread_mutex_unlock(&one_tool);
    for (int i = 0; argv[i]; i++) free(argv[i]);
    for (int i = 0; envp[i]; i++) free(envp[i]);
    free(argv);
    free(envp);
    return rc;
}
