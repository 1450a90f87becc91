/*
 * Stand-in for the app's native engine (libseldetix), not the real renderer.
 * NativeCurveGrade: the app's own CPU grade, done the way Grade.gradeAt does it
 * in Kotlin, driven by the uniform arrays Grade, ToneCurves, ColorAdjustments,
 * ChannelMixer and ColorWheels build. Reentrant: every call works on its own
 * copies of the arrays. And NativeJpegEncoder, which reports itself unavailable
 * so JPEG export takes the Kotlin Bitmap.compress path.
 */
#include "seldetix_common.h"

#include <math.h>
#include <stdlib.h>
#include <string.h>

#define NCG(name) Java_com_seldetix_android_engine_NativeCurveGrade_##name

#define MID_GREY 0.4614f
#define CURVE_SIZE 1025

/* uniforms[25] layout (Grade.nativeUniforms) */
enum {
    U_WB = 0, U_EXPOSURE = 3, U_CONTRAST = 4, U_BRIGHTNESS = 5, U_SATURATION = 6, U_HIGHLIGHTS = 7,
    U_SHADOWS = 8, U_BLACK = 9, U_WHITE = 10, U_CB_SHADOW = 11, U_CB_MID = 14, U_CB_HIGH = 17,
    U_VIG_AMOUNT = 20, U_VIG_SIZE = 21, U_VIG_FEATHER = 22, U_CURVES = 23, U_BASIC_IDENTITY = 24, U_COUNT = 25
};
/* colors[53] layout: ColorAdjustments (26) + ChannelMixer (10) + ColorWheels (17) */
enum {
    C_VIBRANCE = 0, C_HSL = 1, C_HUE = 2, C_SAT = 10, C_LUM = 18,
    C_MIXER = 26, C_MATRIX = 27, C_WHEELS = 36, C_OFFSETS = 37, C_LIGHT = 49, C_COUNT = 53
};

static const float HSL_CENTRES[8] = {0, 30, 60, 120, 180, 240, 270, 300};

typedef struct {
    float u[U_COUNT], c[C_COUNT];
    float *curves;             /* 5 x 1025 */
    float *vignette;           /* 1025 or NULL */
    const float *brightness;   /* 3 x 65536 or NULL */
    float point_span;
    int balance_neutral;
} grade;

static float clampf(float v, float lo, float hi) { return v < lo ? lo : v > hi ? hi : v; }
static float luma(float r, float g, float b) { return r * 0.2126f + g * 0.7152f + b * 0.0722f; }
static float pow0(float v, float e) { return (float)pow(v > 0 ? v : 0, e); }

static float tone_position(float l) {
    float m = clampf(MID_GREY, 0.001f, 0.999f);
    return l <= m ? l * 0.5f / m : 0.5f + (l - m) * 0.5f / (1.0f - m);
}

static float curve(const grade *g, float x, int index) {
    float y = clampf(x, 0, 1) * 1024;
    int lower = (int)y, upper = lower + 1 < 1024 ? lower + 1 : 1024;
    float f = y - lower;
    const float *row = g->curves + index * CURVE_SIZE;
    return row[lower] * (1 - f) + row[upper] * f;
}

static void apply_curves(const grade *g, float *out) {
    if (g->u[U_CURVES] == 0) return;
    float l = luma(out[0], out[1], out[2]);
    float ratio = l > 1e-4f ? curve(g, l, 1) / l : 1.0f;
    for (int c = 0; c < 3; c++) out[c] = curve(g, curve(g, clampf(out[c] * ratio, 0, 1), 0), 2 + c);
}

