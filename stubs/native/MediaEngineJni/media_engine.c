/*
 * Stand-in for the native media engine behind com.calvofen.android.media.MediaEngine
 * (libMediaEngineJni.so; MediaEngine also asks for libc++_shared and libdvclient and goes on
 * without them). It implements MediaEngine's natives and the two natives of MediaStream.
 *
 * There is no media: nothing is captured, coded, sent, received or rendered. What it keeps, per
 * MediaEngine object, is the engine's state: the local audio (started, muted), the camera and
 * screen sources, output mute, transparent mode, and the peers with their last offer, remote
 * candidates, mute flag and remote streams.
 *
 * Remote streams come from the offer given to SetPeerDescription. Each media section that the
 * remote side sends on (port not 0, neither a=recvonly nor a=inactive) carries the tracks named
 * by its a=msid:STREAM TRACK lines, or by its a=ssrc:N msid:STREAM TRACK lines; a section with
 * neither carries one track, named by its a=mid, of the stream "default". A stream with a video
 * section marked a=content:slides is the peer's screen share; the first other stream is its
 * camera stream. The changes since the peer's previous offer are reported as onStreamAdded,
 * onStreamUpdated, onStreamRemoved, onScreenStreamAdded and onScreenStreamRemoved.
 *
 * CreateAnswer answers that offer: the same sections, mids, formats, codec lines and BUNDLE
 * group, each direction reversed, and sending only what runs locally (audio from Init when the
 * microphone is not muted, until StopAudio, and after StartAudio; in a video section, the camera
 * source when the answer is for video, or the screen source in a slides section). It reports
 * onSessionCreated(peer, "answer", sdp), then one host candidate per accepted section through
 * onIceCandidateDiscovered, then onIceGatheringComplete.
 *
 * Callbacks run on the engine's own event thread, in order, never inside the native call that
 * caused them (the Java side waits for them, as for a real engine's network thread), and none
 * runs after Release.
 *
 * GetMediaStats gives a JSON array of WebRTC stats for a peer: an outbound-rtp per local source
 * that runs, an inbound-rtp per remote track, and a candidate-pair; bytes grow at a nominal rate
 * while a source runs (remote tracks: since the answer). GetAlarmsStatus rates NETWORK_UP while an
 * answered peer gets local media, NETWORK_DOWN while one sends remote streams, UNKNOWN otherwise,
 * by the packet loss of the engine's network in that direction: GREEN under 2%, AMBER under 10%,
 * RED beyond. That loss, in percent, is what the JVM's system properties "mediaengine.loss.up" and
 * "mediaengine.loss.down" say (0 when unset); inbound-rtp stats count the packets (50 a second
 * per track) lost on the way down. Talking levels are 0: there is no sound.
 *
 * Other choices: CreateVideoSource's flag says whether the source is for the screen (as
 * MediaEngine passes it); SetPeerDescription returns NULL once the offer is applied, else the
 * error text; the master stream exists from Init on.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>

#define MAX_TRACKS 16
#define MAX_SECTIONS 16
#define AUDIO_BYTES_PER_SECOND 4000
#define VIDEO_BYTES_PER_SECOND 62500

struct stream {
    char *label;
    int screen;
    int count;
    char *track[MAX_TRACKS];
    int video[MAX_TRACKS];
    jlong renderer;
};

struct peer {
    char *id;
    int video;
    int muted;
    char *offer;
    int remote_candidates;
    long long answered_at;      /* ms, 0 until the first answer */
    struct stream *camera, *screen;
    struct peer *next;
};

/* time a source has been running, in ms */
struct meter {
    long long since;
    long long total;
};

enum event_kind {
    STREAM_ADDED, STREAM_UPDATED, STREAM_REMOVED, SCREEN_ADDED, SCREEN_REMOVED,
    SESSION_CREATED, CANDIDATES, GATHERING_COMPLETE
};

struct event {
    enum event_kind kind;
    char *peer;
    struct stream *stream;
    char *sdp;
    int candidates;
    char *mid[MAX_SECTIONS];
    char *candidate[MAX_SECTIONS];
    int index[MAX_SECTIONS];
    struct event *next;
};

struct engine {
    jobject self;
    jobject crypto;
    char *uuid;
    int mic_muted, output_muted, transparent, hardware;
    int audio_on;
    jlong camera, screen;
    struct meter audio_meter, camera_meter, screen_meter;
    struct peer *peers;
    pthread_t thread;
    pthread_cond_t cond;
    int stopping;
    struct event *head, *tail;
    jclass candidate_class;
    jmethodID candidate_init, on_stream_added, on_stream_updated, on_stream_removed,
            on_screen_added, on_screen_removed, on_session, on_candidates, on_gathered;
    struct engine *next;
};

struct renderer {
    jobject sink;
};

static JavaVM *vm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct engine *engines;
static jlong last_source, last_dump;

/* ---- small helpers ---- */

static long long now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (long long) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

static char *dup_string(const char *text) {
    return text ? strdup(text) : NULL;
}

static char *java_string(JNIEnv *env, jstring text) {
    const char *chars;
    char *copy;
    if (!text) return NULL;
    chars = (*env)->GetStringUTFChars(env, text, NULL);
    copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    return copy;
}

static int same(const char *a, const char *b) {
    return a && b && !strcmp(a, b);
}

static unsigned hash(const char *text) {
    unsigned h = 5381;
    while (text && *text) h = h * 33 + (unsigned char) *text++;
    return h;
}

