/*
 * Stand-in for the app's native engine (libseldetix), not the real renderer.
 * EngineClient and NativeRenderResult natives: engines and sessions behind
 * jlong handles, params kept as a flat JSON map, and a plain CPU "render"
 * with no film emulation: exposure_compensation_ev, crop, quarter turns and
 * flips, then the output colour space's primaries and transfer curve as
 * 16-bit RGBA with alpha 65535. Progress ids change per render; nativeCancel
 * from another thread stops a running render with a "render cancelled"
 * SpkException. solve/sceneLatitude report luminance statistics of the
 * session's pixels.
 */
#include "seldetix_common.h"

#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define EC(name) Java_com_seldetix_android_engine_EngineClient_##name
#define ECC(name) Java_com_seldetix_android_engine_EngineClient_00024Companion_##name

static const char BUILD_INFO[] = "seldetix-stand-in 1.0 (cpu, no film emulation)";

typedef struct {
    pthread_mutex_t lock;      /* guards everything below and the sessions' job fields */
    char *resources;
    unsigned long long tag;    /* makes progress ids differ between engines */
    unsigned jobs;
    int sessions;
    char job_id[48];           /* latest render job of any session */
    double pct;
    const char *stage;
    int done, cancelled;
    char last_error[160];
} engine;

typedef struct {
    engine *eng;
    int w, h;
    float *rgb;                /* linear, in the input colour space */
    json_map params;
    char job_id[48];
    int running;               /* under eng->lock */
    int cancel;                /* set under eng->lock, read atomically by the render */
} session;

typedef struct {
    int w, h;
    uint16_t *px;              /* RGBA16, rows packed */
} render_result;

static engine *ENG(jlong p) { return (engine *)(intptr_t)p; }
static session *SES(jlong p) { return (session *)(intptr_t)p; }

static double now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000.0 + t.tv_nsec / 1e6;
}

static void set_error(engine *e, const char *message) {
    pthread_mutex_lock(&e->lock);
    snprintf(e->last_error, sizeof e->last_error, "%s", message);
    pthread_mutex_unlock(&e->lock);
}

static void fail(JNIEnv *env, engine *e, const char *message) {
    set_error(e, message);
    throw_spk(env, message);
}

/* ---- engine ---- */

static jlong engine_create(JNIEnv *env, jstring resourcesDir) {
    engine *e = calloc(1, sizeof *e);
    if (!e) return 0;
    pthread_mutex_init(&e->lock, NULL);
    const char *dir = resourcesDir ? (*env)->GetStringUTFChars(env, resourcesDir, NULL) : NULL;
    e->resources = strdup(dir ? dir : "");
    if (dir) (*env)->ReleaseStringUTFChars(env, resourcesDir, dir);
    struct timespec t;
    clock_gettime(CLOCK_REALTIME, &t);
    e->tag = ((unsigned long long)t.tv_sec * 1000003ULL + (unsigned long long)t.tv_nsec) ^
             (unsigned long long)(uintptr_t)e;
    e->stage = "idle";
    return (jlong)(intptr_t)e;
}

JNIEXPORT jlong JNICALL EC(nativeEngineCreate)(JNIEnv *env, jclass cls, jstring dir) {
    (void)cls;
    return engine_create(env, dir);
}

JNIEXPORT jlong JNICALL ECC(nativeEngineCreate)(JNIEnv *env, jobject self, jstring dir) {
    (void)self;
    return engine_create(env, dir);
}

JNIEXPORT jstring JNICALL EC(nativeBuildInfo)(JNIEnv *env, jclass cls) {
    (void)cls;
    return (*env)->NewStringUTF(env, BUILD_INFO);
}

JNIEXPORT jstring JNICALL ECC(nativeBuildInfo)(JNIEnv *env, jobject self) {
    (void)self;
    return (*env)->NewStringUTF(env, BUILD_INFO);
}

JNIEXPORT void JNICALL EC(nativeEngineDestroy)(JNIEnv *env, jobject self, jlong enginePtr) {
    (void)env; (void)self;
    engine *e = ENG(enginePtr);
    if (!e) return;
    pthread_mutex_destroy(&e->lock);
    free(e->resources);
    free(e);
}

JNIEXPORT jstring JNICALL EC(nativeCapabilities)(JNIEnv *env, jobject self, jlong enginePtr) {
    (void)self; (void)enginePtr;
    return (*env)->NewStringUTF(env,
        "{\"renderer\":\"stand-in\",\"gpu\":false,\"film_emulation\":false,"
        "\"tiers\":[\"live\",\"preview\",\"full\"],"
        "\"output_color_spaces\":[\"sRGB\",\"Display P3\",\"ProPhoto RGB\"]}");
}

