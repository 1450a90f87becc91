/*
 * Stand-in for the app's native engine (libseldetix), not the real renderer.
 * RawDecoder and NativeRawImage natives on top of Debian's LibRaw: RAW files
 * decode to linear ProPhoto RGB floats (camera or user white balance, no
 * auto-brightening), with make, model, lens, focal length, camera multipliers
 * and camera-from-XYZ matrix; the RawDecodeCancellation object is polled from
 * LibRaw's progress callback. Embedded previews come from LibRaw's thumbnail.
 * Lens correction is left out: pixels stay as they are.
 */
#include "seldetix_common.h"

#include <libraw/libraw.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define RD(name) Java_com_seldetix_android_engine_RawDecoder_##name
#define NRI(name) Java_com_seldetix_android_engine_NativeRawImage_##name

/* The plain (non-_r) LibRaw build is linked; decodes are serialized to be safe with it. */
static pthread_mutex_t libraw_lock = PTHREAD_MUTEX_INITIALIZER;

typedef struct {
    int w, h;
    float *rgb;                /* linear ProPhoto */
} raw_image;

typedef struct {
    char make[64], model[64], lens[128];
    float focal, cam_mul[4], cam_xyz[9];
} raw_meta;

typedef struct {
    JNIEnv *env;
    jobject cancellation;
    jmethodID is_cancelled;
    pthread_t thread;
    int state;                 /* 0 running, 1 cancelled, 2 Java exception pending */
} cancel_ctx;

static int poll_cancel(cancel_ctx *c) {
    /* LibRaw may report progress from its OpenMP workers; only the JNI thread may call Java. */
    if (c->state || !c->cancellation || !pthread_equal(pthread_self(), c->thread)) return c->state;
    jboolean cancelled = (*c->env)->CallBooleanMethod(c->env, c->cancellation, c->is_cancelled);
    if ((*c->env)->ExceptionCheck(c->env)) c->state = 2;
    else if (cancelled) c->state = 1;
    return c->state;
}

static int progress_cb(void *data, enum LibRaw_progress stage, int iteration, int expected) {
    (void)stage; (void)iteration; (void)expected;
    return poll_cancel(data) != 0;
}

static int cancel_init(JNIEnv *env, jobject cancellation, cancel_ctx *c) {
    memset(c, 0, sizeof *c);
    c->env = env;
    c->thread = pthread_self();
    if (!cancellation) return 0;
    jclass cls = (*env)->GetObjectClass(env, cancellation);
    c->is_cancelled = (*env)->GetMethodID(env, cls, "isCancelled", "()Z");
    if (!c->is_cancelled) return -1;
    c->cancellation = cancellation;
    return poll_cancel(c) ? -1 : 0;
}

/* Throws for a LibRaw error code unless a cancellation already decided the outcome. */
static void raw_fail(JNIEnv *env, cancel_ctx *c, int rc) {
    if (c->state == 2) return;
    if (c->state == 1 || rc == LIBRAW_CANCELLED_BY_CALLBACK) {
        throw_spk(env, "RAW decode cancelled");
        return;
    }
    char message[160];
    snprintf(message, sizeof message, "unreadable RAW file (LibRaw: %s)", libraw_strerror(rc));
    if (rc == LIBRAW_UNSUFFICIENT_MEMORY) throw_oom(env, message);
    else throw_spk(env, message);
}

/* LibRaw text fields may hold any bytes; Java wants modified UTF-8. */
static void ascii_copy(char *dst, size_t size, const char *src) {
    size_t i = 0;
    for (; src[i] && i + 1 < size; i++) dst[i] = (unsigned char)src[i] < 0x80 ? src[i] : '?';
    dst[i] = 0;
}

/* Camera-from-XYZ, row-major 3x3: LibRaw's table entry, else the DNG ColorMatrix (D65 preferred). */
static void camera_matrix(const libraw_data_t *lr, float out[9]) {
    int any = 0, pick = lr->color.dng_color[1].illuminant == 21 ? 1 : 0;
    for (int i = 0; i < 9; i++) any |= (out[i] = lr->color.cam_xyz[i / 3][i % 3]) != 0;
    if (any) return;
    for (int i = 0; i < 9; i++) any |= lr->color.dng_color[pick].colormatrix[i / 3][i % 3] != 0;
    if (!any) pick = 1 - pick;
    for (int i = 0; i < 9; i++) out[i] = lr->color.dng_color[pick].colormatrix[i / 3][i % 3];
}

