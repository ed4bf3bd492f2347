/*
 * Stand-in for librelay_runtime.so, the Relay JSX runtime engine that
 * com.galvario.relayruntime.RelayRuntime loads (System.loadLibrary("relay_runtime")).
 * The real engine cannot be had; this plain JNI library runs no JSX. It implements
 * each `external fun` of the RelayRuntime object:
 *  - nativeRunHookWithHost: a VNode JSON tree (VNodeRenderer's {"Element":{tag,props,children}}
 *    / {"Text":...} shape) built from its input: an h1 naming the entry file, a p with the
 *    first non-empty line of the entry's source (moduleMap[file], else `source`), and one p
 *    per module-map key under a div with data-relay-stub="modules".
 *  - theme calls keep and return the theme name ("default" until set); no injected CSS.
 *  - handlers report success; no render request and no location are ever pending.
 *  - the localStorage export returns what the last import stored (null before any import).
 * Build: stubs/relay_runtime/build.sh <out-dir>
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jstring theme_ref, storage_ref, last_ref; /* global refs */

typedef struct { jchar *p; size_t n, cap; int bad; } Buf;

static void put(Buf *b, jchar c) {
    if (b->n == b->cap) {
        size_t cap = b->cap ? b->cap * 2 : 256;
        jchar *p = realloc(b->p, cap * sizeof(jchar));
        if (!p) { b->bad = 1; return; }
        b->p = p; b->cap = cap;
    }
    b->p[b->n++] = c;
}

static void put_ascii(Buf *b, const char *s) { while (*s) put(b, (jchar)(unsigned char)*s++); }

/* Appends s as a quoted JSON string. */
static void put_json(Buf *b, const jchar *s, size_t n) {
    static const char hex[] = "0123456789abcdef";
    put(b, '"');
    for (size_t i = 0; i < n; i++) {
        jchar c = s[i];
        if (c == '"' || c == '\\') { put(b, '\\'); put(b, c); }
        else if (c == '\n') put_ascii(b, "\\n");
        else if (c == '\r') put_ascii(b, "\\r");
        else if (c == '\t') put_ascii(b, "\\t");
        else if (c < 0x20) { put_ascii(b, "\\u00"); put(b, hex[c >> 4]); put(b, hex[c & 15]); }
        else put(b, c);
    }
    put(b, '"');
}