JNIEXPORT jstring JNICALL EC(nativeParamsSchema)(JNIEnv *env, jobject self, jlong enginePtr) {
    (void)self; (void)enginePtr;
    return (*env)->NewStringUTF(env,
        "{\"used\":[\"exposure_compensation_ev\",\"geometry_quarter_turns\",\"geometry_flip_h\","
        "\"geometry_flip_v\",\"geometry_crop_x\",\"geometry_crop_y\",\"geometry_crop_w\","
        "\"geometry_crop_h\",\"input_color_space\",\"output_color_space\"],\"other_keys\":\"kept\"}");
}

JNIEXPORT jstring JNICALL EC(nativeMemoryReport)(JNIEnv *env, jobject self, jlong enginePtr) {
    (void)self;
    engine *e = ENG(enginePtr);
    sbuf b = {0};
    pthread_mutex_lock(&e->lock);
    sb_printf(&b, "{\"device_lost\":false,\"renderer\":\"stand-in\",\"sessions\":%d}", e->sessions);
    pthread_mutex_unlock(&e->lock);
    return sb_jstring(env, &b);
}

JNIEXPORT jstring JNICALL EC(nativePrintLutCatalog)(JNIEnv *env, jobject self, jlong enginePtr) {
    (void)self; (void)enginePtr;
    return (*env)->NewStringUTF(env, "{\"print_luts\":[]}");
}

JNIEXPORT jstring JNICALL EC(nativeLastError)(JNIEnv *env, jobject self, jlong enginePtr) {
    (void)self;
    engine *e = ENG(enginePtr);
    char copy[sizeof e->last_error];
    pthread_mutex_lock(&e->lock);
    memcpy(copy, e->last_error, sizeof copy);
    pthread_mutex_unlock(&e->lock);
    return (*env)->NewStringUTF(env, copy);
}

JNIEXPORT jstring JNICALL EC(nativeWarmUp)(JNIEnv *env, jobject self, jlong enginePtr, jstring film, jstring print) {
    (void)self; (void)enginePtr;
    const char *f = (*env)->GetStringUTFChars(env, film, NULL);
    const char *p = f ? (*env)->GetStringUTFChars(env, print, NULL) : NULL;
    sbuf b = {0};
    if (f && p) {
        sb_cat(&b, "{\"film_stock\":");
        sb_str(&b, f);
        sb_cat(&b, ",\"print_stock\":");
        sb_str(&b, p);
        sb_cat(&b, ",\"ready\":true}");
    }
    if (p) (*env)->ReleaseStringUTFChars(env, print, p);
    if (f) (*env)->ReleaseStringUTFChars(env, film, f);
    if (!f || !p) return NULL;
    return sb_jstring(env, &b);
}

JNIEXPORT jstring JNICALL EC(nativeOutputTransform)(JNIEnv *env, jobject self, jlong enginePtr,
                                                    jstring src, jstring dst, jstring gamut) {
    (void)self; (void)enginePtr; (void)gamut;
    const char *s = (*env)->GetStringUTFChars(env, src, NULL);
    const char *d = s ? (*env)->GetStringUTFChars(env, dst, NULL) : NULL;
    sbuf b = {0};
    if (s && d) {
        float m[9];
        cs_matrix(cs_from_name(s), cs_from_name(d), m);
        sb_cat(&b, "{\"src\":");
        sb_str(&b, s);
        sb_cat(&b, ",\"dst\":");
        sb_str(&b, d);
        sb_cat(&b, ",\"matrix\":[");
        for (int i = 0; i < 9; i++) {
            if (i) sb_cat(&b, ",");
            sb_num(&b, m[i]);
        }
        sb_cat(&b, "],\"gamut_compression\":false}");
    }
    if (d) (*env)->ReleaseStringUTFChars(env, dst, d);
    if (s) (*env)->ReleaseStringUTFChars(env, src, s);
    if (!s || !d) return NULL;
    return sb_jstring(env, &b);
}

/* ---- sessions ---- */