static void meter_run(struct meter *meter, int on) {
    long long now = now_ms();
    if (on && !meter->since) meter->since = now;
    if (!on && meter->since) {
        meter->total += now - meter->since;
        meter->since = 0;
    }
}

static long long meter_ms(const struct meter *meter) {
    return meter->total + (meter->since ? now_ms() - meter->since : 0);
}

/* a growing text buffer */
struct buffer {
    char *text;
    size_t length, capacity;
};

static void append(struct buffer *buffer, const char *format, ...) {
    va_list args;
    int needed;
    va_start(args, format);
    needed = vsnprintf(NULL, 0, format, args);
    va_end(args);
    if (buffer->length + needed + 1 > buffer->capacity) {
        buffer->capacity = (buffer->length + needed + 1) * 2;
        buffer->text = realloc(buffer->text, buffer->capacity);
    }
    va_start(args, format);
    vsnprintf(buffer->text + buffer->length, needed + 1, format, args);
    va_end(args);
    buffer->length += needed;
}

/* a JSON string, quotes included */
static void append_json(struct buffer *buffer, const char *text) {
    append(buffer, "\"");
    for (; text && *text; text++) {
        if (*text == '"' || *text == '\\') append(buffer, "\\%c", *text);
        else if ((unsigned char) *text < 0x20) append(buffer, "\\u%04x", *text);
        else append(buffer, "%c", *text);
    }
    append(buffer, "\"");
}

/* ---- streams ---- */

static void stream_free(struct stream *stream) {
    int i;
    if (!stream) return;
    for (i = 0; i < stream->count; i++) free(stream->track[i]);
    free(stream->label);
    free(stream);
}

static struct stream *stream_copy(const struct stream *stream) {
    struct stream *copy;
    int i;
    if (!stream) return NULL;
    copy = calloc(1, sizeof *copy);
    *copy = *stream;
    copy->label = dup_string(stream->label);
    for (i = 0; i < stream->count; i++) copy->track[i] = dup_string(stream->track[i]);
    return copy;
}

static int stream_equal(const struct stream *a, const struct stream *b) {
    int i;
    if (!same(a->label, b->label) || a->count != b->count) return 0;
    for (i = 0; i < a->count; i++) {
        if (!same(a->track[i], b->track[i]) || a->video[i] != b->video[i]) return 0;
    }
    return 1;
}

/* ---- offers ---- */

enum direction { SENDRECV, SENDONLY, RECVONLY, INACTIVE };

struct section {
    char media[16];
    int port;
    char rest[512];     /* protocol and formats */
    char mid[64];
    enum direction direction;
    int slides;
    int first, last;    /* its lines */
    int tracks;
    char stream[MAX_TRACKS][64];
    char track[MAX_TRACKS][64];
};

struct offer {
    char *text;         /* the offer, cut into lines */
    char **lines;
    int line_count;
    char bundle[512];
    int count;
    struct section section[MAX_SECTIONS];
};

static void add_track(struct section *section, const char *stream, const char *track) {
    int i;
    for (i = 0; i < section->tracks; i++) {
        if (!strcmp(section->track[i], track)) return;
    }
    if (section->tracks == MAX_TRACKS) return;
    snprintf(section->stream[section->tracks], 64, "%s", stream);
    snprintf(section->track[section->tracks], 64, "%s", track);
    section->tracks++;
}

static void offer_free(struct offer *offer) {
    free(offer->text);
    free(offer->lines);
    free(offer);
}

/* NULL when the text has no media section */
static struct offer *offer_parse(const char *sdp) {
    struct offer *offer = calloc(1, sizeof *offer);
    struct section *section = NULL;
    char *line, *save = NULL, stream[64], track[64];
    int i;

    offer->text = strdup(sdp);
    offer->lines = calloc(strlen(sdp) + 1, sizeof(char *));
    for (line = strtok_r(offer->text, "\r\n", &save); line; line = strtok_r(NULL, "\r\n", &save)) {
        offer->lines[offer->line_count] = line;
        if (!strncmp(line, "m=", 2)) {
            if (offer->count == MAX_SECTIONS) break;
            section = &offer->section[offer->count++];
            if (sscanf(line, "m=%15s %d %511[^\n]", section->media, &section->port, section->rest) < 2) {
                break;
            }
            section->first = offer->line_count;
            snprintf(section->mid, sizeof section->mid, "%d", offer->count - 1);
        } else if (!section) {
            if (!strncmp(line, "a=group:BUNDLE", 14)) snprintf(offer->bundle, sizeof offer->bundle, "%s", line);
        } else if (!strncmp(line, "a=mid:", 6)) {
            snprintf(section->mid, sizeof section->mid, "%s", line + 6);
        } else if (!strcmp(line, "a=sendonly")) {
            section->direction = SENDONLY;
        } else if (!strcmp(line, "a=recvonly")) {
            section->direction = RECVONLY;
        } else if (!strcmp(line, "a=inactive")) {
            section->direction = INACTIVE;
        } else if (!strcmp(line, "a=content:slides")) {
            section->slides = 1;
        } else if (sscanf(line, "a=msid:%63s %63s", stream, track) == 2
                   || sscanf(line, "a=ssrc:%*u msid:%63s %63s", stream, track) == 2) {
            add_track(section, stream, track);
        }
        if (section) section->last = offer->line_count + 1;
        offer->line_count++;
    }
    if (!offer->count) {
        offer_free(offer);
        return NULL;
    }
    for (i = 0; i < offer->count; i++) {
        section = &offer->section[i];
        if (!section->tracks) add_track(section, "default", section->mid);
    }
    return offer;
}

