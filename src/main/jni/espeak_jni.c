/* JNI side of EspeakPhonemizer: Debian's libespeak-ng turns English text into IPA phonemes. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <espeak-ng/speak_lib.h>

JNIEXPORT jboolean JNICALL
Java_com_dornerex_aibot_EspeakPhonemizer_nativeInit(JNIEnv *env, jobject self, jstring dataPath) {
    const char *path = (*env)->GetStringUTFChars(env, dataPath, NULL);
    int rate = espeak_Initialize(AUDIO_OUTPUT_SYNCHRONOUS, 0, path, espeakINITIALIZE_DONT_EXIT);
    (*env)->ReleaseStringUTFChars(env, dataPath, path);
    return rate > 0 && espeak_SetVoiceByName("en-us") == EE_OK;
}

/* One string a clause. */
JNIEXPORT jobjectArray JNICALL
Java_com_dornerex_aibot_EspeakPhonemizer_nativePhonemize(JNIEnv *env, jobject self, jstring text) {
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    const void *pos = chars;  /* advanced a clause a call, NULL at the end */
    char **parts = NULL;
    int n = 0;
    while (pos != NULL) {
        parts = realloc(parts, (n + 1) * sizeof *parts);
        parts[n++] = strdup(espeak_TextToPhonemes(&pos, espeakCHARS_UTF8, espeakPHONEMES_IPA));
    }
    (*env)->ReleaseStringUTFChars(env, text, chars);
    jobjectArray out = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < n; i++) {
        jstring s = (*env)->NewStringUTF(env, parts[i]);
        (*env)->SetObjectArrayElement(env, out, i, s);
        (*env)->DeleteLocalRef(env, s);
        free(parts[i]);
    }
    free(parts);
    return out;
}