/* LibRaw's default handler prints data errors to stderr; the failure code says enough. */
static void quiet_data_error(void *data, const char *file, const int offset) {
    (void)data; (void)file; (void)offset;
}

static libraw_data_t *raw_open(JNIEnv *env, const char *path, cancel_ctx *c) {
    libraw_data_t *lr = libraw_init(0);
    if (!lr) {
        throw_oom(env, "stand-in engine: LibRaw init failed");
        return NULL;
    }
    libraw_set_progress_handler(lr, progress_cb, c);
    libraw_set_dataerror_handler(lr, quiet_data_error, NULL);
    int rc = libraw_open_file(lr, path);
    if (rc == LIBRAW_SUCCESS && poll_cancel(c)) rc = LIBRAW_CANCELLED_BY_CALLBACK;
    if (rc != LIBRAW_SUCCESS) {
        raw_fail(env, c, rc);
        libraw_close(lr);
        return NULL;
    }
    return lr;
}

static void area_resize(const float *src, int w, int h, float *dst, int nw, int nh) {
    for (int oy = 0; oy < nh; oy++) {
        int y0 = (int)((long long)oy * h / nh), y1 = (int)((long long)(oy + 1) * h / nh);
        if (y1 <= y0) y1 = y0 + 1;
        for (int ox = 0; ox < nw; ox++) {
            int x0 = (int)((long long)ox * w / nw), x1 = (int)((long long)(ox + 1) * w / nw);
            if (x1 <= x0) x1 = x0 + 1;
            double sum[3] = {0, 0, 0};
            for (int y = y0; y < y1; y++)
                for (int x = x0; x < x1; x++)
                    for (int k = 0; k < 3; k++) sum[k] += src[((size_t)y * (size_t)w + (size_t)x) * 3 + (size_t)k];
            double n = (double)(y1 - y0) * (x1 - x0);
            for (int k = 0; k < 3; k++) dst[((size_t)oy * (size_t)nw + (size_t)ox) * 3 + (size_t)k] = (float)(sum[k] / n);
        }
    }
}

/* Size that fits the long edge into maxEdge (0 = keep). */
static void fit_size(int w, int h, int maxEdge, int *nw, int *nh) {
    int longEdge = w > h ? w : h;
    *nw = w;
    *nh = h;
    if (maxEdge <= 0 || longEdge <= maxEdge) return;
    double scale = (double)maxEdge / longEdge;
    *nw = (int)(w * scale + 0.5);
    *nh = (int)(h * scale + 0.5);
    if (*nw < 1) *nw = 1;
    if (*nh < 1) *nh = 1;
}

/*
 * Decodes path to linear ProPhoto floats, at most maxEdge on the long edge (0 = full size).
 * Returns NULL with an exception pending on failure.
 */