static int is_media(const struct section *section) {
    return !strcmp(section->media, "audio") || !strcmp(section->media, "video");
}

static int remote_sends(const struct section *section) {
    return section->port && is_media(section)
            && (section->direction == SENDRECV || section->direction == SENDONLY);
}

/* the offer's camera stream (screen 0) or screen stream (screen 1), or NULL */
static struct stream *offer_stream(const struct offer *offer, int screen) {
    struct stream *found = NULL;
    const char *label = NULL;
    int i, j, k;

    for (i = 0; i < offer->count && !label; i++) {
        const struct section *section = &offer->section[i];
        if (!remote_sends(section)) continue;
        for (j = 0; j < section->tracks && !label; j++) {
            /* a stream is a screen share if any of its video sections is slides */
            int slides = 0;
            for (k = 0; k < offer->count; k++) {
                const struct section *other = &offer->section[k];
                int t;
                if (!remote_sends(other) || !other->slides) continue;
                for (t = 0; t < other->tracks; t++) {
                    if (!strcmp(other->stream[t], section->stream[j])) slides = 1;
                }
            }
            if (slides == screen) label = section->stream[j];
        }
    }
    if (!label) return NULL;

    found = calloc(1, sizeof *found);
    found->label = strdup(label);
    found->screen = screen;
    for (i = 0; i < offer->count; i++) {
        const struct section *section = &offer->section[i];
        if (!remote_sends(section)) continue;
        for (j = 0; j < section->tracks && found->count < MAX_TRACKS; j++) {
            if (strcmp(section->stream[j], label)) continue;
            found->video[found->count] = !strcmp(section->media, "video");
            found->track[found->count++] = strdup(section->track[j]);
        }
    }
    return found;
}

/* ---- engines, peers and events (all under lock) ---- */

static struct engine *engine_of(JNIEnv *env, jobject self) {
    struct engine *engine;
    for (engine = engines; engine; engine = engine->next) {
        if ((*env)->IsSameObject(env, engine->self, self)) return engine;
    }
    return NULL;
}

static struct peer *peer_of(struct engine *engine, const char *id) {
    struct peer *peer;
    for (peer = engine ? engine->peers : NULL; peer; peer = peer->next) {
        if (same(peer->id, id)) return peer;
    }
    return NULL;
}

static struct event *event_new(enum event_kind kind, const char *peer) {
    struct event *event = calloc(1, sizeof *event);
    event->kind = kind;
    event->peer = dup_string(peer);
    return event;
}

static void event_free(struct event *event) {
    int i;
    for (i = 0; i < event->candidates; i++) {
        free(event->mid[i]);
        free(event->candidate[i]);
    }
    stream_free(event->stream);
    free(event->peer);
    free(event->sdp);
    free(event);
}

static void post(struct engine *engine, struct event *event) {
    if (engine->tail) engine->tail->next = event;
    else engine->head = event;
    engine->tail = event;
    pthread_cond_signal(&engine->cond);
}

static void post_stream(struct engine *engine, enum event_kind kind, const char *peer, const struct stream *stream) {
    struct event *event = event_new(kind, peer);
    event->stream = stream_copy(stream);
    post(engine, event);
}

/* reports how the peer's camera or screen stream changes to the new one, and keeps it */
static void replace_stream(struct engine *engine, struct peer *peer, struct stream **slot, struct stream *next) {
    struct stream *previous = *slot;
    int screen = slot == &peer->screen;

    if (previous && next && stream_equal(previous, next)) {
        next->renderer = previous->renderer;
    } else if (previous && next && !screen) {
        post_stream(engine, STREAM_UPDATED, peer->id, next);
    } else {
        if (previous) post_stream(engine, screen ? SCREEN_REMOVED : STREAM_REMOVED, peer->id, previous);
        if (next) post_stream(engine, screen ? SCREEN_ADDED : STREAM_ADDED, peer->id, next);
    }
    stream_free(previous);
    *slot = next;
}

static void peer_free(struct peer *peer) {
    stream_free(peer->camera);
    stream_free(peer->screen);
    free(peer->offer);
    free(peer->id);
    free(peer);
}

/* ---- the event thread ---- */

