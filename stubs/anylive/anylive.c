/*
 * Stand-in for the native media engine libanylive.3.3.3.so, which can't be had. It is not the
 * engine: there is no network, codec or audio device here. It answers the natives of
 * com.norbeza.android.anylive that VcsApi calls, with the same option keys (see VcsApi):
 *  - rooms: create, join, exit, send switches (the room must exist); a join posts the connected
 *    event (VCS_CONNECT_EVENT, lParam 2309 as RoomClient reads it) from a thread of its own;
 *  - a loopback: camera frames given to input() are queued (as I420) and handed back through
 *    callFrameToJAVA when getFrame() runs; the queue holds QUEUE_LEN frames, older ones are
 *    dropped and counted as lost;
 *  - status polls post events 32/33/34 as JSON computed from what passed through the loopback;
 *  - a probe moves the requested volume through a local socket pair in each direction and posts
 *    the measured figures as event 8 strings, then "none";
 *  - other options are kept, and getopt reads them back.
 * Native to Java calls from threads of its own attach to the VM first.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

/* keys, as the constants in VcsApi */
#define OPT_ROOM_CREATE 0x101
#define OPT_ROOM_JOIN 0x102
#define OPT_ROOM_EXIT 0x103
#define OPT_SEND_AUDIO 0x104
#define OPT_SEND_VIDEO 0x105
#define OPT_UPLOAD_STATUS 0x106
#define OPT_RECV_STATUS 0x107
#define OPT_AUDIO_STATUS 0x108
#define OPT_PROBE 0x109
#define OPT_SEND_MESSAGE 0x10A

/* events and capture types, as VCS_EVENT_TYPE */
#define EVENT_PROBE_INFO 8
#define EVENT_STATIST_SEND 32
#define EVENT_STATIST_RECV 33
#define EVENT_AUDIO_INFO 34
#define EVENT_CONNECT 0x4E4E4F43
#define CONNECT_OK 2309
#define UPLOAD_STATUS_CONNECT 2
#define VIDEO_CAMERA_0 1129136432
#define VIDEO_CAMERA_90 1129136441
#define VIDEO_CAMERA_180 1129136433
#define VIDEO_CAMERA_270 1129136434
#define I420_PIC_DATA 259

#define MAX_ROOMS 8
#define QUEUE_LEN 8
#define MAX_OPTS 128
#define PROBE_PACKET 1200

typedef struct { int used, joined, streamId, sendAudio, sendVideo; } Room;
typedef struct { int track, w, h, clientId; unsigned char *yuv; long long inUs; } Frame;
typedef struct { int type, key, value; } Opt;

static JavaVM *gVm;
static jobject gObj;
static jmethodID gEventCb, gFrameCb;
static pthread_mutex_t gLock = PTHREAD_MUTEX_INITIALIZER;
static FILE *gTrace;
static Room gRooms[MAX_ROOMS];
static Frame gQueue[QUEUE_LEN];
static int gHead, gCount;
static Opt gOpts[MAX_OPTS];
static int gOptCount;
/* loopback figures since the last poll: sent = given to input, recv = handed back */
static long long gSentBytes, gSentFrames, gDropped, gRecvFrames, gRecvDropped, gLatencyUs, gPollUs;

static long long nowUs(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (long long) tv.tv_sec * 1000000 + tv.tv_usec;
}

static void trace(const char *text) {
    if (gTrace) {
        fprintf(gTrace, "%lld %s\n", nowUs() / 1000, text);
        fflush(gTrace);
    }
}

