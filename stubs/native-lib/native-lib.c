/*
 * Stand-in for the mesh core's native-lib, which is not rebuilt here. It does no encryption:
 * frames pass through unchanged in both directions. It remembers the net id and password that
 * MeshCommon.setHomeidPassword hands it, and forgets them when the mesh is exited.
 * Built by gcc during the Maven build (build/android.sh native).
 */
#include <jni.h>
#include <string.h>

static jbyte home_id[4];
static jbyte password[4];

/* A new Java array holding the first len bytes of src, or null when len is out of range. */
static jbyteArray copy_bytes(JNIEnv *env, jbyteArray src, jint len)
{
    if (src == NULL || len < 0 || len > (*env)->GetArrayLength(env, src))
        return NULL;
    jbyteArray out = (*env)->NewByteArray(env, len);
    jbyte *buf = (*env)->GetByteArrayElements(env, src, NULL);
    (*env)->SetByteArrayRegion(env, out, 0, len, buf);
    (*env)->ReleaseByteArrayElements(env, src, buf, JNI_ABORT);
    return out;
}

JNIEXPORT jstring JNICALL
Java_com_ralrirex_connectedmesh_lib_MeshCommon_helloFromJNI(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, "native-lib stand-in, no encryption");
}

JNIEXPORT jbyteArray JNICALL
Java_com_ralrirex_connectedmesh_lib_MeshCommon_genCreateData(JNIEnv *env, jobject self, jbyteArray data, jint len)
{
    return copy_bytes(env, data, len);
}

JNIEXPORT jbyteArray JNICALL
Java_com_ralrirex_connectedmesh_lib_MeshCommon_processData(JNIEnv *env, jobject self, jbyteArray addr, jbyteArray recv, jint len)
{
    return copy_bytes(env, recv, len);
}

JNIEXPORT jbyteArray JNICALL
Java_com_ralrirex_connectedmesh_lib_MeshCommon_sendEncry(JNIEnv *env, jobject self, jbyteArray addr, jbyteArray data, jint len)
{
    return copy_bytes(env, data, len);
}

JNIEXPORT void JNICALL
Java_com_ralrirex_connectedmesh_lib_MeshCommon_setHomeidPassword(JNIEnv *env, jobject self, jbyteArray id, jbyteArray pwd)
{
    (*env)->GetByteArrayRegion(env, id, 0, 4, home_id);
    (*env)->GetByteArrayRegion(env, pwd, 0, 4, password);
}

JNIEXPORT void JNICALL
Java_com_ralrirex_connectedmesh_lib_MeshCommon_meshExited(JNIEnv *env, jobject self)
{
    memset(home_id, 0, sizeof(home_id));
    memset(password, 0, sizeof(password));
}

JNIEXPORT void JNICALL
Java_com_ralrirex_connectedmesh_lib_MeshCommon_deviceDisconnected(JNIEnv *env, jobject self, jbyteArray addr)
{
}