/* Takes ownership of rgb. Returns the handle, or 0 with an exception pending. */
static jlong session_new(JNIEnv *env, engine *e, float *rgb, int w, int h, jstring paramsJson) {
    session *s = calloc(1, sizeof *s);
    if (!s) {
        free(rgb);
        throw_oom(env, "stand-in engine: no memory for a session");
        return 0;
    }
    s->eng = e;
    s->w = w;
    s->h = h;
    s->rgb = rgb;
    if (paramsJson) {
        const char *text = (*env)->GetStringUTFChars(env, paramsJson, NULL);
        int bad = !text || json_merge(&s->params, text) != 0;
        if (text) (*env)->ReleaseStringUTFChars(env, paramsJson, text);
        if (bad) {
            json_free(&s->params);
            free(rgb);
            free(s);
            if (text) fail(env, e, "params JSON is not a flat object");
            return 0;
        }
    }
    pthread_mutex_lock(&e->lock);
    e->sessions++;
    pthread_mutex_unlock(&e->lock);
    return (jlong)(intptr_t)s;
}

static float *alloc_rgb(JNIEnv *env, int w, int h) {
    if (w <= 0 || h <= 0) {
        throw_spk(env, "image has no pixels");
        return NULL;
    }
    float *rgb = malloc((size_t)w * (size_t)h * 3 * sizeof(float));
    if (!rgb) throw_oom(env, "stand-in engine: no memory for the image");
    return rgb;
}

JNIEXPORT jlong JNICALL EC(nativeOpen)(JNIEnv *env, jobject self, jlong enginePtr, jfloatArray data,
                                       jint w, jint h, jint channels, jstring paramsJson) {
    (void)self;
    engine *e = ENG(enginePtr);
    if (channels < 1 || !data || (*env)->GetArrayLength(env, data) < (jlong)w * h * channels) {
        fail(env, e, "pixel array shorter than width*height*channels");
        return 0;
    }
    float *rgb = alloc_rgb(env, w, h);
    if (!rgb) return 0;
    size_t n = (size_t)w * (size_t)h;
    if (channels == 3) {
        (*env)->GetFloatArrayRegion(env, data, 0, (jsize)(n * 3), rgb);
    } else {
        jfloat *src = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
        if (!src) { free(rgb); return 0; }
        for (size_t i = 0; i < n; i++)
            for (int c = 0; c < 3; c++) rgb[i * 3 + c] = src[i * (size_t)channels + (channels >= 3 ? (size_t)c : 0)];
        (*env)->ReleasePrimitiveArrayCritical(env, data, src, JNI_ABORT);
    }
    return session_new(env, e, rgb, w, h, paramsJson);
}

