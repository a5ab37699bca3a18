/*
 * JNI glue of com.bridetro.speex.Speex: Speex's preprocessor (denoise + voice activity detection)
 * from libspeexdsp. The Java side holds no state, so the one preprocessor state lives here, with
 * the noise level measured during the calibration.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <speex/speex_preprocess.h>

static SpeexPreprocessState *state = NULL;
static int stateFrameSize = 0;
static pthread_mutex_t stateLock = PTHREAD_MUTEX_INITIALIZER;

/*
 * Speex's VAD keeps answering speech for about 20 frames after any loud frame, so a frame is speech
 * only if Speex says so and its energy is also over 4 times the calibrated noise's (twice its
 * amplitude).
 */
#define SPEECH_OVER_NOISE 4.0
/*
 * Mean energy per frame of the calibration: the frames given to update() before the first
 * preprocess(). Later update() frames (the recorder paused while the reply plays) only feed Speex.
 */
static double noiseEnergy = 0;
static int noiseFrames = 0;
static int calibrated = 0;

/* Mean square of the frame's samples. */
static double frameEnergy(const spx_int16_t *frame) {
    double sum = 0;
    int i;
    for (i = 0; i < stateFrameSize; i++) {
        sum += (double) frame[i] * frame[i];
    }
    return sum / stateFrameSize;
}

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
    noiseEnergy = 0;
    noiseFrames = 0;
    calibrated = 0;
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
        if (!calibrated) {
            noiseFrames++;
            noiseEnergy += (frameEnergy(frame) - noiseEnergy) / noiseFrames;
        }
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
        int loud = frameEnergy(frame) > SPEECH_OVER_NOISE * noiseEnergy;
        calibrated = 1;
        speech = speex_preprocess_run(state, frame) && loud;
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
