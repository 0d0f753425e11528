/*
 * libnativelib: the native part of NativeLib. It sends datagrams to the receiver program's
 * Unix socket. A socket name that starts with '@' is in the abstract namespace.
 */
#include <jni.h>
#include <stddef.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

JNIEXPORT void JNICALL
Java_ru_pelrevel_demo_smeter_NativeLib_sendBytesToUnixSocket(JNIEnv *env, jclass cls,
                                                             jstring sSocketName,
                                                             jbyteArray byARef, jint iLen)
{
    struct sockaddr_un addr;
    const char *name = (*env)->GetStringUTFChars(env, sSocketName, NULL);
    size_t name_len = strlen(name);

    if (name_len > sizeof(addr.sun_path))
        name_len = sizeof(addr.sun_path);
    memset(&addr, 0, sizeof(addr));
    addr.sun_family = AF_UNIX;
    memcpy(addr.sun_path, name, name_len);
    if (name[0] == '@')
        addr.sun_path[0] = 0;
    (*env)->ReleaseStringUTFChars(env, sSocketName, name);

    int fd = socket(AF_UNIX, SOCK_DGRAM, 0);
    if (fd < 0)
        return;

    jbyte *data = (*env)->GetByteArrayElements(env, byARef, NULL);
    sendto(fd, data, iLen, 0, (struct sockaddr *) &addr,
           offsetof(struct sockaddr_un, sun_path) + name_len);
    (*env)->ReleaseByteArrayElements(env, byARef, data, JNI_ABORT);
    close(fd);
}