/* ColorAdjustments.apply */
static void apply_colors(const grade *g, float *rgb) {
    const float *v = g->c;
    float r = rgb[0], gg = rgb[1], b = rgb[2];
    if (v[C_VIBRANCE] != 0) {
        float peak = fmaxf(r, fmaxf(gg, b)), floor_ = fminf(r, fminf(gg, b));
        float sat = peak > 0.0001f ? clampf((peak - floor_) / peak, 0, 1) : 0;
        float l = luma(r, gg, b), gain = 1 + v[C_VIBRANCE] * (1 - sat);
        if (gain < 0) gain = 0;
        r = l + (r - l) * gain;
        gg = l + (gg - l) * gain;
        b = l + (b - l) * gain;
    }
    if (v[C_HSL] != 0) {
        float l = luma(r, gg, b);
        float x = r - l - ((gg - l) + (b - l)) * 0.5f, y = ((gg - l) - (b - l)) * 0.8660254f;
        float chroma = sqrtf(x * x + y * y);
        if (chroma >= 1e-6f) {
            float hue = atan2f(y, x) * (180.0f / 3.14159265f);
            if (hue < 0) hue += 360;
            int band = 0;
            while (band < 7 && hue >= HSL_CENTRES[band + 1]) band++;
            int next = (band + 1) % 8;
            float end = band == 7 ? 360.0f : HSL_CENTRES[next];
            float f = clampf((hue - HSL_CENTRES[band]) / (end - HSL_CENTRES[band]), 0, 1);
            float smooth = f * f * (3 - 2 * f);
#define MIX(offset) (v[(offset) + band] * (1 - smooth) + v[(offset) + next] * smooth)
            float theta = MIX(C_HUE), shift = 1 + MIX(C_SAT);
            if (shift < 0) shift = 0;
            float c = cosf(theta), s = sinf(theta);
            float rx = (x * c - y * s) * shift, ry = (x * s + y * c) * shift / 0.8660254f;
            float blue = -0.4252f * rx - 0.643f * ry;
            float influence = clampf(chroma / 0.2f, 0, 1), fade = influence * influence * (3 - 2 * influence);
            float lgain = 1 + 0.5f * MIX(C_LUM) * fade;
#undef MIX
            gg = (l + 0.5f * (ry + blue)) * lgain;
            b = (l + 0.5f * (blue - ry)) * lgain;
            r = (l + rx + 0.5f * blue) * lgain;
        }
    }
    rgb[0] = r; rgb[1] = gg; rgb[2] = b;
}

/* ChannelMixer.apply */
static void apply_mixer(const grade *g, float *rgb) {
    const float *m = g->c + C_MATRIX;
    float r = rgb[0], gg = rgb[1], b = rgb[2];
    rgb[0] = m[0] * r + m[1] * gg + m[2] * b;
    rgb[1] = m[3] * r + m[4] * gg + m[5] * b;
    rgb[2] = m[6] * r + m[7] * gg + m[8] * b;
}

/* ColorWheels.apply */
static void apply_wheels(const grade *g, float *rgb, float sw, float mw, float hw) {
    const float *o = g->c + C_OFFSETS, *light = g->c + C_LIGHT;
    float gain = light[0] + 1 + light[1] * sw + light[2] * mw + light[3] * hw;
    for (int c = 0; c < 3; c++) rgb[c] = (rgb[c] + o[c] + o[c + 3] * sw + o[c + 6] * mw + o[c + 9] * hw) * gain;
}

