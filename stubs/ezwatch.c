/*
 * Stand-in for the native talk engine, libezwatch.so. The real engine talks to the signalling
 * and stream servers, sends our media to the peer, and decodes and draws the peer's video; that
 * engine and renderer is not rebuilt here. This one acts as a loopback peer with no network: it
 * reports what the engine reports when a talk starts, takes the frames that EZVideoTalk pushes,
 * and while a remote recording is open appends what the peer sends back (those frames) to its
 * file, each as a record of three native ints (type: 1 video, 2 audio; pts in ms; length) and
 * the bytes. It holds the functions that JNAApi binds and NativeAPI's two JNI methods; handle 0
 * is no session, and any call on it does nothing and returns 0.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

typedef struct {
    int m_iCltRole, m_szIsNpq, m_iCltType, m_iOtherCltType, m_iAuthType, m_iStsPort, m_iReason;
    int m_iRoomId, m_iMaxBitrate, m_iMinBitrate, m_iType, m_iVideo, m_iAudio;
    char m_szSelfId[33], m_szOterId[33], m_szAuthToken[513], m_szStsAddr[65];
    char m_szExtensionParas[513], m_szFilePath[129];
} EZ_TALK_PARAM;

typedef struct {
    int iRoomId;
} EZ_TALK_STATUS_PARAM;

typedef int (*MsgCallback)(int msgType, int subType, void *pData, int len, int64_t userData);

typedef struct {
    EZ_TALK_PARAM param;
    MsgCallback callback;
    int started, muted, soundMode, volume, hardDecode;
    FILE *record;
    JavaVM *vm;
    jobject surface;
} Session;

enum { MAX_SESSIONS = 64 };
static Session *sessions[MAX_SESSIONS];
/* Guards the table and each session: frames come from the audio thread and the handler thread. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int nextRoomId = 1000;
static int logPrintEnable;

/* The session of a handle (its slot + 1), or NULL; called with lock held. */
static Session *get(int64_t handle) {
    return handle > 0 && handle <= MAX_SESSIONS ? sessions[handle - 1] : NULL;
}

int64_t ez_talk_create(const EZ_TALK_PARAM *param, MsgCallback callback) {
    int64_t handle = 0;
    if (param->m_iCltRole != 1 && param->m_iCltRole != 2) {
        return 0;
    }
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_SESSIONS && handle == 0; i++) {
        if (sessions[i] == NULL) {
            Session *s = calloc(1, sizeof(Session));
            s->param = *param;
            s->callback = callback;
            if (s->param.m_iCltRole == 1 && s->param.m_iRoomId == 0) {
                s->param.m_iRoomId = ++nextRoomId;
            }
            sessions[i] = s;
            handle = i + 1;
        }
    }
    pthread_mutex_unlock(&lock);
    return handle;
}

static int closeRecord(Session *s) {
    if (s == NULL || s->record == NULL) {
        return 0;
    }
    fclose(s->record);
    s->record = NULL;
    return 1;
}

void ez_talk_destroy(int64_t handle) {
    pthread_mutex_lock(&lock);
    Session *s = get(handle);
    if (s != NULL) {
        closeRecord(s);
        JNIEnv *env;
        if (s->surface != NULL && (*s->vm)->GetEnv(s->vm, (void **) &env, JNI_VERSION_1_6) == JNI_OK) {
            (*env)->DeleteGlobalRef(env, s->surface);
        }
        free(s);
        sessions[handle - 1] = NULL;
    }
    pthread_mutex_unlock(&lock);
}

/* A caller's room is created (0, 3), a callee joins (0, 4); then the engine asks for data (0, 1). */
int ez_talk_start(int64_t handle) {
    pthread_mutex_lock(&lock);
    Session *s = get(handle);
    MsgCallback callback = s != NULL ? s->callback : NULL;
    int role = s != NULL ? s->param.m_iCltRole : 0;
    if (s != NULL) {
        s->started = 1;
    }
    pthread_mutex_unlock(&lock);
    if (s == NULL) {
        return 0;
    }
    callback(0, role == 1 ? 3 : 4, NULL, 0, 0);
    callback(0, 1, NULL, 0, 0);
    return 1;
}

void ez_talk_stop(int64_t handle) {
    pthread_mutex_lock(&lock);
    Session *s = get(handle);
    if (s != NULL) {
        s->started = 0;
    }
    pthread_mutex_unlock(&lock);
}

void ez_talk_setLogPrintEnable(int enable) {
    logPrintEnable = enable;
}

EZ_TALK_STATUS_PARAM ez_talk_getStatusParam(int64_t handle) {
    EZ_TALK_STATUS_PARAM status = {0};
    pthread_mutex_lock(&lock);
    Session *s = get(handle);
    if (s != NULL) {
        status.iRoomId = s->param.m_iRoomId;
    }
    pthread_mutex_unlock(&lock);
    return status;
}

void ez_talk_setSoundMode(int64_t handle, int mode, int volume) {
    pthread_mutex_lock(&lock);
    Session *s = get(handle);
    if (s != NULL) {
        s->soundMode = mode;
        s->volume = volume;
    }
    pthread_mutex_unlock(&lock);
}

int ez_talk_startRecordingRemote(int64_t handle, const char *file) {
    int ok = 0;
    pthread_mutex_lock(&lock);
    Session *s = get(handle);
    if (s != NULL) {
        FILE *f = fopen(file, "wb");
        if (f != NULL) {
            closeRecord(s);
            s->record = f;
            ok = 1;
        }
    }
    pthread_mutex_unlock(&lock);
    return ok;
}

int ez_talk_stopRecordingRemote(int64_t handle) {
    pthread_mutex_lock(&lock);
    int ok = closeRecord(get(handle));
    pthread_mutex_unlock(&lock);
    return ok;
}

void ez_talk_setHardDecodForPlayer(int64_t handle, int hard) {
    pthread_mutex_lock(&lock);
    Session *s = get(handle);
    if (s != NULL) {
        s->hardDecode = hard;
    }
    pthread_mutex_unlock(&lock);
}

void ez_talk_mute(int64_t handle, int mute) {
    pthread_mutex_lock(&lock);
    Session *s = get(handle);
    if (s != NULL) {
        s->muted = mute;
    }
    pthread_mutex_unlock(&lock);
}

void ez_talk_refreshWindow(int64_t handle) {
    /* Nothing is drawn, so there is nothing to redraw. */
}

/* inputData(handle, data, offset, length, type, pts) as EZVideoTalk calls it. */
JNIEXPORT void JNICALL Java_com_oblatix_videotalk_NativeAPI_inputData(JNIEnv *env, jclass cls, jlong handle,
        jbyteArray data, jint offset, jint length, jint type, jlong pts) {
    pthread_mutex_lock(&lock);
    Session *s = get(handle);
    if (s != NULL && s->started && s->record != NULL && !(type == 2 && s->muted)) {
        jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
        int head[3] = {type, (int) pts, length};
        fwrite(head, sizeof(int), 3, s->record);
        fwrite(bytes + offset, 1, length, s->record);
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_oblatix_videotalk_NativeAPI_setDisplay(JNIEnv *env, jclass cls, jlong handle,
        jobject surface) {
    pthread_mutex_lock(&lock);
    Session *s = get(handle);
    if (s != NULL) {
        if (s->surface != NULL) {
            (*env)->DeleteGlobalRef(env, s->surface);
        }
        s->surface = surface != NULL ? (*env)->NewGlobalRef(env, surface) : NULL;
        (*env)->GetJavaVM(env, &s->vm);
    }
    pthread_mutex_unlock(&lock);
    return s != NULL;
}