static float *decode_linear(JNIEnv *env, jstring jpath, int half, int maxEdge, jfloatArray userMul,
                            jobject cancellation, int *w, int *h, raw_meta *meta) {
    cancel_ctx c;
    float mul[4] = {0, 0, 0, 0};
    if (userMul && (*env)->GetArrayLength(env, userMul) >= 4) (*env)->GetFloatArrayRegion(env, userMul, 0, 4, mul);
    if (cancel_init(env, cancellation, &c) != 0) {
        raw_fail(env, &c, LIBRAW_CANCELLED_BY_CALLBACK);
        return NULL;
    }
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (!path) return NULL;
    float *out = NULL;
    pthread_mutex_lock(&libraw_lock);
    libraw_data_t *lr = raw_open(env, path, &c);
    if (lr) {
        libraw_output_params_t *p = &lr->params;
        p->output_color = 4;   /* ProPhoto */
        p->gamm[0] = 1.0;
        p->gamm[1] = 1.0;      /* linear */
        p->output_bps = 16;
        p->no_auto_bright = 1;
        p->highlight = 0;
        int shortEdge = lr->sizes.width < lr->sizes.height ? lr->sizes.width : lr->sizes.height;
        int longEdge = lr->sizes.width + lr->sizes.height - shortEdge;
        p->half_size = half || (maxEdge > 0 && longEdge / 2 >= maxEdge);
        if (mul[0] > 0 && mul[1] > 0 && mul[2] > 0) {
            for (int i = 0; i < 4; i++) p->user_mul[i] = mul[i] > 0 ? mul[i] : mul[1];
            p->use_camera_wb = 0;
        } else {
            p->use_camera_wb = 1;
        }
        int rc = libraw_unpack(lr);
        if (rc == LIBRAW_SUCCESS) rc = libraw_dcraw_process(lr);
        libraw_processed_image_t *img = NULL;
        if (rc == LIBRAW_SUCCESS) img = libraw_dcraw_make_mem_image(lr, &rc);
        if (rc == LIBRAW_SUCCESS && img && img->type == LIBRAW_IMAGE_BITMAP && img->bits == 16) {
            int iw = img->width, ih = img->height, colors = img->colors;
            size_t n = (size_t)iw * (size_t)ih;
            float *full = malloc(n * 3 * sizeof(float));
            if (full) {
                const uint16_t *src = (const uint16_t *)img->data;
                for (size_t i = 0; i < n; i++)
                    for (int k = 0; k < 3; k++)
                        full[i * 3 + (size_t)k] = src[i * (size_t)colors + (size_t)(colors >= 3 ? k : 0)] / 65535.0f;
                fit_size(iw, ih, maxEdge, w, h);
                if (*w == iw && *h == ih) {
                    out = full;
                } else if ((out = malloc((size_t)*w * (size_t)*h * 3 * sizeof(float))) != NULL) {
                    area_resize(full, iw, ih, out, *w, *h);
                    free(full);
                } else {
                    free(full);
                }
            }
            if (!out) throw_oom(env, "stand-in engine: no memory for the RAW pixels");
        } else if (rc == LIBRAW_SUCCESS) {
            throw_spk(env, "unreadable RAW file (LibRaw gave no 16-bit RGB image)");
        } else {
            raw_fail(env, &c, rc);
        }
        if (img) libraw_dcraw_clear_mem(img);
        if (out && meta) {
            ascii_copy(meta->make, sizeof meta->make, lr->idata.make);
            ascii_copy(meta->model, sizeof meta->model, lr->idata.model);
            ascii_copy(meta->lens, sizeof meta->lens, lr->lens.Lens[0] ? lr->lens.Lens : lr->lens.makernotes.Lens);
            meta->focal = lr->other.focal_len;
            for (int i = 0; i < 4; i++) meta->cam_mul[i] = lr->color.cam_mul[i];
            if (meta->cam_mul[3] == 0) meta->cam_mul[3] = meta->cam_mul[1];
            camera_matrix(lr, meta->cam_xyz);
        }
        libraw_close(lr);
    }
    pthread_mutex_unlock(&libraw_lock);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return out;
}

static jfloatArray float_array(JNIEnv *env, const float *v, size_t n) {
    jfloatArray a = (*env)->NewFloatArray(env, (jsize)n);
    if (a) (*env)->SetFloatArrayRegion(env, a, 0, (jsize)n, v);
    return a;
}

JNIEXPORT jstring JNICALL RD(nativeDecoderIdentity)(JNIEnv *env, jobject self) {
    (void)self;
    char id[96];
    snprintf(id, sizeof id, "libraw-%s; linear-prophoto-16; stand-in", libraw_version());
    return (*env)->NewStringUTF(env, id);
}