static int hexval(jchar c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

static size_t skip_ws(const jchar *s, size_t n, size_t i) {
    while (i < n && (s[i] == ' ' || s[i] == '\t' || s[i] == '\n' || s[i] == '\r')) i++;
    return i;
}

/* Decodes the JSON string at s[i] == '"' into out (if non-null); returns the index after it, or n+1 on error. */
static size_t read_string(const jchar *s, size_t n, size_t i, Buf *out) {
    for (i++; i < n && s[i] != '"'; i++) {
        jchar c = s[i];
        if (c == '\\') {
            if (++i >= n) return n + 1;
            switch (s[i]) {
            case 'n': c = '\n'; break;
            case 't': c = '\t'; break;
            case 'r': c = '\r'; break;
            case 'b': c = '\b'; break;
            case 'f': c = '\f'; break;
            case 'u': {
                int v = 0;
                for (int k = 1; k <= 4; k++) {
                    int h = i + k < n ? hexval(s[i + k]) : -1;
                    if (h < 0) return n + 1;
                    v = v * 16 + h;
                }
                c = (jchar)v; i += 4; break;
            }
            default: c = s[i];
            }
        }
        if (out) put(out, c);
    }
    return i < n ? i + 1 : n + 1;
}

/* Skips any JSON value at s[i]; returns the index after it. */
static size_t skip_value(const jchar *s, size_t n, size_t i) {
    int depth = 0;
    while (i < n) {
        jchar c = s[i];
        if (c == '"') { i = read_string(s, n, i, NULL); if (i > n) return n; if (!depth) return i; continue; }
        if (c == '{' || c == '[') depth++;
        else if (c == '}' || c == ']') { if (!depth) return i; if (!--depth) return i + 1; }
        else if (!depth && (c == ',' || c == ' ' || c == '\n' || c == '\r' || c == '\t')) return i;
        i++;
    }
    return n;
}

/* Appends one {"Element":{"tag":tag,"props":{props},"children":[{"Text":text}]}}. */
static void put_text_el(Buf *b, const char *tag, const char *props, const jchar *t, size_t tn) {
    put_ascii(b, "{\"Element\":{\"tag\":\"");
    put_ascii(b, tag);
    put_ascii(b, "\",\"props\":{");
    put_ascii(b, props);
    put_ascii(b, "},\"children\":[{\"Text\":");
    put_json(b, t, tn);
    put_ascii(b, "}]}}");
}

static jstring to_jstring(JNIEnv *env, Buf *b) {
    static const jchar none[1];
    return b->bad ? NULL : (*env)->NewString(env, b->p ? b->p : none, (jsize)b->n);
}

static jstring render(JNIEnv *env, jstring source, jstring moduleMapJson, jstring file) {
    Buf out = {0}, keys = {0}, key = {0}, entry = {0};
    jsize mn = (*env)->GetStringLength(env, moduleMapJson), fn = (*env)->GetStringLength(env, file);
    const jchar *m = (*env)->GetStringChars(env, moduleMapJson, NULL);
    const jchar *f = (*env)->GetStringChars(env, file, NULL);
    jstring res = NULL;
    if (!m || !f) goto done;

    /* Module map: a JSON object of path -> source. */
    size_t i = skip_ws(m, mn, 0);
    int count = 0, has_entry = 0;
    if (i < (size_t)mn && m[i] == '{') {
        for (i = skip_ws(m, mn, i + 1); i < (size_t)mn && m[i] == '"'; ) {
            key.n = 0;
            i = read_string(m, mn, i, &key);
            i = skip_ws(m, mn, i);
            if (i >= (size_t)mn || m[i] != ':') break;
            i = skip_ws(m, mn, i + 1);
            if (count++) put(&keys, ',');
            put_text_el(&keys, "p", "\"data-relay-stub\":\"module\"", key.p, key.n);
            int is_entry = key.n == (size_t)fn && (fn == 0 || memcmp(key.p, f, fn * sizeof(jchar)) == 0);
            if (is_entry && i < (size_t)mn && m[i] == '"') { entry.n = 0; i = read_string(m, mn, i, &entry); has_entry = entry.n > 0; }
            else i = skip_value(m, mn, i);
            i = skip_ws(m, mn, i);
            if (i < (size_t)mn && m[i] == ',') i = skip_ws(m, mn, i + 1);
        }
    }
    if (!has_entry) {
        entry.n = 0;
        jsize sn = (*env)->GetStringLength(env, source);
        const jchar *s = (*env)->GetStringChars(env, source, NULL);
        if (!s) goto done;
        for (jsize k = 0; k < sn; k++) put(&entry, s[k]);
        (*env)->ReleaseStringChars(env, source, s);
    }

    /* First non-empty line of the entry, trimmed. */
    size_t ls = 0, le = 0;
    for (size_t a = 0; a < entry.n; ) {
        size_t e = a;
        while (e < entry.n && entry.p[e] != '\n') e++;
        size_t x = a, y = e;
        while (x < y && (entry.p[x] == ' ' || entry.p[x] == '\t' || entry.p[x] == '\r')) x++;
        while (y > x && (entry.p[y - 1] == ' ' || entry.p[y - 1] == '\t' || entry.p[y - 1] == '\r')) y--;
        if (y > x) { ls = x; le = y; break; }
        a = e + 1;
    }

    put_ascii(&out, "{\"Element\":{\"tag\":\"div\",\"props\":{\"data-relay-stub\":\"root\"},\"children\":[");
    put_text_el(&out, "h1", "\"data-relay-stub\":\"file\"", f, fn);
    put(&out, ',');
    put_text_el(&out, "p", "\"data-relay-stub\":\"first-line\"", entry.p ? entry.p + ls : f, le - ls);
    put_ascii(&out, ",{\"Element\":{\"tag\":\"div\",\"props\":{\"data-relay-stub\":\"modules\"},\"children\":[");
    for (size_t k = 0; k < keys.n; k++) put(&out, keys.p[k]);
    put_ascii(&out, "]}}]}}");
    if (keys.bad || key.bad || entry.bad) out.bad = 1;
    res = to_jstring(env, &out);
done:
    if (m) (*env)->ReleaseStringChars(env, moduleMapJson, m);
    if (f) (*env)->ReleaseStringChars(env, file, f);
    free(out.p); free(keys.p); free(key.p); free(entry.p);
    return res;
}

/* Replaces the global ref *slot with one to v (or clears it when v is null). */
static void keep(JNIEnv *env, jstring *slot, jstring v) {
    jstring g = v ? (*env)->NewGlobalRef(env, v) : NULL;
    pthread_mutex_lock(&lock);
    jstring old = *slot;
    *slot = g;
    pthread_mutex_unlock(&lock);
    if (old) (*env)->DeleteGlobalRef(env, old);
}

/* A local ref to the value in slot, or null. */
static jstring peek(JNIEnv *env, jstring *slot) {
    pthread_mutex_lock(&lock);
    jstring r = *slot ? (*env)->NewLocalRef(env, *slot) : NULL;
    pthread_mutex_unlock(&lock);
    return r;
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_galvario_relayruntime_RelayRuntime_##name

FN(jstring, nativeRunHookWithHost)(JNIEnv *env, jobject self, jstring source, jstring moduleMapJson,
        jstring themeYaml, jstring hooksManifestJson, jstring file, jstring themeName,
        jboolean prefersDark, jfloat displayDensity, jfloat scaledDensity, jfloat viewportCssPx) {
    (void)self; (void)themeYaml; (void)hooksManifestJson; (void)themeName;
    (void)prefersDark; (void)displayDensity; (void)scaledDensity; (void)viewportCssPx;
    jstring r = render(env, source, moduleMapJson, file);
    if (r) keep(env, &last_ref, r);
    return r;
}

FN(jboolean, nativeInvokeHandler)(JNIEnv *env, jobject self, jint id) { (void)env; (void)self; (void)id; return JNI_TRUE; }
FN(jboolean, nativeConsumeRenderRequested)(JNIEnv *env, jobject self) { (void)env; (void)self; return JNI_FALSE; }
FN(void, nativeSetTheme)(JNIEnv *env, jobject self, jstring name) { (void)self; keep(env, &theme_ref, name); }

FN(jstring, nativeGetCurrentTheme)(JNIEnv *env, jobject self) {
    (void)self;
    jstring t = peek(env, &theme_ref);
    return t ? t : (*env)->NewStringUTF(env, "default");
}

FN(jstring, nativeGetInjectedCss)(JNIEnv *env, jobject self) { (void)self; return (*env)->NewStringUTF(env, ""); }
FN(jstring, nativeGetThemes)(JNIEnv *env, jobject self) { (void)self; return (*env)->NewStringUTF(env, "[\"default\",\"light\",\"dark\"]"); }

/* Keeps the theme and returns the last rendered tree (an Empty vnode before any render). */
FN(jstring, nativeSetThemeAndRender)(JNIEnv *env, jobject self, jstring name) {
    (void)self;
    keep(env, &theme_ref, name);
    jstring r = peek(env, &last_ref);
    return r ? r : (*env)->NewStringUTF(env, "{\"Empty\":null}");
}

FN(jstring, nativeTakeLocationHref)(JNIEnv *env, jobject self) { (void)env; (void)self; return NULL; }
FN(jstring, nativeExportLocalStorage)(JNIEnv *env, jobject self) { (void)self; return peek(env, &storage_ref); }
FN(void, nativeImportLocalStorage)(JNIEnv *env, jobject self, jstring json) { (void)self; keep(env, &storage_ref, json); }
