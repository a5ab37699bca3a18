/*
 * JNI glue of com.bridetro.soundtouch.jni.SoundTouchWrapJNI: pitch, rate and tempo through
 * libSoundTouch (soundtouch::SoundTouch, float samples), and a 16-bit mono WAV writer.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <exception>
#include <vector>
#include <soundtouch/SoundTouch.h>

using soundtouch::FIFOProcessor;
using soundtouch::FIFOSamplePipe;
using soundtouch::SAMPLETYPE;
using soundtouch::SoundTouch;

static void throwJava(JNIEnv *env, const char *className, const char *message) {
    jclass cls = env->FindClass(className);
    if (cls != NULL) {
        env->ThrowNew(cls, message);
    }
}

static SoundTouch *fromPointer(JNIEnv *env, jlong ptr) {
    SoundTouch *st = reinterpret_cast<SoundTouch *>(ptr);
    if (st == NULL) {
        throwJava(env, "java/lang/NullPointerException", "SoundTouch has been disposed");
    }
    return st;
}

#define GUARDED(body) \
    try { body } \
    catch (const std::exception &e) { throwJava(env, "java/lang/RuntimeException", e.what()); } \
    catch (...) { throwJava(env, "java/lang/RuntimeException", "SoundTouch failed"); }

extern "C" {

JNIEXPORT jlong JNICALL Java_com_bridetro_soundtouch_jni_SoundTouchWrapJNI_FIFOProcessor_1SWIGUpcast(JNIEnv *env, jclass cls, jlong ptr) {
    return (jlong) static_cast<FIFOSamplePipe *>(reinterpret_cast<FIFOProcessor *>(ptr));
}

JNIEXPORT jlong JNICALL Java_com_bridetro_soundtouch_jni_SoundTouchWrapJNI_SoundTouch_1SWIGUpcast(JNIEnv *env, jclass cls, jlong ptr) {
    return (jlong) static_cast<FIFOProcessor *>(reinterpret_cast<SoundTouch *>(ptr));
}

JNIEXPORT void JNICALL Java_com_bridetro_soundtouch_jni_SoundTouchWrapJNI_delete_1SoundTouch(JNIEnv *env, jclass cls, jlong ptr) {
    delete reinterpret_cast<SoundTouch *>(ptr);
}

JNIEXPORT jlong JNICALL Java_com_bridetro_soundtouch_jni_SoundTouchWrapJNI_new_1SoundTouch(JNIEnv *env, jclass cls) {
    jlong result = 0;
    GUARDED(result = (jlong) new SoundTouch();)
    return result;
}

JNIEXPORT void JNICALL Java_com_bridetro_soundtouch_jni_SoundTouchWrapJNI_delete_1FIFOSamplePipe(JNIEnv *env, jclass cls, jlong ptr) {
    delete reinterpret_cast<FIFOSamplePipe *>(ptr);
}

JNIEXPORT void JNICALL Java_com_bridetro_soundtouch_jni_SoundTouchWrapJNI_SoundTouch_1setRateChange(JNIEnv *env, jclass cls, jlong ptr, jobject self, jfloat rate) {
    SoundTouch *st = fromPointer(env, ptr);
    if (st != NULL) {
        GUARDED(st->setRateChange(rate);)
    }
}

JNIEXPORT void JNICALL Java_com_bridetro_soundtouch_jni_SoundTouchWrapJNI_SoundTouch_1setTempoChange(JNIEnv *env, jclass cls, jlong ptr, jobject self, jfloat tempo) {
    SoundTouch *st = fromPointer(env, ptr);
    if (st != NULL) {
        GUARDED(st->setTempoChange(tempo);)
    }
}

JNIEXPORT void JNICALL Java_com_bridetro_soundtouch_jni_SoundTouchWrapJNI_SoundTouch_1setPitchSemiTones_1_1SWIG_10(JNIEnv *env, jclass cls, jlong ptr, jobject self, jint semiTones) {
    SoundTouch *st = fromPointer(env, ptr);
    if (st != NULL) {
        GUARDED(st->setPitchSemiTones((int) semiTones);)
    }
}

JNIEXPORT void JNICALL Java_com_bridetro_soundtouch_jni_SoundTouchWrapJNI_SoundTouch_1flush(JNIEnv *env, jclass cls, jlong ptr, jobject self) {
    SoundTouch *st = fromPointer(env, ptr);
    if (st != NULL) {
        GUARDED(st->flush();)
    }
}

JNIEXPORT jlong JNICALL Java_com_bridetro_soundtouch_jni_SoundTouchWrapJNI_SoundTouch_1setSetting(JNIEnv *env, jclass cls, jlong ptr, jobject self, jint type, jint value) {
    jlong result = 0;
    SoundTouch *st = fromPointer(env, ptr);
    if (st != NULL) {
        GUARDED(result = st->setSetting(type, value) ? 1 : 0;)
    }
    return result;
}

JNIEXPORT void JNICALL Java_com_bridetro_soundtouch_jni_SoundTouchWrapJNI_enableStereoMode(JNIEnv *env, jclass cls, jlong ptr, jobject self, jboolean enabled) {
    SoundTouch *st = fromPointer(env, ptr);
    if (st != NULL) {
        GUARDED(st->setChannels(enabled ? 2 : 1);)
    }
}

JNIEXPORT void JNICALL Java_com_bridetro_soundtouch_jni_SoundTouchWrapJNI_setInSampleRate(JNIEnv *env, jclass cls, jlong ptr, jobject self, jint sampleRate) {
    SoundTouch *st = fromPointer(env, ptr);
    if (st != NULL) {
        GUARDED(st->setSampleRate(sampleRate);)
    }
}

JNIEXPORT void JNICALL Java_com_bridetro_soundtouch_jni_SoundTouchWrapJNI_putSample(JNIEnv *env, jclass cls, jlong ptr, jobject self, jshortArray samples) {
    SoundTouch *st = fromPointer(env, ptr);
    if (st == NULL) {
        return;
    }
    jsize length = env->GetArrayLength(samples);
    std::vector<jshort> input(length);
    env->GetShortArrayRegion(samples, 0, length, input.data());
    std::vector<SAMPLETYPE> converted(length);
    for (jsize i = 0; i < length; i++) {
        converted[i] = input[i] / 32768.0f;
    }
    GUARDED(st->putSamples(converted.data(), length / st->numChannels());)
}

JNIEXPORT jint JNICALL Java_com_bridetro_soundtouch_jni_SoundTouchWrapJNI_receiveSample(JNIEnv *env, jclass cls, jlong ptr, jobject self, jshortArray output) {
    SoundTouch *st = fromPointer(env, ptr);
    if (st == NULL) {
        return 0;
    }
    jsize length = env->GetArrayLength(output);
    std::vector<SAMPLETYPE> received(length);
    uint count = 0;
    GUARDED(count = st->receiveSamples(received.data(), length / st->numChannels()) * st->numChannels();)
    std::vector<jshort> converted(count);
    for (uint i = 0; i < count; i++) {
        float value = received[i] * 32768.0f;
        if (value > 32767.0f) {
            value = 32767.0f;
        } else if (value < -32768.0f) {
            value = -32768.0f;
        }
        converted[i] = (jshort) value;
    }
    env->SetShortArrayRegion(output, 0, count, converted.data());
    return (jint) count;
}

static void putLittleEndian(unsigned char *to, unsigned int value, int bytes) {
    for (int i = 0; i < bytes; i++) {
        to[i] = (unsigned char) (value >> (8 * i));
    }
}

/* Writes buf as a RIFF/WAVE file: PCM, 1 channel, 16 bits, at sampleRate Hz. */
JNIEXPORT void JNICALL Java_com_bridetro_soundtouch_jni_SoundTouchWrapJNI_writeWavFile(JNIEnv *env, jclass cls, jlong ptr, jobject self, jstring filename, jshortArray buf, jint sampleRate) {
    const char *path = env->GetStringUTFChars(filename, NULL);
    if (path == NULL) {
        return;
    }
    FILE *file = fopen(path, "wb");
    env->ReleaseStringUTFChars(filename, path);
    if (file == NULL) {
        throwJava(env, "java/lang/RuntimeException", "can't open the WAV file for writing");
        return;
    }

    jsize count = env->GetArrayLength(buf);
    unsigned int dataSize = (unsigned int) count * 2;
    unsigned char header[44];
    memcpy(header, "RIFF", 4);
    putLittleEndian(header + 4, 36 + dataSize, 4);
    memcpy(header + 8, "WAVEfmt ", 8);
    putLittleEndian(header + 16, 16, 4);
    putLittleEndian(header + 20, 1, 2);
    putLittleEndian(header + 22, 1, 2);
    putLittleEndian(header + 24, sampleRate, 4);
    putLittleEndian(header + 28, sampleRate * 2, 4);
    putLittleEndian(header + 32, 2, 2);
    putLittleEndian(header + 34, 16, 2);
    memcpy(header + 36, "data", 4);
    putLittleEndian(header + 40, dataSize, 4);

    std::vector<jshort> samples(count);
    env->GetShortArrayRegion(buf, 0, count, samples.data());
    std::vector<unsigned char> data(dataSize);
    for (jsize i = 0; i < count; i++) {
        putLittleEndian(&data[i * 2], (unsigned short) samples[i], 2);
    }

    bool written = fwrite(header, 1, sizeof(header), file) == sizeof(header)
            && fwrite(data.data(), 1, dataSize, file) == dataSize;
    if (fclose(file) != 0 || !written) {
        throwJava(env, "java/lang/RuntimeException", "can't write the WAV file");
    }
}

}