/* Grade.grade */
static void grade_pixel(const grade *g, unsigned ri, unsigned gi, unsigned bi, float *out) {
    const float *u = g->u;
    float er = ri / 65535.0f, eg = gi / 65535.0f, eb = bi / 65535.0f;
    if (u[U_BASIC_IDENTITY] != 0) {
        out[0] = er; out[1] = eg; out[2] = eb;
        apply_curves(g, out);
        return;
    }
    float rr, gg, bb;
    if (g->brightness) {
        rr = g->brightness[ri]; gg = g->brightness[65536 + gi]; bb = g->brightness[131072 + bi];
    } else {
        rr = er * u[U_WB]; gg = eg * u[U_WB + 1]; bb = eb * u[U_WB + 2];
        if (u[U_EXPOSURE] != 1) { rr *= u[U_EXPOSURE]; gg *= u[U_EXPOSURE]; bb *= u[U_EXPOSURE]; }
        if (u[U_CONTRAST] != 0) {
            float k = 1 + u[U_CONTRAST] * 1.2f;
            rr = (rr - MID_GREY) * k + MID_GREY; gg = (gg - MID_GREY) * k + MID_GREY; bb = (bb - MID_GREY) * k + MID_GREY;
        }
        if (u[U_BRIGHTNESS] != 0) {
            float e = 1 / (1 + u[U_BRIGHTNESS] * 0.8f);
            rr = pow0(rr, e); gg = pow0(gg, e); bb = pow0(bb, e);
        }
    }
    float shadows = u[U_SHADOWS], highlights = u[U_HIGHLIGHTS];
    float t = shadows != 0 || highlights != 0 ? tone_position(luma(rr, gg, bb)) : 0;
    if (shadows != 0) {
        float s = 1 - t, w = s * s * 0.25f * shadows;
        rr += w * (1 - rr); gg += w * (1 - gg); bb += w * (1 - bb);
    }
    if (highlights != 0) {
        float h = t * t * 0.25f * highlights;
        if (highlights > 0) { rr += h * (1 - rr); gg += h * (1 - gg); bb += h * (1 - bb); }
        else { rr += h * rr; gg += h * gg; bb += h * bb; }
    }
    rr = (rr - u[U_BLACK]) / g->point_span;
    gg = (gg - u[U_BLACK]) / g->point_span;
    bb = (bb - u[U_BLACK]) / g->point_span;
    float l = luma(rr, gg, bb), sat = u[U_SATURATION];
    rr = (rr - l) * sat + l; gg = (gg - l) * sat + l; bb = (bb - l) * sat + l;
    float final_luma = l;
    if (g->c[C_VIBRANCE] != 0 || g->c[C_HSL] != 0) {
        out[0] = rr; out[1] = gg; out[2] = bb;
        apply_colors(g, out);
        rr = out[0]; gg = out[1]; bb = out[2];
        final_luma = luma(rr, gg, bb);
    }
    if (g->c[C_MIXER] != 0) {
        out[0] = rr; out[1] = gg; out[2] = bb;
        apply_mixer(g, out);
        rr = out[0]; gg = out[1]; bb = out[2];
        final_luma = luma(rr, gg, bb);
    }
    const float *cs = u + U_CB_SHADOW, *cm = u + U_CB_MID, *ch = u + U_CB_HIGH;
    if (g->c[C_WHEELS] != 0) {
        float tone = clampf(tone_position(final_luma), 0, 1);
        float s = 1 - tone, sw = s * s, hw = tone * tone, mw = fmaxf(1 - sw - hw, 0);
        out[0] = rr + cs[0] * sw + cm[0] * mw + ch[0] * hw;
        out[1] = gg + cs[1] * sw + cm[1] * mw + ch[1] * hw;
        out[2] = bb + cs[2] * sw + cm[2] * mw + ch[2] * hw;
        apply_wheels(g, out, sw, mw, hw);
        for (int c = 0; c < 3; c++) out[c] = clampf(out[c], 0, 1);
        apply_curves(g, out);
        return;
    }
    if (g->balance_neutral) {
        out[0] = clampf(rr, 0, 1); out[1] = clampf(gg, 0, 1); out[2] = clampf(bb, 0, 1);
        apply_curves(g, out);
        return;
    }
    float tone = clampf(tone_position(final_luma), 0, 1);
    float s = 1 - tone, sw = s * s, hw = tone * tone, mw = fmaxf(1 - sw - hw, 0);
    out[0] = clampf(rr + cs[0] * sw + cm[0] * mw + ch[0] * hw, 0, 1);
    out[1] = clampf(gg + cs[1] * sw + cm[1] * mw + ch[1] * hw, 0, 1);
    out[2] = clampf(bb + cs[2] * sw + cm[2] * mw + ch[2] * hw, 0, 1);
    apply_curves(g, out);
}

