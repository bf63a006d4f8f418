/*
 * Stand-in for libRSEngine, the game's native engine and renderer, which is not part of this
 * repository. Each native method of com.lanmenix.RSEngine.NativeInterface only logs its call as
 * one line "name(arg, ...)" through android.util.Log with tag "RSEngine"; byte[] data is logged
 * as its text. It renders nothing and calls nothing back.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

#define BEGIN(name) char *buf; size_t len; FILE *f = open_memstream(&buf, &len); fputs(name "(", f)
#define END fputs(")", f); fclose(f); logLine(env, buf); free(buf)
#define FN(name) JNIEXPORT void JNICALL Java_com_lanmenix_RSEngine_NativeInterface_##name

static void logLine(JNIEnv *env, const char *line)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "RSEngine");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticIntMethod(env, log, i, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

static void str(JNIEnv *env, FILE *f, jstring s)
{
    if (s == NULL) { fputs("null", f); return; }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    fputs(c, f);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static const char *b(jboolean v) { return v ? "true" : "false"; }

FN(nativeInAppPurchaseResult)(JNIEnv *env, jclass c, jstring product, jstring result, jstring message)
{
    BEGIN("nativeInAppPurchaseResult");
    str(env, f, product); fputs(", ", f); str(env, f, result); fputs(", ", f); str(env, f, message);
    END;
}

FN(nativeAvailableProductsStatus)(JNIEnv *env, jclass c, jint status, jstring product, jstring cost,
        jstring title, jstring description, jfloat value)
{
    BEGIN("nativeAvailableProductsStatus");
    fprintf(f, "%d, ", status); str(env, f, product); fputs(", ", f); str(env, f, cost); fputs(", ", f);
    str(env, f, title); fputs(", ", f); str(env, f, description); fprintf(f, ", %g", value);
    END;
}

FN(nativeHttpRequestHandler)(JNIEnv *env, jclass c, jboolean succeeded, jstring description, jint status,
        jstring headers, jbyteArray data)
{
    BEGIN("nativeHttpRequestHandler");
    fprintf(f, "%s, ", b(succeeded)); str(env, f, description); fprintf(f, ", %d, ", status);
    str(env, f, headers); fputs(", ", f);
    if (data == NULL) fputs("null", f);
    else
    {
        jsize n = (*env)->GetArrayLength(env, data);
        jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
        fwrite(bytes, 1, n, f);
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    }
    END;
}

FN(nativeGameOnShareDoneResult)(JNIEnv *env, jclass c, jstring app, jstring activity, jboolean completed,
        jboolean success, jstring error)
{
    BEGIN("nativeGameOnShareDoneResult");
    str(env, f, app); fputs(", ", f); str(env, f, activity);
    fprintf(f, ", %s, %s, ", b(completed), b(success)); str(env, f, error);
    END;
}

FN(nativeGameCenterRankCallback)(JNIEnv *env, jclass c, jboolean success, jstring code, jstring description,
        jlong score, jint rank)
{
    BEGIN("nativeGameCenterRankCallback");
    fprintf(f, "%s, ", b(success)); str(env, f, code); fputs(", ", f); str(env, f, description);
    fprintf(f, ", %lld, %d", (long long) score, rank);
    END;
}

FN(nativeInit)(JNIEnv *env, jclass c, jstring apk)
{
    BEGIN("nativeInit");
    str(env, f, apk);
    END;
}

FN(nativeResize)(JNIEnv *env, jclass c, jint w, jint h)
{
    BEGIN("nativeResize");
    fprintf(f, "%d, %d", w, h);
    END;
}

FN(nativeRender)(JNIEnv *env, jclass c)
{
    BEGIN("nativeRender");
    END;
}

FN(nativePause)(JNIEnv *env, jclass c)
{
    BEGIN("nativePause");
    END;
}

FN(nativeResume)(JNIEnv *env, jclass c)
{
    BEGIN("nativeResume");
    END;
}

FN(nativeKey)(JNIEnv *env, jclass c, jint key, jboolean down)
{
    BEGIN("nativeKey");
    fprintf(f, "%d, %s", key, b(down));
    END;
}

FN(nativeTouch)(JNIEnv *env, jclass c, jint what, jint pointer, jint x, jint y, jboolean pressed)
{
    BEGIN("nativeTouch");
    fprintf(f, "%d, %d, %d, %d, %s", what, pointer, x, y, b(pressed));
    END;
}

FN(nativeCharacter)(JNIEnv *env, jclass c, jchar ch)
{
    BEGIN("nativeCharacter");
    jstring s = (*env)->NewString(env, &ch, 1);
    str(env, f, s);
    (*env)->DeleteLocalRef(env, s);
    END;
}

FN(nativeComposingText)(JNIEnv *env, jclass c, jstring s)
{
    BEGIN("nativeComposingText");
    str(env, f, s);
    END;
}

FN(nativeMessageBoxCallback)(JNIEnv *env, jclass c, jint choice, jlong context)
{
    BEGIN("nativeMessageBoxCallback");
    fprintf(f, "%d, %lld", choice, (long long) context);
    END;
}

FN(nativeAddResourceContainer)(JNIEnv *env, jclass c, jint type, jstring path, jint offset, jint size)
{
    BEGIN("nativeAddResourceContainer");
    fprintf(f, "%d, ", type); str(env, f, path); fprintf(f, ", %d, %d", offset, size);
    END;
}
