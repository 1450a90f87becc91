/*
 * Stand-in for the app's native engine (libseldetix), not the real renderer.
 * Shared declarations of the stand-in's C files: a flat JSON map, colour
 * helpers and JNI error helpers.
 */
#ifndef SELDETIX_COMMON_H
#define SELDETIX_COMMON_H

#include <jni.h>
#include <stddef.h>
#include <stdint.h>

#define SPK_PKG "com/seldetix/android/engine/"

/* Flat JSON object: key -> raw JSON value text (strings keep their quotes). */
typedef struct {
    char *key;
    char *val;
} json_kv;

typedef struct {
    json_kv *items;
    int n, cap;
} json_map;

/* Merges the members of a JSON object into map; returns 0, or -1 when text is not an object. */
int json_merge(json_map *map, const char *text);
void json_free(json_map *map);
/* Sets key to a raw JSON value text. Returns 0, or -1 when out of memory. */
int json_set_raw(json_map *map, const char *key, const char *raw);
const char *json_get_raw(const json_map *map, const char *key);
double json_get_num(const json_map *map, const char *key, double fallback);
int json_get_bool(const json_map *map, const char *key, int fallback);
/* Copies the string value of key (unescaped, ASCII escapes only) into buf. */
void json_get_str(const json_map *map, const char *key, char *buf, size_t size, const char *fallback);
/* The whole map as a JSON object; malloc'ed. */
char *json_write(const json_map *map);

/* Growable text buffer for building JSON replies. */
typedef struct {
    char *s;
    size_t n, cap;
    int failed;
} sbuf;

void sb_cat(sbuf *b, const char *text);
void sb_printf(sbuf *b, const char *fmt, ...) __attribute__((format(printf, 2, 3)));
void sb_num(sbuf *b, double v);
void sb_str(sbuf *b, const char *text);
/* Returns the text as a Java string (or throws OutOfMemoryError) and frees the buffer. */
jstring sb_jstring(JNIEnv *env, sbuf *b);

/* Locale-independent number text, e.g. "1.5". */
void fmt_num(char *buf, size_t size, double v);

/* Colour spaces by the names the Kotlin side uses. */
enum { CS_SRGB = 0, CS_P3 = 1, CS_PROPHOTO = 2 };
int cs_from_name(const char *name);
/* 3x3 row-major matrix from linear src RGB to linear dst RGB (via XYZ D50). */
void cs_matrix(int src, int dst, float m[9]);
/* The Y row of the space's RGB to XYZ matrix. */
void cs_luma_weights(int cs, float w[3]);
/* Linear 0..1 to the encoded value of the space's transfer curve. */
float cs_encode(int cs, float v);

/* A malloc'ed copy of a NativeRawImage's linear ProPhoto pixels (seldetix_raw.c); NULL if out of memory. */
float *raw_image_copy(jlong rawHandle, int *w, int *h);

/* JNI helpers: throw and return. */
void throw_spk(JNIEnv *env, const char *message);
void throw_oom(JNIEnv *env, const char *message);
void throw_class(JNIEnv *env, const char *cls, const char *message);

#endif