/* Calls anylive.event_cb from any thread, attaching it to the VM if it isn't. */
static void postEvent(int what, int lparam, int wparam, const char *text) {
    JNIEnv *env;
    int attached = 0;
    if (!gVm) return;
    if ((*gVm)->GetEnv(gVm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        if ((*gVm)->AttachCurrentThread(gVm, (void **) &env, NULL) != JNI_OK) return;
        attached = 1;
    }
    pthread_mutex_lock(&gLock);
    jobject obj = gObj ? (*env)->NewLocalRef(env, gObj) : NULL;
    pthread_mutex_unlock(&gLock);
    if (obj) {
        jsize len = (jsize) strlen(text);
        jbyteArray bytes = (*env)->NewByteArray(env, len);
        (*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *) text);
        (*env)->CallVoidMethod(env, obj, gEventCb, what, lparam, wparam, bytes);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        (*env)->DeleteLocalRef(env, bytes);
        (*env)->DeleteLocalRef(env, obj);
    }
    trace(text);
    if (attached) (*gVm)->DetachCurrentThread(gVm);
}

static Room *room(int handle) {
    return handle >= 0 && handle < MAX_ROOMS && gRooms[handle].used ? &gRooms[handle] : NULL;
}

static Room *joinedRoom(void) {
    for (int i = 0; i < MAX_ROOMS; i++) if (gRooms[i].used && gRooms[i].joined) return &gRooms[i];
    return NULL;
}

static void storeOpt(int type, int key, int value) {
    for (int i = 0; i < gOptCount; i++) {
        if (gOpts[i].type == type && gOpts[i].key == key) { gOpts[i].value = value; return; }
    }
    if (gOptCount < MAX_OPTS) gOpts[gOptCount++] = (Opt) {type, key, value};
}

static void freeQueue(void) {
    for (int i = 0; i < QUEUE_LEN; i++) { free(gQueue[i].yuv); gQueue[i].yuv = NULL; }
    gHead = gCount = 0;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) reserved;
    gVm = vm;
    return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL Java_com_norbeza_android_anylive_RegisterSDK(JNIEnv *env, jobject obj) {
    (void) env; (void) obj;
}

JNIEXPORT void JNICALL Java_com_norbeza_android_anylive_initSystem(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    pthread_mutex_lock(&gLock);
    memset(gRooms, 0, sizeof gRooms);
    freeQueue();
    gOptCount = 0;
    gSentBytes = gSentFrames = gDropped = gRecvFrames = gRecvDropped = gLatencyUs = 0;
    gPollUs = nowUs();
    pthread_mutex_unlock(&gLock);
}

JNIEXPORT void JNICALL Java_com_norbeza_android_anylive_clearSystem(JNIEnv *env, jclass cls) {
    (void) cls;
    pthread_mutex_lock(&gLock);
    memset(gRooms, 0, sizeof gRooms);
    freeQueue();
    if (gObj) { (*env)->DeleteGlobalRef(env, gObj); gObj = NULL; }
    pthread_mutex_unlock(&gLock);
}

JNIEXPORT jint JNICALL Java_com_norbeza_android_anylive_openTrace(JNIEnv *env, jclass cls, jstring path, jint level) {
    (void) cls; (void) level;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (gTrace) fclose(gTrace);
    gTrace = fopen(p, "a");
    (*env)->ReleaseStringUTFChars(env, path, p);
    return gTrace ? 0 : -1;
}

JNIEXPORT void JNICALL Java_com_norbeza_android_anylive_closeTrace(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    if (gTrace) { fclose(gTrace); gTrace = NULL; }
}

JNIEXPORT void JNICALL Java_com_norbeza_android_anylive_setEvent(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
}

