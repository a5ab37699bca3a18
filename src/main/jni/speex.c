/*
 * JNI glue of com.bridetro.speex.Speex: Speex's preprocessor (denoise + voice activity detection)
 * from libspeexdsp. The Java side holds no state, so the one preprocessor state lives here.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <speex/speex_preprocess.h>

static SpeexPreprocessState *state = NULL;
static int stateFrameSize = 0;
static pthread_mutex_t stateLock = PTHREAD_MUTEX_INITIALIZER;

/* Copies the Java frame into a buffer of the state's frame size (zero-padded). */
static spx_int16_t *copyFrame(JNIEnv *env, jshortArray samples) {
    spx_int16_t *frame = calloc(stateFrameSize, sizeof(spx_int16_t));
    jsize length = (*env)->GetArrayLength(env, samples);
    if (length > stateFrameSize) {
        length = stateFrameSize;
    }
    (*env)->GetShortArrayRegion(env, samples, 0, length, frame);
    return frame;
}

JNIEXPORT void JNICALL Java_com_bridetro_speex_Speex_init(JNIEnv *env, jobject thiz, jint frameSize, jint sampleRate) {
    int on = 1;
    int probStart = 90;
    int probContinue = 75;

    pthread_mutex_lock(&stateLock);
    if (state != NULL) {
        speex_preprocess_state_destroy(state);
    }
    state = speex_preprocess_state_init(frameSize, sampleRate);
    stateFrameSize = frameSize;
    speex_preprocess_ctl(state, SPEEX_PREPROCESS_SET_VAD, &on);
    speex_preprocess_ctl(state, SPEEX_PREPROCESS_SET_DENOISE, &on);
    /* the default probabilities take calibrated background noise for speech */
    speex_preprocess_ctl(state, SPEEX_PREPROCESS_SET_PROB_START, &probStart);
    speex_preprocess_ctl(state, SPEEX_PREPROCESS_SET_PROB_CONTINUE, &probContinue);
    pthread_mutex_unlock(&stateLock);
}

JNIEXPORT void JNICALL Java_com_bridetro_speex_Speex_update(JNIEnv *env, jobject thiz, jshortArray samples) {
    pthread_mutex_lock(&stateLock);
    if (state != NULL) {
        spx_int16_t *frame = copyFrame(env, samples);
        speex_preprocess_estimate_update(state, frame);
        free(frame);
    }
    pthread_mutex_unlock(&stateLock);
}

JNIEXPORT jboolean JNICALL Java_com_bridetro_speex_Speex_preprocess(JNIEnv *env, jobject thiz, jshortArray samples, jint length) {
    int speech = 0;

    pthread_mutex_lock(&stateLock);
    if (state != NULL) {
        /* the frame is denoised in a copy: the caller keeps its raw samples */
        spx_int16_t *frame = copyFrame(env, samples);
        speech = speex_preprocess_run(state, frame);
        free(frame);
    }
    pthread_mutex_unlock(&stateLock);
    return speech ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_bridetro_speex_Speex_destroy(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&stateLock);
    if (state != NULL) {
        speex_preprocess_state_destroy(state);
        state = NULL;
    }
    pthread_mutex_unlock(&stateLock);
}