JNIEXPORT jobject JNICALL RD(nativeDecodeRaw)(JNIEnv *env, jobject self, jstring path, jboolean halfSize,
                                              jfloatArray userMul, jobject cancellation) {
    (void)self;
    int w, h;
    raw_meta m;
    float *rgb = decode_linear(env, path, halfSize, 0, userMul, cancellation, &w, &h, &m);
    if (!rgb) return NULL;
    jobject result = NULL;
    jfloatArray pixels = float_array(env, rgb, (size_t)w * (size_t)h * 3);
    free(rgb);
    jfloatArray mul = pixels ? float_array(env, m.cam_mul, 4) : NULL;
    jfloatArray xyz = mul ? float_array(env, m.cam_xyz, 9) : NULL;
    jstring make = xyz ? (*env)->NewStringUTF(env, m.make) : NULL;
    jstring model = make ? (*env)->NewStringUTF(env, m.model) : NULL;
    jstring lens = model ? (*env)->NewStringUTF(env, m.lens) : NULL;
    jclass cls = lens ? (*env)->FindClass(env, SPK_PKG "RawDecodeResult") : NULL;
    jmethodID ctor = cls ? (*env)->GetMethodID(env, cls, "<init>",
        "(II[FLjava/lang/String;Ljava/lang/String;Ljava/lang/String;F[F[F)V") : NULL;
    if (ctor) result = (*env)->NewObject(env, cls, ctor, w, h, pixels, make, model, lens, m.focal, mul, xyz);
    return result;
}

JNIEXPORT jobject JNICALL RD(nativeDecodeForExport)(JNIEnv *env, jobject self, jstring path, jint maxLongEdge,
                                                    jfloatArray userMul, jobject cancellation) {
    (void)self;
    raw_meta m;
    raw_image *img = calloc(1, sizeof *img);
    if (!img) {
        throw_oom(env, "stand-in engine: no memory for the RAW image");
        return NULL;
    }
    img->rgb = decode_linear(env, path, 0, maxLongEdge, userMul, cancellation, &img->w, &img->h, &m);
    if (!img->rgb) {
        free(img);
        return NULL;
    }
    jfloatArray xyz = float_array(env, m.cam_xyz, 9);
    jstring make = xyz ? (*env)->NewStringUTF(env, m.make) : NULL;
    jstring model = make ? (*env)->NewStringUTF(env, m.model) : NULL;
    jstring lens = model ? (*env)->NewStringUTF(env, m.lens) : NULL;
    jclass cls = lens ? (*env)->FindClass(env, SPK_PKG "NativeRawImage") : NULL;
    jmethodID ctor = cls ? (*env)->GetMethodID(env, cls, "<init>",
        "(JIILjava/lang/String;Ljava/lang/String;Ljava/lang/String;F[F)V") : NULL;
    jobject result = ctor ? (*env)->NewObject(env, cls, ctor, (jlong)(intptr_t)img, img->w, img->h, make, model,
                                              lens, m.focal, xyz) : NULL;
    if (!result) {
        free(img->rgb);
        free(img);
    }
    return result;
}

JNIEXPORT jfloatArray JNICALL RD(nativeReadCameraMatrix)(JNIEnv *env, jobject self, jstring jpath) {
    (void)self;
    cancel_ctx c;
    cancel_init(env, NULL, &c);
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (!path) return NULL;
    float xyz[9];
    pthread_mutex_lock(&libraw_lock);
    libraw_data_t *lr = raw_open(env, path, &c);
    if (lr) {
        camera_matrix(lr, xyz);
        libraw_close(lr);
    }
    pthread_mutex_unlock(&libraw_lock);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return lr ? float_array(env, xyz, 9) : NULL;
}

JNIEXPORT jboolean JNICALL RD(nativeApplyLensCorrection)(JNIEnv *env, jobject self, jfloatArray rgb, jint w,
                                                         jint h, jstring model, jfloatArray distTerms,
                                                         jfloatArray vigK, jfloat tcaVr, jfloat tcaVb) {
    (void)env; (void)self; (void)rgb; (void)w; (void)h; (void)model; (void)distTerms; (void)vigK;
    (void)tcaVr; (void)tcaVb;
    return JNI_FALSE; /* no correction in the stand-in */
}

