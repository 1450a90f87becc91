/*
 * Stand-in for the app's native engine (libseldetix), not the real renderer.
 * Helpers: a small flat JSON object parser/writer, colour space matrices and
 * transfer curves, and JNI exception helpers.
 */
#include "seldetix_common.h"

#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* ---- JSON ---- */

static const char *skip_ws(const char *p) {
    while (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r') p++;
    return p;
}

/* Returns the end of the JSON string starting at p (p at the opening quote), or NULL. */
static const char *skip_string(const char *p) {
    for (p++; *p; p++) {
        if (*p == '\\') {
            if (!*++p) return NULL;
        } else if (*p == '"') {
            return p + 1;
        }
    }
    return NULL;
}

/* Returns the end of the JSON value starting at p, or NULL. */
static const char *skip_value(const char *p) {
    if (*p == '"') return skip_string(p);
    if (*p == '{' || *p == '[') {
        int depth = 0;
        while (*p) {
            if (*p == '"') {
                p = skip_string(p);
                if (!p) return NULL;
                continue;
            }
            if (*p == '{' || *p == '[') depth++;
            else if (*p == '}' || *p == ']') {
                if (--depth == 0) return p + 1;
            }
            p++;
        }
        return NULL;
    }
    const char *start = p;
    while (*p && (strchr("+-.eE", *p) || (*p >= '0' && *p <= '9') || (*p >= 'a' && *p <= 'z'))) p++;
    return p > start ? p : NULL;
}

static char *dup_range(const char *a, const char *b) {
    char *s = malloc((size_t)(b - a) + 1);
    if (!s) return NULL;
    memcpy(s, a, (size_t)(b - a));
    s[b - a] = 0;
    return s;
}

int json_set_raw(json_map *map, const char *key, const char *raw) {
    char *v = strdup(raw);
    if (!v) return -1;
    for (int i = 0; i < map->n; i++) {
        if (strcmp(map->items[i].key, key) == 0) {
            free(map->items[i].val);
            map->items[i].val = v;
            return 0;
        }
    }
    if (map->n == map->cap) {
        int cap = map->cap ? map->cap * 2 : 64;
        json_kv *items = realloc(map->items, sizeof(json_kv) * (size_t)cap);
        if (!items) { free(v); return -1; }
        map->items = items;
        map->cap = cap;
    }
    char *k = strdup(key);
    if (!k) { free(v); return -1; }
    map->items[map->n].key = k;
    map->items[map->n].val = v;
    map->n++;
    return 0;
}

int json_merge(json_map *map, const char *text) {
    const char *p = skip_ws(text);
    if (*p != '{') return -1;
    p = skip_ws(p + 1);
    if (*p == '}') return 0;
    for (;;) {
        if (*p != '"') return -1;
        const char *kend = skip_string(p);
        if (!kend) return -1;
        const char *q = skip_ws(kend);
        if (*q != ':') return -1;
        q = skip_ws(q + 1);
        const char *vend = skip_value(q);
        if (!vend) return -1;
        /* Keys are kept in their escaped form; the app only uses plain ASCII keys. */
        char *key = dup_range(p + 1, kend - 1);
        char *val = dup_range(q, vend);
        int failed = !key || !val || json_set_raw(map, key, val) != 0;
        free(key);
        free(val);
        if (failed) return -1;
        p = skip_ws(vend);
        if (*p == '}') return 0;
        if (*p != ',') return -1;
        p = skip_ws(p + 1);
    }
}

void json_free(json_map *map) {
    for (int i = 0; i < map->n; i++) {
        free(map->items[i].key);
        free(map->items[i].val);
    }
    free(map->items);
    map->items = NULL;
    map->n = map->cap = 0;
}

const char *json_get_raw(const json_map *map, const char *key) {
    for (int i = 0; i < map->n; i++)
        if (strcmp(map->items[i].key, key) == 0) return map->items[i].val;
    return NULL;
}

/* Locale-independent strtod for JSON numbers. */
static int parse_num(const char *p, double *out) {
    double sign = 1, v = 0, scale = 1;
    int any = 0, ex = 0, exsign = 1;
    if (*p == '-') { sign = -1; p++; } else if (*p == '+') p++;
    while (*p >= '0' && *p <= '9') { v = v * 10 + (*p++ - '0'); any = 1; }
    if (*p == '.') {
        p++;
        while (*p >= '0' && *p <= '9') { scale /= 10; v += (*p++ - '0') * scale; any = 1; }
    }
    if (!any) return -1;
    if (*p == 'e' || *p == 'E') {
        p++;
        if (*p == '-') { exsign = -1; p++; } else if (*p == '+') p++;
        while (*p >= '0' && *p <= '9') ex = ex * 10 + (*p++ - '0');
    }
    *out = sign * v * pow(10.0, exsign * ex);
    return 0;
}

double json_get_num(const json_map *map, const char *key, double fallback) {
    const char *raw = json_get_raw(map, key);
    double v;
    if (!raw) return fallback;
    if (strcmp(raw, "true") == 0) return 1;
    if (strcmp(raw, "false") == 0) return 0;
    return parse_num(raw, &v) == 0 && isfinite(v) ? v : fallback;
}

int json_get_bool(const json_map *map, const char *key, int fallback) {
    const char *raw = json_get_raw(map, key);
    if (!raw) return fallback;
    if (strcmp(raw, "true") == 0) return 1;
    if (strcmp(raw, "false") == 0) return 0;
    return fallback;
}

void json_get_str(const json_map *map, const char *key, char *buf, size_t size, const char *fallback) {
    const char *raw = json_get_raw(map, key);
    size_t n = 0;
    if (!raw || raw[0] != '"') {
        snprintf(buf, size, "%s", fallback);
        return;
    }
    for (const char *p = raw + 1; *p && *p != '"' && n + 1 < size; p++) {
        if (*p == '\\' && p[1]) p++;
        buf[n++] = *p;
    }
    buf[n] = 0;
}

char *json_write(const json_map *map) {
    sbuf b = {0};
    sb_cat(&b, "{");
    for (int i = 0; i < map->n; i++) {
        sb_printf(&b, "%s\"%s\":%s", i ? "," : "", map->items[i].key, map->items[i].val);
    }
    sb_cat(&b, "}");
    if (b.failed) { free(b.s); return NULL; }
    return b.s;
}

/* ---- text buffer ---- */

static void sb_reserve(sbuf *b, size_t extra) {
    if (b->failed || b->n + extra + 1 <= b->cap) return;
    size_t cap = b->cap ? b->cap : 256;
    while (cap < b->n + extra + 1) cap *= 2;
    char *s = realloc(b->s, cap);
    if (!s) { b->failed = 1; return; }
    b->s = s;
    b->cap = cap;
}

void sb_cat(sbuf *b, const char *text) {
    size_t len = strlen(text);
    sb_reserve(b, len);
    if (b->failed) return;
    memcpy(b->s + b->n, text, len + 1);
    b->n += len;
}

void sb_printf(sbuf *b, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    int len = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    if (len < 0) { b->failed = 1; return; }
    sb_reserve(b, (size_t)len);
    if (b->failed) return;
    va_start(ap, fmt);
    vsnprintf(b->s + b->n, (size_t)len + 1, fmt, ap);
    va_end(ap);
    b->n += (size_t)len;
}

void fmt_num(char *buf, size_t size, double v) {
    if (!isfinite(v)) v = 0;
    snprintf(buf, size, "%.9g", v);
    /* A locale may print a decimal comma; JSON needs a point. */
    for (char *p = buf; *p; p++)
        if (*p != '-' && *p != '+' && *p != 'e' && (*p < '0' || *p > '9')) *p = '.';
}

void sb_num(sbuf *b, double v) {
    char tmp[40];
    fmt_num(tmp, sizeof tmp, v);
    sb_cat(b, tmp);
}

void sb_str(sbuf *b, const char *text) {
    sb_cat(b, "\"");
    for (const unsigned char *p = (const unsigned char *)(text ? text : ""); *p; p++) {
        if (*p == '"' || *p == '\\') sb_printf(b, "\\%c", *p);
        else if (*p < 0x20) sb_printf(b, "\\u%04x", *p);
        else {
            char c[2] = {(char)*p, 0};
            sb_cat(b, c);
        }
    }
    sb_cat(b, "\"");
}

jstring sb_jstring(JNIEnv *env, sbuf *b) {
    jstring s = NULL;
    if (b->failed || !b->s) throw_oom(env, "stand-in engine: out of memory building a reply");
    else s = (*env)->NewStringUTF(env, b->s);
    free(b->s);
    b->s = NULL;
    b->n = b->cap = 0;
    return s;
}

/* ---- colour ---- */

/* Linear RGB to XYZ, D50-adapted (Bradford), as in the ICC profiles of each space. */
static const double TO_XYZ[3][9] = {
    {0.4360747, 0.3850649, 0.1430804, 0.2225045, 0.7168786, 0.0606169, 0.0139322, 0.0971045, 0.7141733},
    {0.515121, 0.291977, 0.157104, 0.241196, 0.692245, 0.066574, -0.001053, 0.041885, 0.784073},
    {0.7976749, 0.1351917, 0.0313534, 0.2880402, 0.7118741, 0.0000857, 0.0, 0.0, 0.8252100},
};

int cs_from_name(const char *name) {
    if (strcmp(name, "Display P3") == 0) return CS_P3;
    if (strcmp(name, "ProPhoto RGB") == 0) return CS_PROPHOTO;
    return CS_SRGB;
}

void cs_luma_weights(int cs, float w[3]) {
    for (int i = 0; i < 3; i++) w[i] = (float)TO_XYZ[cs][3 + i];
}

static void invert3(const double *m, double *o) {
    double a = m[4] * m[8] - m[5] * m[7], b = m[5] * m[6] - m[3] * m[8], c = m[3] * m[7] - m[4] * m[6];
    double det = m[0] * a + m[1] * b + m[2] * c;
    o[0] = a / det; o[1] = (m[2] * m[7] - m[1] * m[8]) / det; o[2] = (m[1] * m[5] - m[2] * m[4]) / det;
    o[3] = b / det; o[4] = (m[0] * m[8] - m[2] * m[6]) / det; o[5] = (m[2] * m[3] - m[0] * m[5]) / det;
    o[6] = c / det; o[7] = (m[1] * m[6] - m[0] * m[7]) / det; o[8] = (m[0] * m[4] - m[1] * m[3]) / det;
}

void cs_matrix(int src, int dst, float m[9]) {
    double inv[9];
    if (src == dst) {
        for (int i = 0; i < 9; i++) m[i] = (i % 4 == 0) ? 1.0f : 0.0f;
        return;
    }
    invert3(TO_XYZ[dst], inv);
    for (int r = 0; r < 3; r++)
        for (int c = 0; c < 3; c++) {
            double s = 0;
            for (int k = 0; k < 3; k++) s += inv[r * 3 + k] * TO_XYZ[src][k * 3 + c];
            m[r * 3 + c] = (float)s;
        }
}

float cs_encode(int cs, float v) {
    if (!(v > 0.0f)) return 0.0f;
    if (v >= 1.0f) return 1.0f;
    if (cs == CS_PROPHOTO) return v < 1.0f / 512.0f ? v * 16.0f : powf(v, 1.0f / 1.8f);
    return v <= 0.0031308f ? v * 12.92f : 1.055f * powf(v, 1.0f / 2.4f) - 0.055f;
}

/* ---- JNI errors ---- */

void throw_class(JNIEnv *env, const char *cls, const char *message) {
    if ((*env)->ExceptionCheck(env)) return;
    jclass c = (*env)->FindClass(env, cls);
    if (c) (*env)->ThrowNew(env, c, message);
}

void throw_spk(JNIEnv *env, const char *message) { throw_class(env, SPK_PKG "SpkException", message); }

void throw_oom(JNIEnv *env, const char *message) { throw_class(env, "java/lang/OutOfMemoryError", message); }