static void dispatch(JNIEnv *env, struct engine *engine, struct event *event) {
    jstring peer;
    int i;

    if ((*env)->PushLocalFrame(env, 16 + 2 * MAX_SECTIONS) < 0) return;
    peer = (*env)->NewStringUTF(env, event->peer);
    switch (event->kind) {
        case STREAM_ADDED:
        case STREAM_UPDATED:
        case STREAM_REMOVED:
        case SCREEN_ADDED:
        case SCREEN_REMOVED: {
            jmethodID method = event->kind == STREAM_ADDED ? engine->on_stream_added
                    : event->kind == STREAM_UPDATED ? engine->on_stream_updated
                    : event->kind == STREAM_REMOVED ? engine->on_stream_removed
                    : event->kind == SCREEN_ADDED ? engine->on_screen_added : engine->on_screen_removed;
            (*env)->CallVoidMethod(env, engine->self, method, peer, (jlong) (intptr_t) event->stream);
            break;
        }
        case SESSION_CREATED:
            (*env)->CallVoidMethod(env, engine->self, engine->on_session, peer,
                                   (*env)->NewStringUTF(env, "answer"), (*env)->NewStringUTF(env, event->sdp));
            break;
        case CANDIDATES: {
            jobjectArray array = (*env)->NewObjectArray(env, event->candidates, engine->candidate_class, NULL);
            for (i = 0; i < event->candidates; i++) {
                jobject candidate = (*env)->NewObject(env, engine->candidate_class, engine->candidate_init,
                                                      (*env)->NewStringUTF(env, event->mid[i]), event->index[i],
                                                      (*env)->NewStringUTF(env, event->candidate[i]));
                (*env)->SetObjectArrayElement(env, array, i, candidate);
            }
            (*env)->CallVoidMethod(env, engine->self, engine->on_candidates, peer, array);
            break;
        }
        case GATHERING_COMPLETE:
            (*env)->CallVoidMethod(env, engine->self, engine->on_gathered, peer);
            break;
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->PopLocalFrame(env, NULL);
}

static void *event_loop(void *argument) {
    struct engine *engine = argument;
    JNIEnv *env;
    struct event *event;

    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
    pthread_mutex_lock(&lock);
    for (;;) {
        while (!engine->stopping && !engine->head) pthread_cond_wait(&engine->cond, &lock);
        if (engine->stopping) break;
        event = engine->head;
        engine->head = event->next;
        if (!engine->head) engine->tail = NULL;
        pthread_mutex_unlock(&lock);
        dispatch(env, engine, event);
        event_free(event);
        pthread_mutex_lock(&lock);
    }
    pthread_mutex_unlock(&lock);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* ---- MediaEngine natives ---- */

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_calvofen_android_media_MediaEngine_##name

NATIVE(jstring, getSDPVersion)(JNIEnv *env, jclass klass) {
    return (*env)->NewStringUTF(env, "SDP_V2");
}

NATIVE(jboolean, Init)(JNIEnv *env, jobject self, jobject context, jstring uuid, jobject egl_context,
                       jobject capturer, jobject encoder_factory, jobject decoder_factory, jobject crypto,
                       jlong audio_device_module, jboolean hardware, jboolean muted) {
    jclass klass = (*env)->GetObjectClass(env, self);
    jclass candidate = (*env)->FindClass(env, "com/calvofen/android/media/SdpCandidate");
    struct engine *engine;

    if (!candidate) return JNI_FALSE;
    (*env)->GetJavaVM(env, &vm);
    engine = calloc(1, sizeof *engine);
    engine->uuid = java_string(env, uuid);
    engine->mic_muted = muted;
    engine->audio_on = !muted; /* an unmuted microphone sends from the start */
    meter_run(&engine->audio_meter, engine->audio_on);
    engine->hardware = hardware;
    engine->candidate_class = (*env)->NewGlobalRef(env, candidate);
    engine->candidate_init = (*env)->GetMethodID(env, candidate, "<init>", "(Ljava/lang/String;ILjava/lang/String;)V");
    engine->on_stream_added = (*env)->GetMethodID(env, klass, "onStreamAdded", "(Ljava/lang/String;J)V");
    engine->on_stream_updated = (*env)->GetMethodID(env, klass, "onStreamUpdated", "(Ljava/lang/String;J)V");
    engine->on_stream_removed = (*env)->GetMethodID(env, klass, "onStreamRemoved", "(Ljava/lang/String;J)V");
    engine->on_screen_added = (*env)->GetMethodID(env, klass, "onScreenStreamAdded", "(Ljava/lang/String;J)V");
    engine->on_screen_removed = (*env)->GetMethodID(env, klass, "onScreenStreamRemoved", "(Ljava/lang/String;J)V");
    engine->on_session = (*env)->GetMethodID(env, klass, "onSessionCreated",
                                             "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    engine->on_candidates = (*env)->GetMethodID(env, klass, "onIceCandidateDiscovered",
                                                "(Ljava/lang/String;[Lcom/calvofen/android/media/SdpCandidate;)V");
    engine->on_gathered = (*env)->GetMethodID(env, klass, "onIceGatheringComplete", "(Ljava/lang/String;)V");
    engine->self = (*env)->NewGlobalRef(env, self);
    engine->crypto = crypto ? (*env)->NewGlobalRef(env, crypto) : NULL;
    pthread_cond_init(&engine->cond, NULL);

    pthread_mutex_lock(&lock);
    engine->next = engines;
    engines = engine;
    pthread_create(&engine->thread, NULL, event_loop, engine);
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

NATIVE(jboolean, Release)(JNIEnv *env, jobject self) {
    struct engine *engine, **link;
    struct event *event;
    struct peer *peer;

    pthread_mutex_lock(&lock);
    engine = engine_of(env, self);
    if (engine) {
        for (link = &engines; *link != engine; link = &(*link)->next) {
        }
        *link = engine->next;
        engine->stopping = 1;
        pthread_cond_signal(&engine->cond);
    }
    pthread_mutex_unlock(&lock);
    if (!engine) return JNI_FALSE;

    pthread_join(engine->thread, NULL);
    while ((event = engine->head)) {
        engine->head = event->next;
        event_free(event);
    }
    while ((peer = engine->peers)) {
        engine->peers = peer->next;
        peer_free(peer);
    }
    (*env)->DeleteGlobalRef(env, engine->self);
    (*env)->DeleteGlobalRef(env, engine->candidate_class);
    if (engine->crypto) (*env)->DeleteGlobalRef(env, engine->crypto);
    pthread_cond_destroy(&engine->cond);
    free(engine->uuid);
    free(engine);
    return JNI_TRUE;
}

NATIVE(jlong, CreateVideoSource)(JNIEnv *env, jobject self, jboolean screen) {
    jlong source;
    pthread_mutex_lock(&lock);
    source = ++last_source;
    pthread_mutex_unlock(&lock);
    return source;
}

/* sets the camera (screen 0) or screen (screen 1) source; 0 stops it */
static void set_source(JNIEnv *env, jobject self, int screen, jlong source) {
    struct engine *engine;
    pthread_mutex_lock(&lock);
    engine = engine_of(env, self);
    if (engine) {
        *(screen ? &engine->screen : &engine->camera) = source;
        meter_run(screen ? &engine->screen_meter : &engine->camera_meter, source != 0);
    }
    pthread_mutex_unlock(&lock);
}

NATIVE(void, StartScreenShare)(JNIEnv *env, jobject self, jlong source) {
    set_source(env, self, 1, source);
}

NATIVE(void, StopScreenShare)(JNIEnv *env, jobject self) {
    set_source(env, self, 1, 0);
}

NATIVE(void, StartVideo)(JNIEnv *env, jobject self, jlong source) {
    set_source(env, self, 0, source);
}

NATIVE(void, StopVideo)(JNIEnv *env, jobject self) {
    set_source(env, self, 0, 0);
}

/* what the engine's flags (identified by their offset) hold, or -1 without an engine */
static int read_flag(JNIEnv *env, jobject self, size_t offset) {
    struct engine *engine;
    int value;
    pthread_mutex_lock(&lock);
    engine = engine_of(env, self);
    value = engine ? *(int *) ((char *) engine + offset) : -1;
    pthread_mutex_unlock(&lock);
    return value;
}

/* sets the flag; false without an engine */
static jboolean write_flag(JNIEnv *env, jobject self, size_t offset, int value) {
    struct engine *engine;
    pthread_mutex_lock(&lock);
    engine = engine_of(env, self);
    if (engine) {
        *(int *) ((char *) engine + offset) = value;
        if (offset == offsetof(struct engine, audio_on)) meter_run(&engine->audio_meter, value);
    }
    pthread_mutex_unlock(&lock);
    return engine ? JNI_TRUE : JNI_FALSE;
}

/* the master stream exists as long as the engine does */
NATIVE(jboolean, CheckMasterStream)(JNIEnv *env, jobject self) {
    return read_flag(env, self, offsetof(struct engine, audio_on)) >= 0;
}

NATIVE(jboolean, StartAudio)(JNIEnv *env, jobject self) {
    return write_flag(env, self, offsetof(struct engine, audio_on), 1);
}

NATIVE(jboolean, StopAudio)(JNIEnv *env, jobject self) {
    return write_flag(env, self, offsetof(struct engine, audio_on), 0);
}

NATIVE(jboolean, HasAudio)(JNIEnv *env, jobject self) {
    return read_flag(env, self, offsetof(struct engine, audio_on)) > 0;
}

NATIVE(void, SetMute)(JNIEnv *env, jobject self, jboolean mute) {
    write_flag(env, self, offsetof(struct engine, mic_muted), mute);
}

NATIVE(jboolean, IsMuted)(JNIEnv *env, jobject self) {
    return read_flag(env, self, offsetof(struct engine, mic_muted)) > 0;
}

NATIVE(jboolean, SetMuteOutput)(JNIEnv *env, jobject self, jboolean mute) {
    return write_flag(env, self, offsetof(struct engine, output_muted), mute);
}

NATIVE(jboolean, SetTransparentMode)(JNIEnv *env, jobject self, jboolean transparent) {
    return write_flag(env, self, offsetof(struct engine, transparent), transparent);
}

NATIVE(jboolean, SetMutePeer)(JNIEnv *env, jobject self, jstring peer_id, jboolean mute) {
    char *id = java_string(env, peer_id);
    struct peer *peer;
    pthread_mutex_lock(&lock);
    peer = peer_of(engine_of(env, self), id);
    if (peer) peer->muted = mute;
    pthread_mutex_unlock(&lock);
    free(id);
    return peer ? JNI_TRUE : JNI_FALSE;
}

NATIVE(jboolean, IsPeerMuted)(JNIEnv *env, jobject self, jstring peer_id) {
    char *id = java_string(env, peer_id);
    struct peer *peer;
    int muted;
    pthread_mutex_lock(&lock);
    peer = peer_of(engine_of(env, self), id);
    muted = peer && peer->muted;
    pthread_mutex_unlock(&lock);
    free(id);
    return muted ? JNI_TRUE : JNI_FALSE;
}

static void append_stat(struct buffer *json, const char *type, const char *id, long long timestamp) {
    append(json, "%s{\"type\":\"%s\",\"id\":", json->length > 1 ? "," : "", type);
    append_json(json, id);
    append(json, ",\"timestamp\":%lld", timestamp);
}

static void append_outbound(struct buffer *json, const struct engine *engine, const char *kind,
                            const struct meter *meter, long long rate, long long timestamp) {
    char id[96];
    snprintf(id, sizeof id, "OUT_%s_%s", kind, engine->uuid ? engine->uuid : "local");
    append_stat(json, "outbound-rtp", id, timestamp);
    append(json, ",\"kind\":\"%s\",\"bytesSent\":%lld}", strcmp(kind, "audio") ? "video" : "audio",
           meter_ms(meter) * rate / 1000);
}

/* the share of packets, in percent, that the network loses in that direction ("up" or "down") */
static int network_loss(JNIEnv *env, const char *direction) {
    char name[32];
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    char *value;
    int loss;
    snprintf(name, sizeof name, "mediaengine.loss.%s", direction);
    value = java_string(env, (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, name)));
    loss = value ? atoi(value) : 0;
    free(value);
    return loss;
}

static void append_inbound(struct buffer *json, const struct stream *stream, long long elapsed, long long timestamp,
                           int loss) {
    int i;
    for (i = 0; stream && i < stream->count; i++) {
        char id[96];
        snprintf(id, sizeof id, "IN_%s", stream->track[i]);
        append_stat(json, "inbound-rtp", id, timestamp);
        append(json, ",\"kind\":\"%s\",\"trackIdentifier\":", stream->video[i] ? "video" : "audio");
        append_json(json, stream->track[i]);
        append(json, ",\"bytesReceived\":%lld,\"packetsLost\":%lld}",
               elapsed * (stream->video[i] ? VIDEO_BYTES_PER_SECOND : AUDIO_BYTES_PER_SECOND) / 1000,
               elapsed / 20 * loss / 100);
    }
}

NATIVE(jobject, GetMediaStats)(JNIEnv *env, jobject self, jstring peer_id) {
    jclass klass = (*env)->FindClass(env, "com/calvofen/android/media/utils/MediaStats");
    jmethodID init = (*env)->GetMethodID(env, klass, "<init>", "(Ljava/lang/String;Ljava/lang/String;)V");
    char *id = java_string(env, peer_id);
    struct buffer json = {0};
    struct engine *engine;
    struct peer *peer;
    long long timestamp = now_ms();
    int loss = network_loss(env, "down");
    jobject stats;

    append(&json, "[");
    pthread_mutex_lock(&lock);
    engine = engine_of(env, self);
    peer = peer_of(engine, id);
    if (peer) {
        char pair[256];
        snprintf(pair, sizeof pair, "CP_%s", peer->id);
        append_stat(&json, "candidate-pair", pair, timestamp);
        append(&json, ",\"state\":\"%s\"}", peer->answered_at ? "succeeded" : "waiting");
    }
    if (peer && peer->answered_at) {
        if (engine->audio_on) append_outbound(&json, engine, "audio", &engine->audio_meter, AUDIO_BYTES_PER_SECOND, timestamp);
        if (engine->camera) append_outbound(&json, engine, "camera", &engine->camera_meter, VIDEO_BYTES_PER_SECOND, timestamp);
        if (engine->screen) append_outbound(&json, engine, "screen", &engine->screen_meter, VIDEO_BYTES_PER_SECOND, timestamp);
        append_inbound(&json, peer->camera, timestamp - peer->answered_at, timestamp, loss);
        append_inbound(&json, peer->screen, timestamp - peer->answered_at, timestamp, loss);
    }
    pthread_mutex_unlock(&lock);
    append(&json, "]");

    stats = (*env)->NewObject(env, klass, init, peer_id, (*env)->NewStringUTF(env, json.text));
    free(json.text);
    free(id);
    return stats;
}

NATIVE(void, FetchTalkingLevels)(JNIEnv *env, jobject self, jobject levels) {
    jclass map = (*env)->GetObjectClass(env, levels);
    jmethodID put = (*env)->GetMethodID(env, map, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    jclass floats = (*env)->FindClass(env, "java/lang/Float");
    jmethodID value_of = (*env)->GetStaticMethodID(env, floats, "valueOf", "(F)Ljava/lang/Float;");
    char *ids[64];
    int count = 0, i, j;
    struct engine *engine;
    struct peer *peer;

    /* every peer that sends audio is silent */
    pthread_mutex_lock(&lock);
    engine = engine_of(env, self);
    for (peer = engine ? engine->peers : NULL; peer && count < 64; peer = peer->next) {
        int audio = 0;
        for (j = 0; peer->camera && j < peer->camera->count; j++) audio |= !peer->camera->video[j];
        if (audio) ids[count++] = strdup(peer->id);
    }
    pthread_mutex_unlock(&lock);

    for (i = 0; i < count; i++) {
        jstring id = (*env)->NewStringUTF(env, ids[i]);
        jobject level = (*env)->CallStaticObjectMethod(env, floats, value_of, 0.0f);
        (*env)->CallObjectMethod(env, levels, put, id, level);
        (*env)->DeleteLocalRef(env, id);
        (*env)->DeleteLocalRef(env, level);
        free(ids[i]);
    }
}

NATIVE(jdouble, FetchTalkingLevel)(JNIEnv *env, jobject self) {
    return 0.0;
}

static jobject constant(JNIEnv *env, const char *klass_name, const char *name) {
    char signature[128];
    jclass klass = (*env)->FindClass(env, klass_name);
    snprintf(signature, sizeof signature, "L%s;", klass_name);
    return (*env)->GetStaticObjectField(env, klass, (*env)->GetStaticFieldID(env, klass, name, signature));
}

/* the severity of a link that carries media, by its packet loss */
static const char *rating(int carries, int loss) {
    if (!carries) return "UNKNOWN";
    return loss < 2 ? "GREEN" : loss < 10 ? "AMBER" : "RED";
}

NATIVE(jobject, GetAlarmsStatus)(JNIEnv *env, jobject self) {
    static const char *alarm = "com/calvofen/android/media/utils/DvcAlarm";
    static const char *severity = "com/calvofen/android/media/utils/DvcSeverity";
    jclass map_class = (*env)->FindClass(env, "java/util/HashMap");
    jobject map = (*env)->NewObject(env, map_class, (*env)->GetMethodID(env, map_class, "<init>", "()V"));
    jmethodID put = (*env)->GetMethodID(env, map_class, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    struct engine *engine;
    struct peer *peer;
    int up = 0, down = 0, up_loss = network_loss(env, "up"), down_loss = network_loss(env, "down");

    pthread_mutex_lock(&lock);
    engine = engine_of(env, self);
    for (peer = engine ? engine->peers : NULL; peer; peer = peer->next) {
        if (!peer->answered_at) continue;
        up |= engine->audio_on || engine->camera || engine->screen;
        down |= peer->camera || peer->screen;
    }
    pthread_mutex_unlock(&lock);

    (*env)->CallObjectMethod(env, map, put, constant(env, alarm, "NETWORK_UP"),
                             constant(env, severity, rating(up, up_loss)));
    (*env)->CallObjectMethod(env, map, put, constant(env, alarm, "NETWORK_DOWN"),
                             constant(env, severity, rating(down, down_loss)));
    return map;
}

NATIVE(jboolean, CreatePeerConnection)(JNIEnv *env, jobject self, jstring peer_id, jboolean video) {
    char *id = java_string(env, peer_id);
    struct engine *engine;
    struct peer *peer;

    pthread_mutex_lock(&lock);
    engine = engine_of(env, self);
    peer = peer_of(engine, id);
    if (engine && id && !peer) {
        peer = calloc(1, sizeof *peer);
        peer->id = strdup(id);
        peer->next = engine->peers;
        engine->peers = peer;
    }
    if (peer) peer->video = video;
    pthread_mutex_unlock(&lock);
    free(id);
    return peer ? JNI_TRUE : JNI_FALSE;
}

NATIVE(jstring, SetPeerDescription)(JNIEnv *env, jobject self, jstring peer_id, jlong peer_connection,
                                    jstring type, jstring description) {
    char *id = java_string(env, peer_id), *kind = java_string(env, type), *sdp = java_string(env, description);
    const char *error = NULL;
    struct engine *engine;
    struct peer *peer;
    struct offer *offer = NULL;

    pthread_mutex_lock(&lock);
    engine = engine_of(env, self);
    peer = peer_of(engine, id);
    if (!peer) error = "no peer connection for this peer";
    else if (!same(kind, "offer")) error = "only an offer can be applied";
    else if (!sdp || !(offer = offer_parse(sdp))) error = "the offer has no media section";
    else {
        free(peer->offer);
        peer->offer = sdp;
        sdp = NULL;
        replace_stream(engine, peer, &peer->camera, offer_stream(offer, 0));
        replace_stream(engine, peer, &peer->screen, offer_stream(offer, 1));
        offer_free(offer);
    }
    pthread_mutex_unlock(&lock);
    free(id);
    free(kind);
    free(sdp);
    return error ? (*env)->NewStringUTF(env, error) : NULL;
}

NATIVE(jboolean, SetPeerCandidate)(JNIEnv *env, jobject self, jstring peer_id, jstring label, jint index,
                                   jstring candidate) {
    char *id = java_string(env, peer_id), *text = java_string(env, candidate);
    struct peer *peer;
    int added = 0;

    pthread_mutex_lock(&lock);
    peer = peer_of(engine_of(env, self), id);
    if (peer && text && strstr(text, "candidate:")) {
        peer->remote_candidates++;
        added = 1;
    }
    pthread_mutex_unlock(&lock);
    free(id);
    free(text);
    return added ? JNI_TRUE : JNI_FALSE;
}

static const char *direction_name(int sends, int receives) {
    return sends && receives ? "sendrecv" : sends ? "sendonly" : receives ? "recvonly" : "inactive";
}

/* the answer to the peer's offer, and its candidates into the event */
static char *build_answer(struct engine *engine, struct peer *peer, int video, struct event *candidates) {
    struct offer *offer = offer_parse(peer->offer);
    struct buffer sdp = {0};
    const char *label = engine->uuid ? engine->uuid : "local";
    unsigned seed = hash(peer->id) ^ hash(label);
    int i, j;

    append(&sdp, "v=0\r\no=- %u 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n", seed);
    if (offer->bundle[0]) append(&sdp, "%s\r\n", offer->bundle);
    append(&sdp, "a=msid-semantic: WMS %s\r\n", label);
    for (i = 0; i < offer->count; i++) {
        const struct section *section = &offer->section[i];
        int accepted = section->port && is_media(section);
        int receives = section->direction == SENDRECV || section->direction == RECVONLY;
        int audio = !strcmp(section->media, "audio");
        int sends = accepted && receives && (audio ? engine->audio_on
                : section->slides ? engine->screen != 0 : video && engine->camera != 0);
        const char *kind = audio ? "audio" : section->slides ? "screen" : "video";

        append(&sdp, "m=%s %d %s\r\nc=IN IP4 0.0.0.0\r\n", section->media, accepted ? 9 : 0, section->rest);
        if (accepted) {
            append(&sdp, "a=ice-ufrag:%08x\r\na=ice-pwd:%08x%08x%08x\r\na=setup:active\r\n",
                   seed, seed * 7, seed * 13, seed * 31);
        }
        append(&sdp, "a=mid:%s\r\n", section->mid);
        append(&sdp, "a=%s\r\n", accepted ? direction_name(sends, remote_sends(section)) : "inactive");
        if (section->slides) append(&sdp, "a=content:slides\r\n");
        for (j = section->first; j < section->last; j++) {
            const char *line = offer->lines[j];
            if (!strncmp(line, "a=rtpmap:", 9) || !strncmp(line, "a=fmtp:", 7) || !strncmp(line, "a=rtcp-fb:", 10)
                    || !strcmp(line, "a=rtcp-mux")) {
                append(&sdp, "%s\r\n", line);
            }
        }
        if (sends) {
            append(&sdp, "a=msid:%s %s-%s\r\na=ssrc:%u cname:%s\r\n", label, label, kind, seed + i, label);
        }
        if (accepted && candidates->candidates < MAX_SECTIONS) {
            char line[128];
            int n = candidates->candidates++;
            snprintf(line, sizeof line, "candidate:%u 1 udp 2122260223 127.0.0.1 %d typ host generation 0",
                     seed % 100000, 50000 + (int) (seed % 1000) * 10 + i);
            candidates->mid[n] = strdup(section->mid);
            candidates->candidate[n] = strdup(line);
            candidates->index[n] = i;
        }
    }
    offer_free(offer);
    return sdp.text;
}

NATIVE(jboolean, CreateAnswer)(JNIEnv *env, jobject self, jstring peer_id, jboolean video) {
    char *id = java_string(env, peer_id);
    struct engine *engine;
    struct peer *peer;
    struct event *session, *candidates;
    int answered;

    pthread_mutex_lock(&lock);
    engine = engine_of(env, self);
    peer = peer_of(engine, id);
    answered = peer && peer->offer;
    if (answered) {
        session = event_new(SESSION_CREATED, peer->id);
        candidates = event_new(CANDIDATES, peer->id);
        session->sdp = build_answer(engine, peer, video, candidates);
        if (!peer->answered_at) peer->answered_at = now_ms();
        post(engine, session);
        post(engine, candidates);
        post(engine, event_new(GATHERING_COMPLETE, peer->id));
    }
    pthread_mutex_unlock(&lock);
    free(id);
    return answered ? JNI_TRUE : JNI_FALSE;
}

NATIVE(jlong, CreateVideoSinkRenderer)(JNIEnv *env, jobject self, jobject sink) {
    struct renderer *renderer = calloc(1, sizeof *renderer);
    renderer->sink = (*env)->NewGlobalRef(env, sink);
    return (jlong) (intptr_t) renderer;
}

NATIVE(void, FreeVideoSinkRenderer)(JNIEnv *env, jobject self, jlong handle) {
    struct renderer *renderer = (struct renderer *) (intptr_t) handle;
    if (!renderer) return;
    (*env)->DeleteGlobalRef(env, renderer->sink);
    free(renderer);
}

/* binds (or, with attach 0, unbinds) the renderer to the peer's stream of that label */
static void bind_renderer(JNIEnv *env, jobject self, jstring peer_id, jstring label, jlong renderer, int attach) {
    char *id = java_string(env, peer_id), *name = java_string(env, label);
    struct peer *peer;
    struct stream *streams[2];
    int i;

    pthread_mutex_lock(&lock);
    peer = peer_of(engine_of(env, self), id);
    streams[0] = peer ? peer->camera : NULL;
    streams[1] = peer ? peer->screen : NULL;
    for (i = 0; i < 2; i++) {
        if (!streams[i] || !same(streams[i]->label, name)) continue;
        if (attach) streams[i]->renderer = renderer;
        else if (streams[i]->renderer == renderer) streams[i]->renderer = 0;
    }
    pthread_mutex_unlock(&lock);
    free(id);
    free(name);
}

NATIVE(void, AttachMediaStream)(JNIEnv *env, jobject self, jstring peer_id, jstring label, jlong renderer) {
    bind_renderer(env, self, peer_id, label, renderer, 1);
}

NATIVE(void, UnAttachMediaStream)(JNIEnv *env, jobject self, jstring peer_id, jstring label, jlong renderer) {
    bind_renderer(env, self, peer_id, label, renderer, 0);
}

NATIVE(jboolean, SetCryptoDelegate)(JNIEnv *env, jobject self, jobject crypto) {
    struct engine *engine;
    pthread_mutex_lock(&lock);
    engine = engine_of(env, self);
    if (engine) {
        if (engine->crypto) (*env)->DeleteGlobalRef(env, engine->crypto);
        engine->crypto = crypto ? (*env)->NewGlobalRef(env, crypto) : NULL;
    }
    pthread_mutex_unlock(&lock);
    return engine ? JNI_TRUE : JNI_FALSE;
}

NATIVE(jlong, CreateClientDump)(JNIEnv *env, jobject self) {
    jlong dump;
    pthread_mutex_lock(&lock);
    dump = ++last_dump;
    pthread_mutex_unlock(&lock);
    return dump;
}

/* ---- MediaStream natives: the stream handed over by an on*Stream* callback ---- */

JNIEXPORT jstring JNICALL Java_com_calvofen_android_media_MediaStream_nativeLabel(JNIEnv *env, jclass klass, jlong pointer) {
    struct stream *stream = (struct stream *) (intptr_t) pointer;
    return (*env)->NewStringUTF(env, stream->label);
}

JNIEXPORT jobjectArray JNICALL Java_com_calvofen_android_media_MediaStream_nativeTrackIds(JNIEnv *env, jclass klass,
                                                                                        jlong pointer, jboolean video) {
    struct stream *stream = (struct stream *) (intptr_t) pointer;
    jobjectArray ids;
    int i, count = 0;

    for (i = 0; i < stream->count; i++) count += stream->video[i] == (video != 0);
    ids = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (i = 0, count = 0; i < stream->count; i++) {
        if (stream->video[i] != (video != 0)) continue;
        (*env)->SetObjectArrayElement(env, ids, count++, (*env)->NewStringUTF(env, stream->track[i]));
    }
    return ids;
}