/* The embedded thumbnail, unpacked; NULL with an exception pending on failure. */
static libraw_processed_image_t *thumbnail(JNIEnv *env, jstring jpath, jobject cancellation) {
    cancel_ctx c;
    if (cancel_init(env, cancellation, &c) != 0) {
        raw_fail(env, &c, LIBRAW_CANCELLED_BY_CALLBACK);
        return NULL;
    }
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (!path) return NULL;
    libraw_processed_image_t *img = NULL;
    pthread_mutex_lock(&libraw_lock);
    libraw_data_t *lr = raw_open(env, path, &c);
    if (lr) {
        int rc = libraw_unpack_thumb(lr);
        if (rc == LIBRAW_SUCCESS && poll_cancel(&c)) rc = LIBRAW_CANCELLED_BY_CALLBACK;
        if (rc == LIBRAW_SUCCESS) img = libraw_dcraw_make_mem_thumb(lr, &rc);
        if (rc != LIBRAW_SUCCESS || !img) {
            if (img) libraw_dcraw_clear_mem(img);
            img = NULL;
            if (rc == LIBRAW_SUCCESS) rc = LIBRAW_NO_THUMBNAIL;
            raw_fail(env, &c, rc);
        }
        libraw_close(lr);
    }
    pthread_mutex_unlock(&libraw_lock);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return img;
}

JNIEXPORT jbyteArray JNICALL RD(nativeCameraPreview)(JNIEnv *env, jobject self, jstring path,
                                                     jobject cancellation) {
    (void)self;
    libraw_processed_image_t *img = thumbnail(env, path, cancellation);
    if (!img) return NULL;
    jbyteArray bytes = NULL;
    if (img->type != LIBRAW_IMAGE_JPEG) throw_spk(env, "the RAW file embeds no JPEG preview");
    else if ((bytes = (*env)->NewByteArray(env, (jsize)img->data_size)) != NULL)
        (*env)->SetByteArrayRegion(env, bytes, 0, (jsize)img->data_size, (const jbyte *)img->data);
    libraw_dcraw_clear_mem(img);
    return bytes;
}

