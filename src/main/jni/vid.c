/*
 * JNI glue of GenerateVideoTask.generateVideo: writes the recorded scene as an MP4 with FFmpeg's
 * libraries. The splash comes first, then every logged frame composited with its layers by
 * FramesSet.createComposition, 80 ms a frame (40 ms while speaking); each fragment's sound plays
 * from the fragment's first frame until the next fragment starts, as the in-app replay does.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/channel_layout.h>
#include <libavutil/opt.h>
#include <libswresample/swresample.h>
#include <libswscale/swscale.h>

#define TAG "vid"
#define TICKS_PER_SECOND 25          /* one tick = 40 ms */
#define SPLASH_TICKS 25              /* the splash shows for one second */
#define AUDIO_RATE 44100
#define SAMPLES_PER_TICK (AUDIO_RATE / TICKS_PER_SECOND)

typedef struct {
    jmethodID incrementProgress;
    jmethodID isCancelled;
    jmethodID getFramesSetsArray;
    jmethodID getSoundPath;
    jmethodID isSpeaking;
    jmethodID getStartFrameIndex;
    jmethodID getFinishFrameIndex;
    jmethodID createComposition;
} JavaMethods;

typedef struct {
    AVFormatContext *output;
    AVCodecContext *video;
    AVCodecContext *audio;
    AVStream *videoStream;
    AVStream *audioStream;
    AVFrame *videoFrame;
    AVFrame *audioFrame;
    AVPacket *packet;
    struct SwsContext *scaler;
    int64_t nextVideoPts;
    int64_t nextAudioPts;
    float *track;                    /* the whole audio track, mono at AUDIO_RATE */
    int64_t trackLength;
} Encoder;

static void logError(const char *what, int error) {
    char text[AV_ERROR_MAX_STRING_SIZE] = "";
    av_strerror(error, text, sizeof(text));
    fprintf(stderr, "%s: %s failed: %s\n", TAG, what, text);
}

/* Decodes the first picture of an image file (JPEG or PNG). */
static AVFrame *decodeImage(const char *path) {
    AVFormatContext *input = NULL;
    AVCodecContext *decoder = NULL;
    AVPacket *packet = av_packet_alloc();
    AVFrame *frame = av_frame_alloc();
    int done = 0;
    int error = avformat_open_input(&input, path, NULL, NULL);
    if (error >= 0) {
        error = avformat_find_stream_info(input, NULL);
    }
    if (error >= 0 && input->nb_streams == 0) {
        error = AVERROR_INVALIDDATA;
    }
    if (error >= 0) {
        const AVCodec *codec = avcodec_find_decoder(input->streams[0]->codecpar->codec_id);
        decoder = codec != NULL ? avcodec_alloc_context3(codec) : NULL;
        error = decoder != NULL ? avcodec_parameters_to_context(decoder, input->streams[0]->codecpar) : AVERROR_DECODER_NOT_FOUND;
        if (error >= 0) {
            error = avcodec_open2(decoder, codec, NULL);
        }
    }
    while (error >= 0 && !done && av_read_frame(input, packet) >= 0) {
        error = avcodec_send_packet(decoder, packet);
        av_packet_unref(packet);
        if (error >= 0) {
            done = avcodec_receive_frame(decoder, frame) >= 0;
        }
    }
    if (error >= 0 && !done && avcodec_send_packet(decoder, NULL) >= 0) {
        done = avcodec_receive_frame(decoder, frame) >= 0;
    }
    if (!done) {
        fprintf(stderr, "%s: can't decode image %s\n", TAG, path);
        av_frame_free(&frame);
    }
    avcodec_free_context(&decoder);
    avformat_close_input(&input);
    av_packet_free(&packet);
    return frame;
}