/* Grade.gradeAt: the grade plus the vignette gain at pixel (x, y) of a width x height frame. */
static void grade_at(const grade *g, const uint16_t *p, float *out, int x, int y, int width, int height) {
    grade_pixel(g, p[0], p[1], p[2], out);
    if (!g->vignette) return;
    float px = (x * 2.0f + 1.0f) / width - 1.0f, py = (y * 2.0f + 1.0f) / height - 1.0f;
    float radius = 0.08f + clampf(g->u[U_VIG_SIZE], 0, 1) * 0.85f;
    float t = clampf((px * px + py * py - radius * radius) / (0.08f + clampf(g->u[U_VIG_FEATHER], 0, 1) * 1.7f), 0, 1);
    float gain = g->vignette[(int)(t * 1024.0f + 0.5f)];
    out[0] *= gain; out[1] *= gain; out[2] *= gain;
}

/* Copies the uniforms and the input strip; returns the strip or NULL with an exception pending. */
static uint16_t *grade_load(JNIEnv *env, grade *g, jshortArray input, jint offset, jint width, jint rows,
                            jfloatArray uniforms, jfloatArray curves, jfloatArray colors, jfloatArray vignette,
                            jobject brightness) {
    memset(g, 0, sizeof *g);
    size_t n = (size_t)width * (size_t)rows;
    g->curves = malloc(5 * CURVE_SIZE * sizeof(float));
    g->vignette = vignette ? malloc(CURVE_SIZE * sizeof(float)) : NULL;
    uint16_t *px = malloc(n * 4 * sizeof(uint16_t) + 1);
    if (!g->curves || (vignette && !g->vignette) || !px) {
        free(g->curves); free(g->vignette); free(px);
        throw_oom(env, "stand-in engine: no memory for the grade");
        return NULL;
    }
    (*env)->GetFloatArrayRegion(env, uniforms, 0, U_COUNT, g->u);
    (*env)->GetFloatArrayRegion(env, colors, 0, C_COUNT, g->c);
    (*env)->GetFloatArrayRegion(env, curves, 0, 5 * CURVE_SIZE, g->curves);
    if (vignette) (*env)->GetFloatArrayRegion(env, vignette, 0, CURVE_SIZE, g->vignette);
    (*env)->GetShortArrayRegion(env, input, offset, (jsize)(n * 4), (jshort *)px);
    if (brightness) g->brightness = (*env)->GetDirectBufferAddress(env, brightness);
    if ((*env)->ExceptionCheck(env)) {
        free(g->curves); free(g->vignette); free(px);
        return NULL;
    }
    g->point_span = fmaxf(1 - g->u[U_BLACK] - g->u[U_WHITE], 0.05f);
    g->balance_neutral = 1;
    for (int i = U_CB_SHADOW; i < U_CB_HIGH + 3; i++) if (g->u[i] != 0) g->balance_neutral = 0;
    return px;
}

static void grade_free(grade *g, uint16_t *px) {
    free(g->curves);
    free(g->vignette);
    free(px);
}

JNIEXPORT void JNICALL NCG(apply)(JNIEnv *env, jobject self, jshortArray input, jint offset, jint width,
                                  jint height, jint y, jint rows, jfloatArray uniforms, jfloatArray curves,
                                  jfloatArray colors, jfloatArray vignette, jobject brightness, jfloatArray output) {
    (void)self;
    grade g;
    uint16_t *px = grade_load(env, &g, input, offset, width, rows, uniforms, curves, colors, vignette, brightness);
    if (!px) return;
    size_t n = (size_t)width * (size_t)rows;
    float *out = malloc(n * 3 * sizeof(float) + 1);
    if (!out) {
        grade_free(&g, px);
        throw_oom(env, "stand-in engine: no memory for the grade");
        return;
    }
    for (size_t i = 0; i < n; i++)
        grade_at(&g, px + i * 4, out + i * 3, (int)(i % (size_t)width), y + (int)(i / (size_t)width), width, height);
    (*env)->SetFloatArrayRegion(env, output, 0, (jsize)(n * 3), out);
    free(out);
    grade_free(&g, px);
}