JNIEXPORT jobject JNICALL RD(nativeDisplayPreview)(JNIEnv *env, jobject self, jstring path, jint longEdge,
                                                   jobject cancellation) {
    (void)self;
    libraw_processed_image_t *img = thumbnail(env, path, cancellation);
    if (!img) return NULL;
    jobject bitmap = NULL;
    jclass bitmapClass = (*env)->FindClass(env, "android/graphics/Bitmap");
    if (bitmapClass && img->type == LIBRAW_IMAGE_JPEG) {
        /* Decode the JPEG with the platform's BitmapFactory. */
        jclass factory = (*env)->FindClass(env, "android/graphics/BitmapFactory");
        jmethodID decode = factory ? (*env)->GetStaticMethodID(env, factory, "decodeByteArray",
                                                               "([BII)Landroid/graphics/Bitmap;") : NULL;
        jbyteArray bytes = decode ? (*env)->NewByteArray(env, (jsize)img->data_size) : NULL;
        if (bytes) {
            (*env)->SetByteArrayRegion(env, bytes, 0, (jsize)img->data_size, (const jbyte *)img->data);
            bitmap = (*env)->CallStaticObjectMethod(env, factory, decode, bytes, 0, (jint)img->data_size);
            if (!bitmap && !(*env)->ExceptionCheck(env)) throw_spk(env, "the RAW file's preview is not decodable");
        }
    } else if (bitmapClass && img->type == LIBRAW_IMAGE_BITMAP && img->bits == 8) {
        size_t n = (size_t)img->width * img->height;
        jintArray argb = (*env)->NewIntArray(env, (jsize)n);
        jint *px = argb ? (*env)->GetIntArrayElements(env, argb, NULL) : NULL;
        if (px) {
            for (size_t i = 0; i < n; i++) {
                const unsigned char *s = img->data + i * img->colors;
                int r = s[0], g = img->colors >= 3 ? s[1] : r, b = img->colors >= 3 ? s[2] : r;
                px[i] = (jint)(0xff000000u | (unsigned)r << 16 | (unsigned)g << 8 | (unsigned)b);
            }
            (*env)->ReleaseIntArrayElements(env, argb, px, 0);
            jclass configClass = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
            jfieldID field = configClass ? (*env)->GetStaticFieldID(env, configClass, "ARGB_8888",
                                                                    "Landroid/graphics/Bitmap$Config;") : NULL;
            jobject config = field ? (*env)->GetStaticObjectField(env, configClass, field) : NULL;
            jmethodID create = config ? (*env)->GetStaticMethodID(env, bitmapClass, "createBitmap",
                "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;") : NULL;
            if (create)
                bitmap = (*env)->CallStaticObjectMethod(env, bitmapClass, create, argb, (jint)img->width,
                                                        (jint)img->height, config);
        }
    } else if (bitmapClass) {
        throw_spk(env, "the RAW file's preview has an unsupported format");
    }
    libraw_dcraw_clear_mem(img);
    if (!bitmap || (*env)->ExceptionCheck(env)) return NULL;
    /* Scale down to longEdge. */
    jmethodID getW = (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I");
    jmethodID getH = (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I");
    if (!getW || !getH) return NULL;
    jint bw = (*env)->CallIntMethod(env, bitmap, getW);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jint bh = (*env)->CallIntMethod(env, bitmap, getH);
    if ((*env)->ExceptionCheck(env)) return NULL;
    int nw, nh;
    fit_size(bw, bh, longEdge, &nw, &nh);
    if (nw == bw && nh == bh) return bitmap;
    jmethodID scale = (*env)->GetStaticMethodID(env, bitmapClass, "createScaledBitmap",
        "(Landroid/graphics/Bitmap;IIZ)Landroid/graphics/Bitmap;");
    jobject scaled = scale ? (*env)->CallStaticObjectMethod(env, bitmapClass, scale, bitmap, nw, nh, JNI_TRUE) : NULL;
    if (!scaled) return NULL;
    jmethodID recycle = (*env)->GetMethodID(env, bitmapClass, "recycle", "()V");
    if (recycle && !(*env)->IsSameObject(env, scaled, bitmap)) (*env)->CallVoidMethod(env, bitmap, recycle);
    return scaled;
}

/* ---- NativeRawImage ---- */

float *raw_image_copy(jlong handle, int *w, int *h) {
    raw_image *img = (raw_image *)(intptr_t)handle;
    size_t bytes = (size_t)img->w * (size_t)img->h * 3 * sizeof(float);
    float *copy = malloc(bytes);
    if (!copy) return NULL;
    memcpy(copy, img->rgb, bytes);
    *w = img->w;
    *h = img->h;
    return copy;
}

JNIEXPORT jintArray JNICALL NRI(nativeResize)(JNIEnv *env, jobject self, jlong handle, jint maxLongEdge) {
    (void)self;
    raw_image *img = (raw_image *)(intptr_t)handle;
    int nw, nh;
    fit_size(img->w, img->h, maxLongEdge, &nw, &nh);
    if (nw != img->w || nh != img->h) {
        float *dst = malloc((size_t)nw * (size_t)nh * 3 * sizeof(float));
        if (!dst) {
            throw_oom(env, "stand-in engine: no memory to resize the RAW image");
            return NULL;
        }
        area_resize(img->rgb, img->w, img->h, dst, nw, nh);
        free(img->rgb);
        img->rgb = dst;
        img->w = nw;
        img->h = nh;
    }
    jint size[2] = {img->w, img->h};
    jintArray out = (*env)->NewIntArray(env, 2);
    if (out) (*env)->SetIntArrayRegion(env, out, 0, 2, size);
    return out;
}

JNIEXPORT void JNICALL NRI(nativeCorrectLens)(JNIEnv *env, jobject self, jlong handle, jstring model,
                                              jfloatArray distTerms, jfloatArray vigK, jfloat tcaVr, jfloat tcaVb) {
    (void)env; (void)self; (void)handle; (void)model; (void)distTerms; (void)vigK; (void)tcaVr; (void)tcaVb;
    /* No lens correction in the stand-in: the pixels stay as they are. */
}

JNIEXPORT jfloatArray JNICALL NRI(nativeCopySmallLinearRgb)(JNIEnv *env, jobject self, jlong handle) {
    (void)self;
    raw_image *img = (raw_image *)(intptr_t)handle;
    return float_array(env, img->rgb, (size_t)img->w * (size_t)img->h * 3);
}

JNIEXPORT void JNICALL NRI(nativeRelease)(JNIEnv *env, jobject self, jlong handle) {
    (void)env; (void)self;
    raw_image *img = (raw_image *)(intptr_t)handle;
    if (!img) return;
    free(img->rgb);
    free(img);
}