/* Decodes a whole sound file as mono float samples at AUDIO_RATE; returns the sample count or -1. */
static int64_t decodeSound(const char *path, float **samples) {
    AVFormatContext *input = NULL;
    AVCodecContext *decoder = NULL;
    SwrContext *resampler = NULL;
    AVPacket *packet = av_packet_alloc();
    AVFrame *frame = av_frame_alloc();
    AVChannelLayout mono = AV_CHANNEL_LAYOUT_MONO;
    const AVCodec *codec = NULL;
    int64_t count = 0;
    int64_t capacity = AUDIO_RATE;
    int streamIndex = -1;
    int error = avformat_open_input(&input, path, NULL, NULL);
    float *result = malloc(capacity * sizeof(float));

    if (error >= 0) {
        error = avformat_find_stream_info(input, NULL);
    }
    if (error >= 0) {
        error = streamIndex = av_find_best_stream(input, AVMEDIA_TYPE_AUDIO, -1, -1, &codec, 0);
    }
    if (error >= 0) {
        decoder = avcodec_alloc_context3(codec);
        error = avcodec_parameters_to_context(decoder, input->streams[streamIndex]->codecpar);
    }
    if (error >= 0) {
        error = avcodec_open2(decoder, codec, NULL);
    }
    if (error >= 0) {
        error = swr_alloc_set_opts2(&resampler, &mono, AV_SAMPLE_FMT_FLT, AUDIO_RATE,
                &decoder->ch_layout, decoder->sample_fmt, decoder->sample_rate, 0, NULL);
    }
    if (error >= 0) {
        error = swr_init(resampler);
    }
    while (error >= 0) {
        int finished = av_read_frame(input, packet) < 0;
        if (!finished && packet->stream_index != streamIndex) {
            av_packet_unref(packet);
            continue;
        }
        error = avcodec_send_packet(decoder, finished ? NULL : packet);
        av_packet_unref(packet);
        while (error >= 0 && avcodec_receive_frame(decoder, frame) >= 0) {
            int room = swr_get_out_samples(resampler, frame->nb_samples);
            if (count + room > capacity) {
                capacity = (count + room) * 2;
                result = realloc(result, capacity * sizeof(float));
            }
            uint8_t *out = (uint8_t *) (result + count);
            int converted = swr_convert(resampler, &out, room, (const uint8_t **) frame->extended_data, frame->nb_samples);
            if (converted > 0) {
                count += converted;
            }
            av_frame_unref(frame);
        }
        if (finished) {
            break;
        }
        /* a packet the decoder rejects is skipped, as players do */
        error = 0;
    }
    if (error < 0) {
        logError(path, error);
        free(result);
        result = NULL;
        count = -1;
    }
    swr_free(&resampler);
    avcodec_free_context(&decoder);
    avformat_close_input(&input);
    av_frame_free(&frame);
    av_packet_free(&packet);
    *samples = result;
    return count;
}

/* Sends one frame (NULL to flush) to an encoder and writes the packets it gives. */
static int encode(Encoder *e, AVCodecContext *codec, AVStream *stream, AVFrame *frame) {
    int error = avcodec_send_frame(codec, frame);
    while (error >= 0) {
        error = avcodec_receive_packet(codec, e->packet);
        if (error == AVERROR(EAGAIN) || error == AVERROR_EOF) {
            return 0;
        }
        if (error >= 0) {
            if (codec == e->video && e->packet->duration == 0) {
                /* each picture lasts one tick */
                e->packet->duration = 1;
            }
            av_packet_rescale_ts(e->packet, codec->time_base, stream->time_base);
            e->packet->stream_index = stream->index;
            error = av_interleaved_write_frame(e->output, e->packet);
        }
    }
    logError("encoding", error);
    return error;
}

/* Encodes the audio track up to the given tick (to its end with a negative tick). */
static int encodeAudioUntil(Encoder *e, int64_t tick) {
    int64_t limit = tick < 0 ? e->trackLength : tick * SAMPLES_PER_TICK;
    int error = 0;
    while (error >= 0 && e->nextAudioPts < limit && e->nextAudioPts < e->trackLength) {
        int size = e->audio->frame_size;
        int64_t left = e->trackLength - e->nextAudioPts;
        if (left < size) {
            size = (int) left;
        }
        error = av_frame_make_writable(e->audioFrame);
        if (error >= 0) {
            e->audioFrame->nb_samples = size;
            memcpy(e->audioFrame->data[0], e->track + e->nextAudioPts, size * sizeof(float));
            e->audioFrame->pts = e->nextAudioPts;
            e->nextAudioPts += size;
            error = encode(e, e->audio, e->audioStream, e->audioFrame);
        }
    }
    return error;
}

/* Scales a picture to the video size and writes it for the given number of ticks. */
static int writePicture(Encoder *e, AVFrame *picture, int ticks) {
    int error;
    e->scaler = sws_getCachedContext(e->scaler, picture->width, picture->height, picture->format,
            e->video->width, e->video->height, AV_PIX_FMT_YUV420P, SWS_BICUBIC, NULL, NULL, NULL);
    if (e->scaler == NULL) {
        return AVERROR(EINVAL);
    }
    error = av_frame_make_writable(e->videoFrame);
    if (error < 0) {
        return error;
    }
    sws_scale(e->scaler, (const uint8_t * const *) picture->data, picture->linesize, 0, picture->height,
            e->videoFrame->data, e->videoFrame->linesize);
    for (int i = 0; i < ticks && error >= 0; i++) {
        /* a new buffer each tick: the encoder may still hold the last one */
        error = av_frame_make_writable(e->videoFrame);
        if (error >= 0) {
            e->videoFrame->pts = e->nextVideoPts++;
            error = encode(e, e->video, e->videoStream, e->videoFrame);
        }
        if (error >= 0) {
            error = encodeAudioUntil(e, e->nextVideoPts);
        }
    }
    return error;
}

