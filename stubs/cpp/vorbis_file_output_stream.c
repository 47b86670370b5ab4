/*
 * JNI part of the small working replacement for com.evritix.io.VorbisFileOutputStream (outside
 * code that no registry serves; see stubs/com/evritix/io/VorbisFileOutputStream.java): encodes
 * interleaved 16-bit samples into an Ogg Vorbis file through Debian's libvorbisenc.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <vorbis/vorbisenc.h>

#define JNI(name) Java_com_evritix_io_VorbisFileOutputStream_##name

typedef struct {
    FILE *file;
    int channels;
    ogg_stream_state os;
    vorbis_info vi;
    vorbis_comment vc;
    vorbis_dsp_state vd;
    vorbis_block vb;
} encoder_t;

/* Writes the pages that are full (all pending ones when flush). Returns 0 on success. */
static int write_pages(encoder_t *e, int flush)
{
    ogg_page og;

    while (flush ? ogg_stream_flush(&e->os, &og) : ogg_stream_pageout(&e->os, &og))
        if (fwrite(og.header, 1, og.header_len, e->file) != (size_t) og.header_len
                || fwrite(og.body, 1, og.body_len, e->file) != (size_t) og.body_len)
            return -1;
    return 0;
}

/* Encodes the analysed blocks into packets and pages. */
static int drain(encoder_t *e)
{
    ogg_packet op;

    while (vorbis_analysis_blockout(&e->vd, &e->vb) == 1) {
        vorbis_analysis(&e->vb, NULL);
        vorbis_bitrate_addblock(&e->vb);
        while (vorbis_bitrate_flushpacket(&e->vd, &op)) {
            ogg_stream_packetin(&e->os, &op);
            if (write_pages(e, 0) != 0)
                return -1;
        }
    }
    return 0;
}

JNIEXPORT jlong JNICALL JNI(nativeOpen)(JNIEnv *env, jclass cls, jstring jpath, jint channels,
                                        jint rate, jfloat quality)
{
    encoder_t *e;
    const char *path;
    ogg_packet header, comment, codebooks;

    if (jpath == NULL || channels < 1 || (e = calloc(1, sizeof *e)) == NULL)
        return 0;
    vorbis_info_init(&e->vi);
    if (vorbis_encode_init_vbr(&e->vi, channels, rate, quality) != 0) {
        vorbis_info_clear(&e->vi);
        free(e);
        return 0;
    }
    path = (*env)->GetStringUTFChars(env, jpath, NULL);
    e->file = path ? fopen(path, "wb") : NULL;
    if (path)
        (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (e->file == NULL) {
        vorbis_info_clear(&e->vi);
        free(e);
        return 0;
    }
    e->channels = channels;
    vorbis_comment_init(&e->vc);
    vorbis_analysis_init(&e->vd, &e->vi);
    vorbis_block_init(&e->vd, &e->vb);
    ogg_stream_init(&e->os, rand());
    vorbis_analysis_headerout(&e->vd, &e->vc, &header, &comment, &codebooks);
    ogg_stream_packetin(&e->os, &header);
    ogg_stream_packetin(&e->os, &comment);
    ogg_stream_packetin(&e->os, &codebooks);
    write_pages(e, 1);  /* the audio starts on a page of its own */
    return (jlong) (intptr_t) e;
}

/* length counts samples of all channels together, as interleaved in data */
JNIEXPORT jint JNICALL JNI(nativeWrite)(JNIEnv *env, jclass cls, jlong handle, jshortArray data,
                                        jint offset, jint length)
{
    encoder_t *e = (encoder_t *) (intptr_t) handle;
    int frames = length / e->channels, i, c;
    jshort *samples;
    float **buffer;

    if (frames <= 0)  /* 0 frames would tell the encoder the stream ended */
        return 0;
    samples = malloc((size_t) frames * e->channels * sizeof *samples);
    if (samples == NULL)
        return -1;
    (*env)->GetShortArrayRegion(env, data, offset, frames * e->channels, samples);
    if ((*env)->ExceptionCheck(env)) {
        free(samples);
        return -1;
    }
    buffer = vorbis_analysis_buffer(&e->vd, frames);
    for (i = 0; i < frames; i++)
        for (c = 0; c < e->channels; c++)
            buffer[c][i] = samples[i * e->channels + c] / 32768.f;
    free(samples);
    vorbis_analysis_wrote(&e->vd, frames);
    return drain(e);
}

/* Ends the stream, writes the last pages and frees the encoder. */
JNIEXPORT jint JNICALL JNI(nativeClose)(JNIEnv *env, jclass cls, jlong handle)
{
    encoder_t *e = (encoder_t *) (intptr_t) handle;
    int result;

    vorbis_analysis_wrote(&e->vd, 0);
    result = drain(e);
    if (result == 0)
        result = write_pages(e, 1);
    ogg_stream_clear(&e->os);
    vorbis_block_clear(&e->vb);
    vorbis_dsp_clear(&e->vd);
    vorbis_comment_clear(&e->vc);
    vorbis_info_clear(&e->vi);
    if (fclose(e->file) != 0)
        result = -1;
    free(e);
    return result;
}
