/*
 * Stand-in for the native library fastpng of VideoControlImpl, which is not served: pngEncode
 * writes the ARGB pixels as an 8-bit RGB PNG, deflated with zlib, into out and returns its length,
 * or 0 when out is too small.
 */
#include <jni.h>
#include <string.h>
#include <stdlib.h>
#include <zlib.h>

static unsigned char *put32(unsigned char *p, unsigned long v)
{
    p[0] = (unsigned char)(v >> 24);
    p[1] = (unsigned char)(v >> 16);
    p[2] = (unsigned char)(v >> 8);
    p[3] = (unsigned char)v;
    return p + 4;
}

/* Writes the chunk whose type and data stand at p + 4, with its length before and CRC after. */
static unsigned char *chunk(unsigned char *p, unsigned long len)
{
    put32(p, len);
    return put32(p + 8 + len, crc32(crc32(0L, Z_NULL, 0), p + 4, (uInt)(len + 4)));
}

JNIEXPORT jint JNICALL Java_com_zalnoren_mbs_impl_services_media_VideoControlImpl_pngEncode(
    JNIEnv *env, jclass cls, jintArray pixels, jbyteArray out, jint width, jint height, jint caps)
{
    static const unsigned char sig[8] = {137, 'P', 'N', 'G', '\r', '\n', 26, '\n'};
    jsize outlen = (*env)->GetArrayLength(env, out);
    uLong rawlen = (uLong)(width * 3 + 1) * height;
    uLongf zlen;
    unsigned char *raw, *png, *p;
    jint *px;
    jint x, y, result = 0;

    if (width <= 0 || height <= 0 || (*env)->GetArrayLength(env, pixels) < width * height || outlen < 57)
        return 0;
    raw = malloc(rawlen);
    png = malloc(outlen);
    if (raw == NULL || png == NULL)
        goto done;

    px = (*env)->GetIntArrayElements(env, pixels, NULL);
    for (y = 0, p = raw; y < height; y++) {
        *p++ = 0; /* filter: none */
        for (x = 0; x < width; x++) {
            jint c = px[y * width + x];
            *p++ = (unsigned char)(c >> 16);
            *p++ = (unsigned char)(c >> 8);
            *p++ = (unsigned char)c;
        }
    }
    (*env)->ReleaseIntArrayElements(env, pixels, px, JNI_ABORT);

    memcpy(png, sig, 8);
    p = png + 8;
    memcpy(p + 4, "IHDR", 4);
    put32(p + 8, width);
    put32(p + 12, height);
    p[16] = 8;  /* bit depth */
    p[17] = 2;  /* color type: RGB */
    p[18] = p[19] = p[20] = 0; /* deflate, adaptive filters, no interlace */
    p = chunk(p, 13);

    zlen = outlen - (p - png) - 24;
    memcpy(p + 4, "IDAT", 4);
    if (compress2(p + 8, &zlen, raw, rawlen, Z_DEFAULT_COMPRESSION) != Z_OK)
        goto done;
    p = chunk(p, zlen);

    memcpy(p + 4, "IEND", 4);
    p = chunk(p, 0);

    result = (jint)(p - png);
    (*env)->SetByteArrayRegion(env, out, 0, result, (jbyte *)png);
done:
    free(raw);
    free(png);
    return result;
}