static int openVideo(Encoder *e, int width, int height) {
    const AVCodec *codec = avcodec_find_encoder_by_name("libx264");
    if (codec == NULL) {
        codec = avcodec_find_encoder(AV_CODEC_ID_MPEG4);
    }
    if (codec == NULL) {
        return AVERROR_ENCODER_NOT_FOUND;
    }
    e->videoStream = avformat_new_stream(e->output, NULL);
    e->video = avcodec_alloc_context3(codec);
    /* 4:2:0 needs even sizes */
    e->video->width = width & ~1;
    e->video->height = height & ~1;
    e->video->pix_fmt = AV_PIX_FMT_YUV420P;
    e->video->time_base = (AVRational) {1, TICKS_PER_SECOND};
    e->video->framerate = (AVRational) {TICKS_PER_SECOND, 1};
    e->video->gop_size = TICKS_PER_SECOND * 2;
    e->video->bit_rate = 1000000;
    if (e->output->oformat->flags & AVFMT_GLOBALHEADER) {
        e->video->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    }
    av_opt_set(e->video->priv_data, "preset", "veryfast", 0);
    int error = avcodec_open2(e->video, codec, NULL);
    if (error >= 0) {
        error = avcodec_parameters_from_context(e->videoStream->codecpar, e->video);
        e->videoStream->time_base = e->video->time_base;
    }
    if (error >= 0) {
        e->videoFrame = av_frame_alloc();
        e->videoFrame->format = e->video->pix_fmt;
        e->videoFrame->width = e->video->width;
        e->videoFrame->height = e->video->height;
        error = av_frame_get_buffer(e->videoFrame, 0);
    }
    return error;
}

static int openAudio(Encoder *e) {
    AVChannelLayout mono = AV_CHANNEL_LAYOUT_MONO;
    const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_AAC);
    if (codec == NULL) {
        return AVERROR_ENCODER_NOT_FOUND;
    }
    e->audioStream = avformat_new_stream(e->output, NULL);
    e->audio = avcodec_alloc_context3(codec);
    e->audio->sample_fmt = AV_SAMPLE_FMT_FLTP;
    e->audio->sample_rate = AUDIO_RATE;
    av_channel_layout_copy(&e->audio->ch_layout, &mono);
    e->audio->bit_rate = 64000;
    e->audio->time_base = (AVRational) {1, AUDIO_RATE};
    if (e->output->oformat->flags & AVFMT_GLOBALHEADER) {
        e->audio->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    }
    int error = avcodec_open2(e->audio, codec, NULL);
    if (error >= 0) {
        error = avcodec_parameters_from_context(e->audioStream->codecpar, e->audio);
        e->audioStream->time_base = e->audio->time_base;
    }
    if (error >= 0) {
        e->audioFrame = av_frame_alloc();
        e->audioFrame->format = e->audio->sample_fmt;
        e->audioFrame->sample_rate = AUDIO_RATE;
        av_channel_layout_copy(&e->audioFrame->ch_layout, &mono);
        e->audioFrame->nb_samples = e->audio->frame_size;
        error = av_frame_get_buffer(e->audioFrame, 0);
    }
    return error;
}

static void closeEncoder(Encoder *e) {
    avcodec_free_context(&e->video);
    avcodec_free_context(&e->audio);
    av_frame_free(&e->videoFrame);
    av_frame_free(&e->audioFrame);
    av_packet_free(&e->packet);
    sws_freeContext(e->scaler);
    if (e->output != NULL) {
        avio_closep(&e->output->pb);
        avformat_free_context(e->output);
    }
    free(e->track);
}