JNIEXPORT jlong JNICALL EC(nativeOpenBitmap)(JNIEnv *env, jobject self, jlong enginePtr, jobject bitmap,
                                             jstring paramsJson) {
    (void)self;
    engine *e = ENG(enginePtr);
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID getW = (*env)->GetMethodID(env, cls, "getWidth", "()I");
    jmethodID getH = (*env)->GetMethodID(env, cls, "getHeight", "()I");
    jmethodID getPixels = (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V");
    if (!getW || !getH || !getPixels) return 0;
    jint w = (*env)->CallIntMethod(env, bitmap, getW);
    if ((*env)->ExceptionCheck(env)) return 0;
    jint h = (*env)->CallIntMethod(env, bitmap, getH);
    if ((*env)->ExceptionCheck(env)) return 0;
    float *rgb = alloc_rgb(env, w, h);
    if (!rgb) return 0;
    size_t n = (size_t)w * (size_t)h;
    jintArray pixels = (*env)->NewIntArray(env, (jsize)n);
    if (!pixels) { free(rgb); return 0; }
    (*env)->CallVoidMethod(env, bitmap, getPixels, pixels, 0, w, 0, 0, w, h);
    if ((*env)->ExceptionCheck(env)) { free(rgb); return 0; }
    float lut[256];
    for (int i = 0; i < 256; i++) {
        float v = i / 255.0f;
        lut[i] = v <= 0.04045f ? v / 12.92f : powf((v + 0.055f) / 1.055f, 2.4f);
    }
    jint *px = (*env)->GetIntArrayElements(env, pixels, NULL);
    if (!px) { free(rgb); return 0; }
    for (size_t i = 0; i < n; i++) {
        uint32_t c = (uint32_t)px[i];
        rgb[i * 3] = lut[(c >> 16) & 0xff];
        rgb[i * 3 + 1] = lut[(c >> 8) & 0xff];
        rgb[i * 3 + 2] = lut[c & 0xff];
    }
    (*env)->ReleaseIntArrayElements(env, pixels, px, JNI_ABORT);
    (*env)->DeleteLocalRef(env, pixels);
    return session_new(env, e, rgb, w, h, paramsJson);
}

JNIEXPORT jlong JNICALL EC(nativeOpenRaw)(JNIEnv *env, jobject self, jlong enginePtr, jlong rawHandle,
                                          jstring paramsJson) {
    (void)self;
    int w = 0, h = 0;
    float *rgb = raw_image_copy(rawHandle, &w, &h);
    if (!rgb) {
        throw_oom(env, "stand-in engine: no memory for the RAW image");
        return 0;
    }
    return session_new(env, ENG(enginePtr), rgb, w, h, paramsJson);
}

JNIEXPORT void JNICALL EC(nativeSessionRelease)(JNIEnv *env, jobject self, jlong sessionPtr) {
    (void)env; (void)self;
    session *s = SES(sessionPtr);
    if (!s) return;
    pthread_mutex_lock(&s->eng->lock);
    s->eng->sessions--;
    pthread_mutex_unlock(&s->eng->lock);
    json_free(&s->params);
    free(s->rgb);
    free(s);
}

JNIEXPORT jstring JNICALL EC(nativeSetParams)(JNIEnv *env, jobject self, jlong enginePtr, jlong sessionPtr,
                                              jstring deltaJson) {
    (void)self;
    session *s = SES(sessionPtr);
    const char *text = (*env)->GetStringUTFChars(env, deltaJson, NULL);
    if (!text) return NULL;
    /* Parse into a scratch map first so a malformed delta changes nothing. */
    json_map delta = {0};
    int bad = json_merge(&delta, text);
    (*env)->ReleaseStringUTFChars(env, deltaJson, text);
    for (int i = 0; !bad && i < delta.n; i++) bad = json_set_raw(&s->params, delta.items[i].key, delta.items[i].val);
    int changed = delta.n;
    json_free(&delta);
    if (bad) {
        fail(env, ENG(enginePtr), "params JSON is not a flat object");
        return NULL;
    }
    sbuf b = {0};
    sb_printf(&b, "{\"ok\":true,\"changed\":%d}", changed);
    return sb_jstring(env, &b);
}

JNIEXPORT jstring JNICALL EC(nativeGetParams)(JNIEnv *env, jobject self, jlong enginePtr, jlong sessionPtr) {
    (void)self; (void)enginePtr;
    char *text = json_write(&SES(sessionPtr)->params);
    if (!text) {
        throw_oom(env, "stand-in engine: out of memory writing params");
        return NULL;
    }
    jstring out = (*env)->NewStringUTF(env, text);
    free(text);
    return out;
}

/* ---- analysis ---- */

static int cmp_float(const void *a, const void *b) {
    float x = *(const float *)a, y = *(const float *)b;
    return (x > y) - (x < y);
}

/* Sorted luminance samples of the session (exposure applied); *n gets the count. */
static float *luma_samples(session *s, size_t *n, double mean[3]) {
    char name[32];
    float wt[3];
    json_get_str(&s->params, "input_color_space", name, sizeof name, "sRGB");
    cs_luma_weights(cs_from_name(name), wt);
    float gain = (float)pow(2.0, json_get_num(&s->params, "exposure_compensation_ev", 0));
    size_t total = (size_t)s->w * (size_t)s->h, step = total / 262144 + 1;
    float *v = malloc((total / step + 1) * sizeof(float));
    if (!v) return NULL;
    size_t k = 0;
    mean[0] = mean[1] = mean[2] = 0;
    for (size_t i = 0; i < total; i += step) {
        const float *p = s->rgb + i * 3;
        float y = (wt[0] * p[0] + wt[1] * p[1] + wt[2] * p[2]) * gain;
        v[k++] = y > 0 ? y : 0;
        for (int c = 0; c < 3; c++) mean[c] += p[c] > 0 ? p[c] : 0;
    }
    for (int c = 0; c < 3; c++) mean[c] /= (double)k;
    qsort(v, k, sizeof(float), cmp_float);
    *n = k;
    return v;
}

static double pct_of(const float *v, size_t n, double p) { return v[(size_t)(p * (double)(n - 1) + 0.5)]; }

static double clampd(double v, double lo, double hi) { return v < lo ? lo : v > hi ? hi : v; }

JNIEXPORT jstring JNICALL EC(nativeSolve)(JNIEnv *env, jobject self, jlong enginePtr, jlong sessionPtr,
                                          jstring target) {
    (void)self; (void)enginePtr; (void)target;
    session *s = SES(sessionPtr);
    size_t n;
    double mean[3];
    float *v = luma_samples(s, &n, mean);
    if (!v) {
        throw_oom(env, "stand-in engine: no memory for metering");
        return NULL;
    }
    double median = pct_of(v, n, 0.5);
    free(v);
    double current = json_get_num(&s->params, "exposure_compensation_ev", 0);
    /* Meter the median to mid grey; grey-world neutral filters from the channel means. */
    double ev = median > 1e-6 ? clampd(current + log2(0.18 / median), -6, 6) : current;
    double grey = (mean[0] + mean[1] + mean[2]) / 3;
    double m = grey > 1e-9 && mean[1] > 1e-9 ? clampd(100 * log10(mean[1] / grey), -100, 100) : 0;
    double y = grey > 1e-9 && mean[2] > 1e-9 ? clampd(100 * log10(mean[2] / grey), -100, 100) : 0;
    char num[40];
    fmt_num(num, sizeof num, m);
    json_set_raw(&s->params, "m_filter_neutral", num);
    fmt_num(num, sizeof num, y);
    json_set_raw(&s->params, "y_filter_neutral", num);
    sbuf b = {0};
    sb_cat(&b, "{\"solved_params\":{\"exposure_compensation_ev\":");
    sb_num(&b, ev);
    sb_cat(&b, ",\"m_filter_neutral\":");
    sb_num(&b, m);
    sb_cat(&b, ",\"y_filter_neutral\":");
    sb_num(&b, y);
    sb_cat(&b, "},\"metered_median\":");
    sb_num(&b, median);
    sb_cat(&b, "}");
    return sb_jstring(env, &b);
}

JNIEXPORT jstring JNICALL EC(nativeSceneLatitude)(JNIEnv *env, jobject self, jlong enginePtr, jlong sessionPtr,
                                                  jstring request) {
    (void)self; (void)enginePtr; (void)request;
    size_t n;
    double mean[3];
    float *v = luma_samples(SES(sessionPtr), &n, mean);
    if (!v) {
        throw_oom(env, "stand-in engine: no memory for the scene analysis");
        return NULL;
    }
    /* Scene percentiles in stops around mid grey; pull back what lies beyond +-2 stops. */
    double y1 = pct_of(v, n, 0.01), y99 = pct_of(v, n, 0.99);
    free(v);
    int valid = y99 > 1e-6;
    double p1 = log2((y1 > 1e-6 ? y1 : 1e-6) / 0.18), p99 = valid ? log2(y99 / 0.18) : p1;
    double hi = valid && p99 > 2 ? p99 - 2 : 0, lo = valid && p1 < -2 ? -2 - p1 : 0;
    sbuf b = {0};
    sb_cat(&b, "{\"suggested\":{\"highlight_pull_back\":");
    sb_num(&b, hi);
    sb_cat(&b, ",\"shadow_pull_back\":");
    sb_num(&b, lo);
    sb_cat(&b, "},\"scene\":{\"p1\":");
    sb_num(&b, p1);
    sb_cat(&b, ",\"p99\":");
    sb_num(&b, p99);
    sb_printf(&b, "},\"fit\":{\"valid\":%s,\"params_delta\":{\"scene_latitude_active\":%s,"
                  "\"scene_latitude_norm\":\"power\",\"scene_latitude_highlight_knee\":2.0,"
                  "\"scene_latitude_highlight_room\":",
              valid ? "true" : "false", hi > 0 || lo > 0 ? "true" : "false");
    sb_num(&b, hi);
    sb_cat(&b, ",\"scene_latitude_shadow_knee\":-2.0,\"scene_latitude_shadow_room\":");
    sb_num(&b, lo);
    sb_cat(&b, ",\"scene_latitude_rolloff\":2.0,\"scene_latitude_max_lift\":4.0},\"issues\":[");
    if (!valid) sb_cat(&b, "{\"message\":\"the frame is black: no highlights to measure\"}");
    sb_cat(&b, "]}}");
    return sb_jstring(env, &b);
}

/* ---- rendering ---- */

typedef struct {
    int x0, y0, cw, ch;        /* crop in source pixels */
    int turns, flip_h, flip_v;
    int ow, oh;
} geometry;

static geometry geometry_of(const session *s) {
    geometry g;
    double x = clampd(json_get_num(&s->params, "geometry_crop_x", 0), 0, 1);
    double y = clampd(json_get_num(&s->params, "geometry_crop_y", 0), 0, 1);
    double w = json_get_num(&s->params, "geometry_crop_w", 1), h = json_get_num(&s->params, "geometry_crop_h", 1);
    if (!(w > 0) || w > 1) w = 1;
    if (!(h > 0) || h > 1) h = 1;
    g.x0 = (int)clampd(floor(x * s->w + 0.5), 0, s->w - 1);
    g.y0 = (int)clampd(floor(y * s->h + 0.5), 0, s->h - 1);
    g.cw = (int)clampd(floor(w * s->w + 0.5), 1, s->w - g.x0);
    g.ch = (int)clampd(floor(h * s->h + 0.5), 1, s->h - g.y0);
    g.turns = ((int)json_get_num(&s->params, "geometry_quarter_turns", 0) % 4 + 4) % 4;
    g.flip_h = json_get_bool(&s->params, "geometry_flip_h", 0);
    g.flip_v = json_get_bool(&s->params, "geometry_flip_v", 0);
    g.ow = g.turns & 1 ? g.ch : g.cw;
    g.oh = g.turns & 1 ? g.cw : g.ch;
    return g;
}

/* Output pixel -> source pixel: flips act on the output, quarter turns are clockwise. */
static const float *source_pixel(const session *s, const geometry *g, int ox, int oy) {
    int rx = g->flip_h ? g->ow - 1 - ox : ox, ry = g->flip_v ? g->oh - 1 - oy : oy, sx, sy;
    switch (g->turns) {
    case 1: sx = ry; sy = g->ch - 1 - rx; break;
    case 2: sx = g->cw - 1 - rx; sy = g->ch - 1 - ry; break;
    case 3: sx = g->cw - 1 - ry; sy = rx; break;
    default: sx = rx; sy = ry; break;
    }
    return s->rgb + ((size_t)(g->y0 + sy) * (size_t)s->w + (size_t)(g->x0 + sx)) * 3;
}

enum { JOB_DONE, JOB_CANCELLED, JOB_FAILED };

static void job_end(session *s, int how) {
    engine *e = s->eng;
    pthread_mutex_lock(&e->lock);
    s->running = 0;
    if (strcmp(e->job_id, s->job_id) == 0) {
        e->done = how == JOB_DONE;
        e->cancelled = how == JOB_CANCELLED;
        e->stage = how == JOB_DONE ? "done" : how == JOB_CANCELLED ? "cancelled" : "failed";
        if (how == JOB_DONE) e->pct = 100;
    }
    pthread_mutex_unlock(&e->lock);
}

/* Renders the session into out; returns 0, or -1 with an exception pending. */
static int render(JNIEnv *env, session *s, render_result *out, char job_id[48], double *elapsed) {
    engine *e = s->eng;
    double start = now_ms();
    pthread_mutex_lock(&e->lock);
    e->jobs++;
    snprintf(s->job_id, sizeof s->job_id, "spk-%llx-%u", e->tag & 0xffffffffffffULL, e->jobs);
    memcpy(e->job_id, s->job_id, sizeof e->job_id);
    memcpy(job_id, s->job_id, 48);
    e->pct = 0;
    e->stage = "rendering";
    e->done = e->cancelled = 0;
    s->running = 1;
    __atomic_store_n(&s->cancel, 0, __ATOMIC_SEQ_CST);
    pthread_mutex_unlock(&e->lock);

    char in_name[32], out_name[32];
    json_get_str(&s->params, "input_color_space", in_name, sizeof in_name, "sRGB");
    json_get_str(&s->params, "output_color_space", out_name, sizeof out_name, "sRGB");
    int out_cs = cs_from_name(out_name);
    float m[9];
    cs_matrix(cs_from_name(in_name), out_cs, m);
    float gain = (float)pow(2.0, json_get_num(&s->params, "exposure_compensation_ev", 0));
    for (int i = 0; i < 9; i++) m[i] *= gain;
    geometry g = geometry_of(s);
    uint16_t *px = malloc((size_t)g.ow * (size_t)g.oh * 4 * sizeof(uint16_t));
    if (!px) {
        job_end(s, JOB_FAILED);
        throw_oom(env, "stand-in engine: no memory for the render");
        return -1;
    }
    for (int oy = 0; oy < g.oh; oy++) {
        if (__atomic_load_n(&s->cancel, __ATOMIC_SEQ_CST)) {
            free(px);
            job_end(s, JOB_CANCELLED);
            fail(env, e, "render cancelled");
            return -1;
        }
        uint16_t *row = px + (size_t)oy * (size_t)g.ow * 4;
        for (int ox = 0; ox < g.ow; ox++) {
            const float *p = source_pixel(s, &g, ox, oy);
            for (int c = 0; c < 3; c++) {
                float v = cs_encode(out_cs, m[c * 3] * p[0] + m[c * 3 + 1] * p[1] + m[c * 3 + 2] * p[2]);
                row[ox * 4 + c] = (uint16_t)(v * 65535.0f + 0.5f);
            }
            row[ox * 4 + 3] = 65535;
        }
        pthread_mutex_lock(&e->lock);
        if (strcmp(e->job_id, s->job_id) == 0) e->pct = 100.0 * (oy + 1) / g.oh;
        pthread_mutex_unlock(&e->lock);
    }
    job_end(s, JOB_DONE);
    out->w = g.ow;
    out->h = g.oh;
    out->px = px;
    *elapsed = now_ms() - start;
    return 0;
}

static jobject spk_result(JNIEnv *env, session *s) {
    render_result r;
    char job_id[48];
    double ms;
    if (render(env, s, &r, job_id, &ms) != 0) return NULL;
    jobject result = NULL;
    jsize n = (jsize)((size_t)r.w * (size_t)r.h * 4);
    jshortArray arr = (*env)->NewShortArray(env, n);
    jstring id = arr ? (*env)->NewStringUTF(env, job_id) : NULL;
    jclass cls = id ? (*env)->FindClass(env, SPK_PKG "SpkResult") : NULL;
    jmethodID ctor = cls ? (*env)->GetMethodID(env, cls, "<init>", "([SIIIDZZLjava/lang/String;)V") : NULL;
    if (ctor) {
        (*env)->SetShortArrayRegion(env, arr, 0, n, (const jshort *)r.px);
        result = (*env)->NewObject(env, cls, ctor, arr, r.w, r.h, r.w, ms, JNI_FALSE, JNI_FALSE, id);
    }
    free(r.px);
    return result;
}

static jobject native_result(JNIEnv *env, session *s) {
    render_result r;
    char job_id[48];
    double ms;
    if (render(env, s, &r, job_id, &ms) != 0) return NULL;
    render_result *keep = malloc(sizeof *keep);
    jclass cls = keep ? (*env)->FindClass(env, SPK_PKG "NativeRenderResult") : NULL;
    jmethodID ctor = cls ? (*env)->GetMethodID(env, cls, "<init>", "(JII)V") : NULL;
    jobject result = NULL;
    if (ctor) {
        *keep = r;
        result = (*env)->NewObject(env, cls, ctor, (jlong)(intptr_t)keep, r.w, r.h);
    }
    if (!result) {
        if (!keep) throw_oom(env, "stand-in engine: no memory for the render result");
        free(keep);
        free(r.px);
    }
    return result;
}

JNIEXPORT jobject JNICALL EC(nativeRender)(JNIEnv *env, jobject self, jlong enginePtr, jlong sessionPtr,
                                           jstring tier) {
    (void)self; (void)enginePtr; (void)tier;
    return spk_result(env, SES(sessionPtr));
}

JNIEXPORT jobject JNICALL EC(nativeRenderFull)(JNIEnv *env, jobject self, jlong enginePtr, jlong sessionPtr,
                                               jstring tier) {
    (void)self; (void)enginePtr; (void)tier;
    return spk_result(env, SES(sessionPtr));
}

JNIEXPORT jobject JNICALL EC(nativePreviewStockLut)(JNIEnv *env, jobject self, jlong enginePtr,
                                                    jlong sessionPtr, jstring printStock, jstring tier) {
    (void)self; (void)enginePtr; (void)printStock; (void)tier;
    return spk_result(env, SES(sessionPtr));
}

JNIEXPORT jobject JNICALL EC(nativeExportDi)(JNIEnv *env, jobject self, jlong enginePtr, jlong sessionPtr,
                                             jstring printStock) {
    (void)self; (void)enginePtr; (void)printStock;
    return spk_result(env, SES(sessionPtr));
}

JNIEXPORT jobject JNICALL EC(nativeRenderDigitalIntermediate)(JNIEnv *env, jobject self, jlong enginePtr,
                                                              jlong sessionPtr) {
    (void)self; (void)enginePtr;
    return native_result(env, SES(sessionPtr));
}

JNIEXPORT jobject JNICALL EC(nativeRenderForExport)(JNIEnv *env, jobject self, jlong enginePtr,
                                                    jlong sessionPtr) {
    (void)self; (void)enginePtr;
    return native_result(env, SES(sessionPtr));
}

JNIEXPORT jobject JNICALL EC(nativeRenderExportOnce)(JNIEnv *env, jobject self, jlong enginePtr,
                                                     jlong sessionPtr) {
    (void)self; (void)enginePtr;
    return native_result(env, SES(sessionPtr));
}

JNIEXPORT jobject JNICALL EC(nativeRenderExportResolved)(JNIEnv *env, jobject self, jlong enginePtr,
                                                         jlong sessionPtr, jlong filmSeed, jlong printSeed) {
    (void)self; (void)enginePtr; (void)filmSeed; (void)printSeed;
    return native_result(env, SES(sessionPtr));
}

JNIEXPORT jstring JNICALL EC(nativeOverscanGeometry)(JNIEnv *env, jobject self, jlong enginePtr,
                                                     jlong sessionPtr) {
    (void)self; (void)enginePtr;
    session *s = SES(sessionPtr);
    geometry g = geometry_of(s);
    sbuf b = {0};
    sb_printf(&b, "{\"overscan_active\":false,\"output\":{\"width\":%d,\"height\":%d},"
                  "\"image\":{\"x\":0,\"y\":0,\"width\":%d,\"height\":%d}}", g.ow, g.oh, g.ow, g.oh);
    return sb_jstring(env, &b);
}

JNIEXPORT void JNICALL EC(nativeCancel)(JNIEnv *env, jobject self, jlong sessionPtr, jstring progressId) {
    (void)self;
    session *s = SES(sessionPtr);
    const char *id = progressId ? (*env)->GetStringUTFChars(env, progressId, NULL) : NULL;
    if (progressId && !id) return;
    pthread_mutex_lock(&s->eng->lock);
    if (s->running && (!id || strcmp(id, s->job_id) == 0)) __atomic_store_n(&s->cancel, 1, __ATOMIC_SEQ_CST);
    pthread_mutex_unlock(&s->eng->lock);
    if (id) (*env)->ReleaseStringUTFChars(env, progressId, id);
}

JNIEXPORT jstring JNICALL EC(nativeProgress)(JNIEnv *env, jobject self, jlong enginePtr, jlong sessionPtr,
                                             jstring progressId) {
    (void)self; (void)sessionPtr;
    engine *e = ENG(enginePtr);
    const char *id = progressId ? (*env)->GetStringUTFChars(env, progressId, NULL) : NULL;
    if (progressId && !id) return NULL;
    sbuf b = {0};
    pthread_mutex_lock(&e->lock);
    if (!id || strcmp(id, e->job_id) == 0) {
        sb_cat(&b, "{\"progress_id\":");
        sb_str(&b, e->job_id);
        sb_cat(&b, ",\"pct\":");
        sb_num(&b, e->pct);
        sb_printf(&b, ",\"stage\":\"%s\",\"done\":%s,\"cancelled\":%s}", e->stage, e->done ? "true" : "false",
                  e->cancelled ? "true" : "false");
    } else {
        sb_cat(&b, "{\"progress_id\":");
        sb_str(&b, id);
        sb_cat(&b, ",\"pct\":0,\"stage\":\"unknown\",\"done\":false,\"cancelled\":false}");
    }
    pthread_mutex_unlock(&e->lock);
    if (id) (*env)->ReleaseStringUTFChars(env, progressId, id);
    return sb_jstring(env, &b);
}

/* ---- NativeRenderResult ---- */

JNIEXPORT void JNICALL Java_com_seldetix_android_engine_NativeRenderResult_nativeReadRows(
    JNIEnv *env, jobject self, jlong handle, jint y, jint rows, jshortArray destination) {
    (void)self;
    render_result *r = (render_result *)(intptr_t)handle;
    (*env)->SetShortArrayRegion(env, destination, 0, (jsize)((size_t)r->w * (size_t)rows * 4),
                                (const jshort *)(r->px + (size_t)y * (size_t)r->w * 4));
}

JNIEXPORT void JNICALL Java_com_seldetix_android_engine_NativeRenderResult_nativeRelease(
    JNIEnv *env, jobject self, jlong handle) {
    (void)env; (void)self;
    render_result *r = (render_result *)(intptr_t)handle;
    if (!r) return;
    free(r->px);
    free(r);
}