static int quantize(float v) {
    int q = (int)(v * 255.0f + 0.5f);
    return q < 0 ? 0 : q > 255 ? 255 : q;
}

JNIEXPORT void JNICALL NCG(applyArgb)(JNIEnv *env, jobject self, jshortArray input, jint offset, jint width,
                                      jint height, jint y, jint rows, jfloatArray uniforms, jfloatArray curves,
                                      jfloatArray colors, jfloatArray vignette, jobject brightness,
                                      jintArray output, jintArray histogram, jboolean scalarTone) {
    (void)self; (void)scalarTone; /* the uniforms already say which stages are neutral */
    grade g;
    uint16_t *px = grade_load(env, &g, input, offset, width, rows, uniforms, curves, colors, vignette, brightness);
    if (!px) return;
    size_t n = (size_t)width * (size_t)rows;
    jint *out = malloc(n * sizeof(jint) + 1);
    jint hist[768];
    if (!out) {
        grade_free(&g, px);
        throw_oom(env, "stand-in engine: no memory for the grade");
        return;
    }
    (*env)->GetIntArrayRegion(env, histogram, 0, 768, hist);
    for (size_t i = 0; i < n && !(*env)->ExceptionCheck(env); i++) {
        float v[3];
        grade_at(&g, px + i * 4, v, (int)(i % (size_t)width), y + (int)(i / (size_t)width), width, height);
        int r = quantize(v[0]), gg = quantize(v[1]), b = quantize(v[2]);
        out[i] = (jint)(0xff000000u | (unsigned)r << 16 | (unsigned)gg << 8 | (unsigned)b);
        hist[r]++;
        hist[256 + gg]++;
        hist[512 + b]++;
    }
    (*env)->SetIntArrayRegion(env, output, 0, (jsize)n, out);
    (*env)->SetIntArrayRegion(env, histogram, 0, 768, hist);
    free(out);
    grade_free(&g, px);
}

JNIEXPORT void JNICALL NCG(prepareBrightness)(JNIEnv *env, jobject self, jfloatArray uniforms, jobject channels) {
    (void)self;
    float u[U_COUNT];
    (*env)->GetFloatArrayRegion(env, uniforms, 0, U_COUNT, u);
    float *table = (*env)->GetDirectBufferAddress(env, channels);
    if ((*env)->ExceptionCheck(env)) return;
    if (!table) {
        throw_class(env, "java/lang/IllegalArgumentException", "brightness buffer must be direct");
        return;
    }
    float e = 1 / (1 + u[U_BRIGHTNESS] * 0.8f);
    for (int c = 0; c < 3; c++)
        for (int k = 0; k < 65536; k++) {
            float x = k / 65535.0f * u[U_WB + c];
            x *= u[U_EXPOSURE] == 1 ? 1.0f : u[U_EXPOSURE];
            if (u[U_CONTRAST] != 0) x = (x - MID_GREY) * (1 + u[U_CONTRAST] * 1.2f) + MID_GREY;
            table[c * 65536 + k] = pow0(x, e);
        }
}

/* ---- NativeJpegEncoder ---- */

JNIEXPORT jboolean JNICALL Java_com_seldetix_android_engine_NativeJpegEncoder_nativeAvailable(JNIEnv *env,
                                                                                             jobject self) {
    (void)env; (void)self;
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_seldetix_android_engine_NativeJpegEncoder_nativeEncode(
    JNIEnv *env, jobject self, jint fd, jint width, jint height, jint quality, jobject output) {
    (void)self; (void)fd; (void)width; (void)height; (void)quality; (void)output;
    throw_class(env, "java/lang/UnsupportedOperationException", "the stand-in engine has no JPEG encoder");
}