static int lookUpMethods(JNIEnv *env, jobject task, JavaMethods *m) {
    jclass taskClass = (*env)->GetObjectClass(env, task);
    jclass fragmentClass = (*env)->FindClass(env, "com/bridetro/talkingsmeshariki/video/log/VideoFragment");
    jclass setClass = fragmentClass != NULL ? (*env)->FindClass(env, "com/bridetro/talkingsmeshariki/video/log/FramesSet") : NULL;
    if (setClass == NULL) {
        return 0;
    }
    m->incrementProgress = (*env)->GetMethodID(env, taskClass, "incrementProgress", "()V");
    m->isCancelled = (*env)->GetMethodID(env, taskClass, "isCancelled", "()Z");
    m->getFramesSetsArray = (*env)->GetMethodID(env, fragmentClass, "getFramesSetsArray", "()[Lcom/bridetro/talkingsmeshariki/video/log/FramesSet;");
    m->getSoundPath = (*env)->GetMethodID(env, fragmentClass, "getSoundPath", "()Ljava/lang/String;");
    m->isSpeaking = (*env)->GetMethodID(env, fragmentClass, "isSpeaking", "()Z");
    m->getStartFrameIndex = (*env)->GetMethodID(env, setClass, "getStartFrameIndex", "()I");
    m->getFinishFrameIndex = (*env)->GetMethodID(env, setClass, "getFinishFrameIndex", "()I");
    m->createComposition = (*env)->GetMethodID(env, setClass, "createComposition", "(Landroid/content/Context;I)Ljava/lang/String;");
    return !(*env)->ExceptionCheck(env);
}

/* Ticks each frame of the fragment lasts, and how many frames it logged. */
static int fragmentFrames(JNIEnv *env, JavaMethods *m, jobject fragment, int *ticksPerFrame) {
    jobjectArray sets = (*env)->CallObjectMethod(env, fragment, m->getFramesSetsArray);
    int frames = 0;
    jsize count = sets != NULL ? (*env)->GetArrayLength(env, sets) : 0;
    for (jsize i = 0; i < count; i++) {
        jobject set = (*env)->GetObjectArrayElement(env, sets, i);
        frames += (*env)->CallIntMethod(env, set, m->getFinishFrameIndex) - (*env)->CallIntMethod(env, set, m->getStartFrameIndex) + 1;
        (*env)->DeleteLocalRef(env, set);
    }
    (*env)->DeleteLocalRef(env, sets);
    *ticksPerFrame = (*env)->CallBooleanMethod(env, fragment, m->isSpeaking) ? 1 : 2;
    return frames;
}

/* Lays each fragment's sound into the track, from its first frame until the next fragment. */
static void buildTrack(JNIEnv *env, JavaMethods *m, jobjectArray fragments, int64_t firstTick, Encoder *e) {
    jsize count = (*env)->GetArrayLength(env, fragments);
    int64_t tick = firstTick;
    int ticksPerFrame;

    for (jsize i = 0; i < count; i++) {
        jobject fragment = (*env)->GetObjectArrayElement(env, fragments, i);
        tick += (int64_t) fragmentFrames(env, m, fragment, &ticksPerFrame) * ticksPerFrame;
        (*env)->DeleteLocalRef(env, fragment);
    }
    e->trackLength = tick * SAMPLES_PER_TICK;
    e->track = calloc(e->trackLength > 0 ? e->trackLength : 1, sizeof(float));

    tick = firstTick;
    for (jsize i = 0; i < count; i++) {
        jobject fragment = (*env)->GetObjectArrayElement(env, fragments, i);
        int64_t ticks = (int64_t) fragmentFrames(env, m, fragment, &ticksPerFrame) * ticksPerFrame;
        jstring soundPath = (*env)->CallObjectMethod(env, fragment, m->getSoundPath);
        if (ticks > 0 && soundPath != NULL) {
            const char *path = (*env)->GetStringUTFChars(env, soundPath, NULL);
            float *samples = NULL;
            int64_t length = decodeSound(path, &samples);
            if (length > ticks * SAMPLES_PER_TICK) {
                length = ticks * SAMPLES_PER_TICK;
            }
            if (length > 0) {
                memcpy(e->track + tick * SAMPLES_PER_TICK, samples, length * sizeof(float));
            }
            free(samples);
            (*env)->ReleaseStringUTFChars(env, soundPath, path);
        }
        tick += ticks;
        (*env)->DeleteLocalRef(env, soundPath);
        (*env)->DeleteLocalRef(env, fragment);
    }
}