/* Keeps the instance that receives events and frames; a later call replaces it. */
JNIEXPORT jint JNICALL Java_com_norbeza_android_anylive_openEvent(JNIEnv *env, jclass cls, jobject obj, jstring name) {
    (void) cls; (void) name;
    jclass c = (*env)->GetObjectClass(env, obj);
    gEventCb = (*env)->GetMethodID(env, c, "event_cb", "(III[B)V");
    gFrameCb = (*env)->GetMethodID(env, c, "callFrameToJAVA", "([B[B[BIIIIIII)V");
    pthread_mutex_lock(&gLock);
    if (gObj) (*env)->DeleteGlobalRef(env, gObj);
    gObj = (*env)->NewGlobalRef(env, obj);
    pthread_mutex_unlock(&gLock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_norbeza_android_anylive_getSupportHwDecodec(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    return 0; /* no hardware decoder: frames come back as they went in */
}

JNIEXPORT jint JNICALL Java_com_norbeza_android_anylive_useHwDecoder(JNIEnv *env, jclass cls, jboolean on) {
    (void) env; (void) cls;
    return on ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_com_norbeza_android_anylive_getcurrentDecoder(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    return 1; /* software */
}

JNIEXPORT void JNICALL Java_com_norbeza_android_anylive_setVolumePlayer(JNIEnv *env, jclass cls, jint vol) {
    (void) env; (void) cls;
    storeOpt(0, 0, vol);
}

static void *connectThread(void *arg) {
    int handle = (int) (long) arg;
    postEvent(EVENT_CONNECT, CONNECT_OK, handle, "");
    return NULL;
}

static void *probeThread(void *arg);

JNIEXPORT jint JNICALL Java_com_norbeza_android_anylive_misc(JNIEnv *env, jclass cls, jint type, jint key, jint value, jstring text) {
    (void) env; (void) cls;
    pthread_t t;
    pthread_mutex_lock(&gLock);
    int ret = 0;
    Room *r = room(type);
    switch (key) {
        case OPT_ROOM_CREATE:
            ret = -1;
            for (int i = 0; i < MAX_ROOMS; i++) {
                if (!gRooms[i].used) { gRooms[i] = (Room) {1, 0, 0, 0, 0}; ret = i; break; }
            }
            break;
        case OPT_ROOM_JOIN:
            if (!r) { ret = -1; break; }
            r->joined = 1;
            r->streamId = value;
            r->sendAudio = r->sendVideo = 1;
            pthread_create(&t, NULL, connectThread, (void *) (long) type);
            pthread_detach(t);
            break;
        case OPT_ROOM_EXIT:
            if (r) memset(r, 0, sizeof *r); else ret = -1;
            break;
        case OPT_SEND_MESSAGE:
            ret = joinedRoom() ? 0 : -1;
            if (!ret) gSentBytes += (*env)->GetStringUTFLength(env, text);
            break;
        case OPT_PROBE: {
            const char *s = (*env)->GetStringUTFChars(env, text, NULL);
            long long *args = malloc(3 * sizeof *args);
            args[2] = value;
            if (sscanf(s, "%lld|%lld", &args[0], &args[1]) == 2) {
                pthread_create(&t, NULL, probeThread, args);
                pthread_detach(t);
            } else {
                free(args);
                ret = -1;
            }
            (*env)->ReleaseStringUTFChars(env, text, s);
            break;
        }
        default:
            storeOpt(type, key, value);
    }
    pthread_mutex_unlock(&gLock);
    return ret;
}

/* Camera frames (NV21: V and U interleaved after Y) to I420 on the main track, 1; 0 for a type
 * the loopback doesn't hand back (encoded screen frames). */
static int toI420(int type, const unsigned char *src, unsigned char *dst, int w, int h) {
    int ySize = w * h, q = ySize / 4;
    if (type != VIDEO_CAMERA_0 && type != VIDEO_CAMERA_90 && type != VIDEO_CAMERA_180 && type != VIDEO_CAMERA_270) {
        return 0;
    }
    memcpy(dst, src, ySize);
    for (int i = 0; i < q; i++) {
        dst[ySize + i] = src[ySize + 2 * i + 1];
        dst[ySize + q + i] = src[ySize + 2 * i];
    }
    return 1;
}

JNIEXPORT jint JNICALL Java_com_norbeza_android_anylive_input(JNIEnv *env, jclass cls, jint type, jlong ts, jint w, jint h, jbyteArray data) {
    (void) cls; (void) ts;
    jsize len = (*env)->GetArrayLength(env, data);
    pthread_mutex_lock(&gLock);
    Room *r = joinedRoom();
    int ret = -1;
    if (r && r->sendVideo) {
        gSentBytes += len;
        gSentFrames++;
        ret = 0;
        if (w > 0 && h > 0 && len >= w * h * 3 / 2) {
            unsigned char *yuv = malloc(w * h * 3 / 2);
            jbyte *src = (*env)->GetByteArrayElements(env, data, NULL);
            int track = toI420(type, (unsigned char *) src, yuv, w, h);
            (*env)->ReleaseByteArrayElements(env, data, src, JNI_ABORT);
            if (track) {
                if (gCount == QUEUE_LEN) { /* full: the oldest frame is lost */
                    free(gQueue[gHead].yuv);
                    gHead = (gHead + 1) % QUEUE_LEN;
                    gCount--;
                    gDropped++;
                    gRecvDropped++;
                }
                gQueue[(gHead + gCount++) % QUEUE_LEN] = (Frame) {track, w, h, r->streamId, yuv, nowUs()};
            } else {
                free(yuv);
            }
        }
    }
    pthread_mutex_unlock(&gLock);
    return ret;
}

static jbyteArray plane(JNIEnv *env, const unsigned char *p, int len) {
    jbyteArray a = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *) p);
    return a;
}

/* Hands every queued frame back, on the calling thread. */
JNIEXPORT void JNICALL Java_com_norbeza_android_anylive_getFrame(JNIEnv *env, jobject obj) {
    for (;;) {
        pthread_mutex_lock(&gLock);
        if (!gCount) { pthread_mutex_unlock(&gLock); return; }
        Frame f = gQueue[gHead];
        gQueue[gHead].yuv = NULL;
        gHead = (gHead + 1) % QUEUE_LEN;
        gCount--;
        gRecvFrames++;
        gLatencyUs += nowUs() - f.inUs;
        pthread_mutex_unlock(&gLock);
        int ySize = f.w * f.h, q = ySize / 4;
        jbyteArray y = plane(env, f.yuv, ySize), u = plane(env, f.yuv + ySize, q), v = plane(env, f.yuv + ySize + q, q);
        free(f.yuv);
        (*env)->CallVoidMethod(env, obj, gFrameCb, y, u, v, f.w, f.h, I420_PIC_DATA, f.clientId, f.track, 0, 0);
        (*env)->DeleteLocalRef(env, y);
        (*env)->DeleteLocalRef(env, u);
        (*env)->DeleteLocalRef(env, v);
        if ((*env)->ExceptionCheck(env)) return;
    }
}

JNIEXPORT jint JNICALL Java_com_norbeza_android_anylive_setopt(JNIEnv *env, jclass cls, jint type, jint key, jint value, jstring text) {
    (void) env; (void) cls; (void) text;
    pthread_mutex_lock(&gLock);
    int ret = 0;
    Room *r = room(type);
    if (key == OPT_SEND_AUDIO || key == OPT_SEND_VIDEO) {
        if (r) *(key == OPT_SEND_AUDIO ? &r->sendAudio : &r->sendVideo) = value == 0;
        else ret = -1;
    } else {
        storeOpt(type, key, value);
    }
    pthread_mutex_unlock(&gLock);
    return ret;
}

/* Milliseconds a frame waited in the loopback, rounded up; the in-process link itself answers
 * within a millisecond, so 1 with no frame. */
static int delayMs(void) {
    return gRecvFrames ? (int) ((gLatencyUs / gRecvFrames + 999) / 1000) : 1;
}

JNIEXPORT jint JNICALL Java_com_norbeza_android_anylive_getopt(JNIEnv *env, jclass cls, jint type, jint key, jint value, jstring text) {
    (void) env; (void) cls; (void) value; (void) text;
    char json[256];
    pthread_mutex_lock(&gLock);
    Room *r = joinedRoom();
    int what = 0, ret = 0, streamId = r ? r->streamId : 0;
    long long now = nowUs();
    if (key == OPT_UPLOAD_STATUS) {
        long long ms = (now - gPollUs) / 1000 + 1;
        snprintf(json, sizeof json,
                 "{\"uploadinfo\":[{\"buffer\":\"%d\",\"delay\":%d,\"overflow\":%lld,\"speed\":\"%lldkps\","
                 "\"status\":%d,\"loss_c\":\"%lld\",\"loss_r\":\"%.2f\"}]}",
                 gCount, r ? delayMs() : -1, gDropped, gSentBytes * 8 * 1000 / 1024 / ms,
                 r ? UPLOAD_STATUS_CONNECT : -1, gDropped, gSentFrames ? (double) gDropped / gSentFrames : 0.0);
        gSentBytes = gSentFrames = gDropped = 0;
        gPollUs = now;
        what = EVENT_STATIST_SEND;
    } else if (key == OPT_RECV_STATUS) {
        long long total = gRecvFrames + gRecvDropped;
        if (r && total) {
            snprintf(json, sizeof json, "{\"recvinfo\":[{\"linkid\":%d,\"lrl\":%lld,\"lrd\":%.1f}]}",
                     r->streamId, gRecvDropped, 100.0 * gRecvDropped / total);
        } else {
            snprintf(json, sizeof json, "{\"recvinfo\":[]}");
        }
        gRecvFrames = gRecvDropped = gLatencyUs = 0;
        what = EVENT_STATIST_RECV;
    } else if (key == OPT_AUDIO_STATUS) {
        snprintf(json, sizeof json, "{\"audioInfo\":[]}"); /* no audio passes through the stand-in */
        what = EVENT_AUDIO_INFO;
    } else {
        ret = -1;
        for (int i = 0; i < gOptCount; i++) {
            if (gOpts[i].type == type && gOpts[i].key == key) ret = gOpts[i].value;
        }
    }
    pthread_mutex_unlock(&gLock);
    if (what) postEvent(what, 0, streamId, json);
    return ret;
}

/* Moves kbps * seconds of packets from one end of a socket pair to the other, one at a time. */
static void probeOne(const char *prefix, long long kbps, long long seconds) {
    int sv[2];
    char info[160];
    unsigned char packet[PROBE_PACKET];
    long long total = kbps * 1024 / 8 * seconds, count = (total + PROBE_PACKET - 1) / PROBE_PACKET;
    long long got = 0, miss = 0, lost = 0, bytes = 0, latency = 0, expect = 0;
    if (socketpair(AF_UNIX, SOCK_DGRAM, 0, sv) != 0) return;
    long long start = nowUs();
    for (long long seq = 0; seq < count; seq++) {
        long long sent = nowUs();
        memcpy(packet, &seq, sizeof seq);
        memcpy(packet + sizeof seq, &sent, sizeof sent);
        if (send(sv[0], packet, sizeof packet, 0) != (ssize_t) sizeof packet) { lost++; continue; }
        ssize_t n = recv(sv[1], packet, sizeof packet, 0);
        if (n < (ssize_t) (2 * sizeof seq)) { lost++; continue; }
        long long seqIn, at;
        memcpy(&seqIn, packet, sizeof seqIn);
        memcpy(&at, packet + sizeof seqIn, sizeof at);
        if (seqIn != expect) miss++;
        expect = seqIn + 1;
        got++;
        bytes += n;
        latency += nowUs() - at;
    }
    long long us = nowUs() - start + 1;
    close(sv[0]);
    close(sv[1]);
    snprintf(info, sizeof info, "%srecv:%lld miss:%lld lost:%lld speed:%lld delay:%lld", prefix, got, miss, lost,
             bytes * 8 * 1000000 / us, got ? (latency / got + 999) / 1000 : 0);
    postEvent(EVENT_PROBE_INFO, 0, 0, info);
}

static void *probeThread(void *arg) {
    long long *args = arg;
    probeOne("upld::", args[0], args[2]);
    probeOne("down::", args[1], args[2]);
    postEvent(EVENT_PROBE_INFO, 0, 0, "none");
    free(args);
    return NULL;
}