/* Writes every logged frame; returns 1 when cancelled, a negative error, or 0. */
static int writeFrames(JNIEnv *env, jobject task, JavaMethods *m, jobjectArray fragments, jobject context, Encoder *e) {
    jsize count = (*env)->GetArrayLength(env, fragments);
    int error = 0;
    for (jsize i = 0; i < count && error == 0; i++) {
        jobject fragment = (*env)->GetObjectArrayElement(env, fragments, i);
        int ticks = (*env)->CallBooleanMethod(env, fragment, m->isSpeaking) ? 1 : 2;
        jobjectArray sets = (*env)->CallObjectMethod(env, fragment, m->getFramesSetsArray);
        jsize setCount = sets != NULL ? (*env)->GetArrayLength(env, sets) : 0;
        for (jsize s = 0; s < setCount && error == 0; s++) {
            jobject set = (*env)->GetObjectArrayElement(env, sets, s);
            int finish = (*env)->CallIntMethod(env, set, m->getFinishFrameIndex);
            for (int index = (*env)->CallIntMethod(env, set, m->getStartFrameIndex); index <= finish && error == 0; index++) {
                if ((*env)->CallBooleanMethod(env, task, m->isCancelled)) {
                    error = 1;
                    break;
                }
                jstring composition = (*env)->CallObjectMethod(env, set, m->createComposition, context, index);
                if ((*env)->ExceptionCheck(env) || composition == NULL) {
                    error = AVERROR_EXTERNAL;
                    break;
                }
                const char *path = (*env)->GetStringUTFChars(env, composition, NULL);
                AVFrame *picture = decodeImage(path);
                (*env)->ReleaseStringUTFChars(env, composition, path);
                (*env)->DeleteLocalRef(env, composition);
                if (picture == NULL) {
                    error = AVERROR_INVALIDDATA;
                    break;
                }
                error = writePicture(e, picture, ticks);
                av_frame_free(&picture);
                (*env)->CallVoidMethod(env, task, m->incrementProgress);
                if ((*env)->ExceptionCheck(env)) {
                    error = AVERROR_EXTERNAL;
                }
            }
            (*env)->DeleteLocalRef(env, set);
        }
        (*env)->DeleteLocalRef(env, sets);
        (*env)->DeleteLocalRef(env, fragment);
    }
    return error;
}

JNIEXPORT jint JNICALL Java_com_bridetro_talkingsmeshariki_video_log_GenerateVideoTask_generateVideo(JNIEnv *env, jobject thiz, jobjectArray fragments, jobject context, jint frameWidth, jint frameHeight, jstring splashPath, jstring outputPath) {
    JavaMethods methods;
    Encoder encoder;
    AVFrame *splash = NULL;
    int headerWritten = 0;
    int error;
    const char *output = (*env)->GetStringUTFChars(env, outputPath, NULL);

    memset(&encoder, 0, sizeof(encoder));
    av_log_set_level(AV_LOG_ERROR);
    if (output == NULL || !lookUpMethods(env, thiz, &methods)) {
        if (output != NULL) {
            (*env)->ReleaseStringUTFChars(env, outputPath, output);
        }
        return -1;
    }
    if (splashPath != NULL) {
        const char *path = (*env)->GetStringUTFChars(env, splashPath, NULL);
        splash = decodeImage(path);
        (*env)->ReleaseStringUTFChars(env, splashPath, path);
    }
    buildTrack(env, &methods, fragments, splash != NULL ? SPLASH_TICKS : 0, &encoder);

    encoder.packet = av_packet_alloc();
    error = avformat_alloc_output_context2(&encoder.output, NULL, "mp4", output);
    if (error >= 0) {
        error = openVideo(&encoder, frameWidth, frameHeight);
    }
    if (error >= 0) {
        error = openAudio(&encoder);
    }
    if (error >= 0) {
        error = avio_open(&encoder.output->pb, output, AVIO_FLAG_WRITE);
    }
    if (error >= 0) {
        error = avformat_write_header(encoder.output, NULL);
        headerWritten = error >= 0;
    }
    if (error >= 0 && splash != NULL) {
        error = writePicture(&encoder, splash, SPLASH_TICKS);
    }
    if (error >= 0) {
        error = writeFrames(env, thiz, &methods, fragments, context, &encoder);
    }
    if (error == 0) {
        error = encodeAudioUntil(&encoder, -1);
    }
    if (error == 0) {
        error = encode(&encoder, encoder.video, encoder.videoStream, NULL);
    }
    if (error == 0) {
        error = encode(&encoder, encoder.audio, encoder.audioStream, NULL);
    }
    if (headerWritten) {
        int trailer = av_write_trailer(encoder.output);
        if (error == 0) {
            error = trailer;
        }
    }
    if (error < 0) {
        logError("generateVideo", error);
    }
    av_frame_free(&splash);
    closeEncoder(&encoder);
    if (error != 0) {
        /* a cancelled or failed generation leaves no file */
        unlink(output);
    }
    (*env)->ReleaseStringUTFChars(env, outputPath, output);
    return error < 0 ? -1 : error;
}
