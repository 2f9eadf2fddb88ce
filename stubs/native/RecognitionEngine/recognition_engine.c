/*
 * Stand-in for the recognition engine's native library (libRecognitionEngine.so), which
 * com.microblink.secured.NativeLibraryLoader loads. It implements the natives of com.microblink.
 *
 * Every native object (settings, parser settings, decoding info, engine options) is a bag of named
 * values behind a non-zero handle: each getter returns what its setter stored, so the parcel code
 * reads whole values back. Links to other objects are kept as their handles. Handle 0, or any
 * unknown handle, is no object: setters on it change nothing and getters give the default.
 *
 * There is no recognition engine behind it. Its licence check refuses every key, so the
 * recognizer is never initialized and recognises nothing.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum kind { NUM, STR, ARR, REF };

struct entry {
    char *key;
    enum kind kind;
    jlong num;      /* NUM: the value */
    void *data;     /* STR: UTF-8 text or NULL; ARR: the elements; REF: a global reference */
    jsize len;      /* ARR: number of elements */
    struct entry *next;
};

struct bag {
    struct entry *entries;
};

/* Handle h names bags[h - 1]; handles are never reused. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct bag **bags;
static jlong bag_count, bag_capacity;

static jlong bag_new(void) {
    jlong handle;
    pthread_mutex_lock(&lock);
    if (bag_count == bag_capacity) {
        bag_capacity = bag_capacity ? bag_capacity * 2 : 64;
        bags = realloc(bags, bag_capacity * sizeof *bags);
    }
    bags[bag_count++] = calloc(1, sizeof(struct bag));
    handle = bag_count;
    pthread_mutex_unlock(&lock);
    return handle;
}

static struct bag *bag_at(jlong handle) {
    struct bag *bag = NULL;
    pthread_mutex_lock(&lock);
    if (handle >= 1 && handle <= bag_count) {
        bag = bags[handle - 1];
    }
    pthread_mutex_unlock(&lock);
    return bag;
}

static void clear(JNIEnv *env, struct entry *e) {
    if (e->kind == REF) {
        if (e->data) {
            (*env)->DeleteGlobalRef(env, (jobject) e->data);
        }
    } else {
        free(e->data);
    }
    e->data = NULL;
    e->len = 0;
    e->num = 0;
}

static struct entry *find(jlong handle, const char *key) {
    struct bag *bag = bag_at(handle);
    for (struct entry *e = bag ? bag->entries : NULL; e; e = e->next) {
        if (strcmp(e->key, key) == 0) {
            return e;
        }
    }
    return NULL;
}

/* The entry under key, emptied and given the kind; NULL if the handle names no object. */
static struct entry *put(JNIEnv *env, jlong handle, const char *key, enum kind kind) {
    struct bag *bag = bag_at(handle);
    struct entry *e = find(handle, key);
    if (!bag) {
        return NULL;
    }
    if (e) {
        clear(env, e);
    } else {
        e = calloc(1, sizeof *e);
        e->key = strdup(key);
        e->next = bag->entries;
        bag->entries = e;
    }
    e->kind = kind;
    return e;
}

/* Removes every entry whose key starts with prefix (the whole key when exact is set). */
static void remove_keys(JNIEnv *env, jlong handle, const char *prefix, int exact) {
    struct bag *bag = bag_at(handle);
    struct entry **link = bag ? &bag->entries : NULL;
    while (link && *link) {
        struct entry *e = *link;
        int match = exact ? strcmp(e->key, prefix) == 0 : strncmp(e->key, prefix, strlen(prefix)) == 0;
        if (match) {
            *link = e->next;
            clear(env, e);
            free(e->key);
            free(e);
        } else {
            link = &e->next;
        }
    }
}

static void bag_free(JNIEnv *env, jlong handle) {
    struct bag *bag;
    remove_keys(env, handle, "", 0);
    pthread_mutex_lock(&lock);
    bag = handle >= 1 && handle <= bag_count ? bags[handle - 1] : NULL;
    if (bag) {
        bags[handle - 1] = NULL;
    }
    pthread_mutex_unlock(&lock);
    free(bag);
}

static void set_num(JNIEnv *env, jlong handle, const char *key, jlong value) {
    struct entry *e = put(env, handle, key, NUM);
    if (e) {
        e->num = value;
    }
}

static jlong get_num(jlong handle, const char *key, jlong fallback) {
    struct entry *e = find(handle, key);
    return e && e->kind == NUM ? e->num : fallback;
}

static void set_str(JNIEnv *env, jlong handle, const char *key, jstring value) {
    struct entry *e = put(env, handle, key, STR);
    if (e && value) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        e->data = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
}

static jstring get_str(JNIEnv *env, jlong handle, const char *key) {
    struct entry *e = find(handle, key);
    return e && e->kind == STR && e->data ? (*env)->NewStringUTF(env, (const char *) e->data) : NULL;
}

/* Stores a copy of the elements of a Java primitive array (or none when it is null). */
static void set_arr(JNIEnv *env, jlong handle, const char *key, jarray array, size_t size) {
    struct entry *e = put(env, handle, key, ARR);
    if (e && array) {
        e->len = (*env)->GetArrayLength(env, array);
        e->data = malloc(e->len * size + 1);
        void *elements = (*env)->GetPrimitiveArrayCritical(env, array, NULL);
        memcpy(e->data, elements, e->len * size);
        (*env)->ReleasePrimitiveArrayCritical(env, array, elements, JNI_ABORT);
    }
}

static struct entry *get_arr(jlong handle, const char *key) {
    struct entry *e = find(handle, key);
    return e && e->kind == ARR ? e : NULL;
}

static void set_ref(JNIEnv *env, jlong handle, const char *key, jobject object) {
    struct entry *e = put(env, handle, key, REF);
    if (e && object) {
        e->data = (*env)->NewGlobalRef(env, object);
    }
}

/* Key "<prefix>/<a>/<b>" (b may be NULL), in a buffer the caller frees; null strings count as "". */
static char *key_of(JNIEnv *env, const char *prefix, jstring a, jstring b) {
    const char *ca = a ? (*env)->GetStringUTFChars(env, a, NULL) : "";
    const char *cb = b ? (*env)->GetStringUTFChars(env, b, NULL) : "";
    size_t size = strlen(prefix) + strlen(ca) + strlen(cb) + 3;
    char *key = malloc(size);
    snprintf(key, size, b ? "%s/%s/%s" : "%s/%s/", prefix, ca, cb);
    if (a) {
        (*env)->ReleaseStringUTFChars(env, a, ca);
    }
    if (b) {
        (*env)->ReleaseStringUTFChars(env, b, cb);
    }
    return key;
}

/* ---- JNI entry points ---- */

#define JNI_(RET, CLS, NAME) JNIEXPORT RET JNICALL Java_com_microblink_##CLS##_##NAME
#define JNI(RET, CLS, NAME) JNI_(RET, CLS, NAME)

#define CONSTRUCT(CLS) \
    JNI(jlong, CLS, nativeConstruct)(JNIEnv *env, jclass cls) { return bag_new(); }

#define DESTRUCT(CLS) \
    JNI(void, CLS, nativeDestruct)(JNIEnv *env, jclass cls, jlong h) { bag_free(env, h); }

#define BOOL_SET(CLS, SETTER, KEY) \
    JNI(void, CLS, SETTER)(JNIEnv *env, jclass cls, jlong h, jboolean v) { set_num(env, h, KEY, v); }

#define BOOL_PROP(CLS, SETTER, GETTER, KEY) \
    BOOL_SET(CLS, SETTER, KEY) \
    JNI(jboolean, CLS, GETTER)(JNIEnv *env, jclass cls, jlong h) { return (jboolean) get_num(h, KEY, 0); }

#define INT_PROP(CLS, SETTER, GETTER, KEY, FALLBACK) \
    JNI(void, CLS, SETTER)(JNIEnv *env, jclass cls, jlong h, jint v) { set_num(env, h, KEY, v); } \
    JNI(jint, CLS, GETTER)(JNIEnv *env, jclass cls, jlong h) { return (jint) get_num(h, KEY, FALLBACK); }

#define STR_PROP(CLS, SETTER, GETTER, KEY) \
    JNI(void, CLS, SETTER)(JNIEnv *env, jclass cls, jlong h, jstring v) { set_str(env, h, KEY, v); } \
    JNI(jstring, CLS, GETTER)(JNIEnv *env, jclass cls, jlong h) { return get_str(env, h, KEY); }

/* Links to one other native object, or to an array of them. */
#define LINK(CLS, SETTER, KEY) \
    JNI(void, CLS, SETTER)(JNIEnv *env, jclass cls, jlong h, jlong other) { set_num(env, h, KEY, other); }

#define LINKS(CLS, SETTER, KEY) \
    JNI(void, CLS, SETTER)(JNIEnv *env, jclass cls, jlong h, jlongArray others) { \
        set_arr(env, h, KEY, others, sizeof(jlong)); }

/* Detectors */
#define DOCUMENT detectors_document_DocumentDetectorSettings
#define SPECIFICATION detectors_document_DocumentSpecification
#define FACE detectors_face_FaceDetectorSettings
#define MULTI detectors_multi_MultiDetectorSettings
#define MULTI_RESULT detectors_multi_MultiDetectorResult
#define QUAD detectors_quad_QuadDetectorSettings
#define MRTD detectors_quad_mrtd_MRTDDetectorSettings
#define MRTD_RESULT detectors_quad_mrtd_MRTDDetectorResult

CONSTRUCT(DOCUMENT)
INT_PROP(DOCUMENT, nativeSetNumStableDetectionsThreshold, nativeGetNumStableDetectionsThreshold, "stableDetections", 1)
LINKS(DOCUMENT, nativeSetDocuments, "documents")
CONSTRUCT(SPECIFICATION)
CONSTRUCT(FACE)
LINK(FACE, nativeSetDecodingInfo, "decodingInfo")
CONSTRUCT(MULTI)
LINKS(MULTI, nativeSetSettingsArray, "settings")
BOOL_SET(MULTI, nativeSetAllowMultipleDetectorResults, "allowMultipleResults")
LINKS(QUAD, nativeSetDecodingInfos, "decodingInfos")
CONSTRUCT(MRTD)
BOOL_PROP(MRTD, nativeSetDetectFullDocument, nativeShouldDetectFullDocument, "detectFullDocument")
DESTRUCT(MULTI_RESULT)
DESTRUCT(MRTD_RESULT)

/* A multi-detector result holds the results of its detectors; this engine detects nothing. */
JNI(jobjectArray, MULTI_RESULT, nativeGetDetectorResults)(JNIEnv *env, jclass cls, jlong h) {
    return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "com/microblink/detectors/DetectorResult"), NULL);
}

JNI(jlong, detectors_DecodingInfo, nativeConstruct)(JNIEnv *env, jclass cls, jfloat x, jfloat y,
                                                    jfloat width, jfloat height, jint fields, jstring name) {
    jlong h = bag_new();
    jfloat position[4] = { x, y, width, height };
    struct entry *e = put(env, h, "position", ARR);
    e->len = 4;
    e->data = malloc(sizeof position);
    memcpy(e->data, position, sizeof position);
    set_num(env, h, "fieldsToDecode", fields);
    set_str(env, h, "name", name);
    return h;
}

/* Recognizers */
#define BARCODE recognizers_blinkbarcode_barcode_BarcodeRecognizerSettings
#define INPUT recognizers_blinkinput_BlinkInputRecognizerSettings
#define DETECTOR recognizers_detector_DetectorRecognizerSettings
#define SEGMENT recognizers_segment_SegmentRecognizerSettings
#define TEMPLATING recognizers_templating_TemplatingRecognizerSettings

CONSTRUCT(BARCODE)
BOOL_PROP(BARCODE, nativeSetInverseScanning, nativeIsInverseScanMode, "inverseScanning")
BOOL_PROP(BARCODE, nativeSetSlowThoroughScan, nativeIsSlowThoroughScan, "slowThoroughScan")
BOOL_PROP(BARCODE, nativeSetScanAztecCode, nativeShouldScanAztecCode, "aztec")
BOOL_PROP(BARCODE, nativeSetScanCode128, nativeShouldScanCode128, "code128")
BOOL_PROP(BARCODE, nativeSetScanCode39, nativeShouldScanCode39, "code39")
BOOL_PROP(BARCODE, nativeSetScanDataMatrixCode, nativeShouldScanDataMatrixCode, "dataMatrix")
BOOL_PROP(BARCODE, nativeSetScanEAN13Code, nativeShouldScanEAN13Code, "ean13")
BOOL_PROP(BARCODE, nativeSetScanEAN8Code, nativeShouldScanEAN8Code, "ean8")
BOOL_PROP(BARCODE, nativeSetScanITFCode, nativeShouldScanITFCode, "itf")
BOOL_PROP(BARCODE, nativeSetScanQRCode, nativeShouldScanQRCode, "qr")
BOOL_PROP(BARCODE, nativeSetScanUPCACode, nativeShouldScanUPCACode, "upca")
BOOL_PROP(BARCODE, nativeSetScanUPCECode, nativeShouldScanUPCECode, "upce")
STR_PROP(BARCODE, nativeSetLicenseKey, nativeGetLicenseKey, "licenseKey")
CONSTRUCT(INPUT)
CONSTRUCT(DETECTOR)
LINK(DETECTOR, nativeSetDetectorSettings, "detectorSettings")
BOOL_PROP(DETECTOR, nativeSetAllowFlipped, nativeGetAllowFlipped, "allowFlipped")

JNI(void, DETECTOR, nativeSetDocumentClassifier)(JNIEnv *env, jclass cls, jlong h, jobject classifier) {
    set_ref(env, h, "documentClassifier", classifier);
}

JNI(void, DETECTOR, nativeDisposeDocumentClassifier)(JNIEnv *env, jclass cls, jlong h) {
    remove_keys(env, h, "documentClassifier", 1);
}

/* Parser groups: the parser's handle under "parser/<group>/<name>". */
JNI(void, SEGMENT, nativeAddParserToParserGroup)(JNIEnv *env, jclass cls, jlong h, jstring group,
                                                 jstring name, jlong parser) {
    char *key = key_of(env, "parser", group, name);
    set_num(env, h, key, parser);
    free(key);
}

JNI(void, SEGMENT, nativeRemoveParserFromParserGroup)(JNIEnv *env, jclass cls, jlong h, jstring group, jstring name) {
    char *key = key_of(env, "parser", group, name);
    remove_keys(env, h, key, 1);
    free(key);
}

JNI(void, SEGMENT, nativeRemoveAllParsersFromGroup)(JNIEnv *env, jclass cls, jlong h, jstring group) {
    char *prefix = key_of(env, "parser", group, NULL);
    remove_keys(env, h, prefix, 0);
    free(prefix);
}

JNI(void, SEGMENT, nativeRemoveAllParsers)(JNIEnv *env, jclass cls, jlong h) {
    remove_keys(env, h, "parser/", 0);
}

/* Parser decoding infos: the handles of a group under "decoding/<group>/". */
JNI(void, TEMPLATING, nativeSetParserDecodingInfos)(JNIEnv *env, jclass cls, jlong h, jlongArray infos, jstring group) {
    char *key = key_of(env, "decoding", group, NULL);
    set_arr(env, h, key, infos, sizeof(jlong));
    free(key);
}

JNI(void, TEMPLATING, nativeRemoveParserDecodingInfoSet)(JNIEnv *env, jclass cls, jlong h, jstring group) {
    char *key = key_of(env, "decoding", group, NULL);
    remove_keys(env, h, key, 1);
    free(key);
}

JNI(void, TEMPLATING, nativeRemoveAllParserDecodingInfoSets)(JNIEnv *env, jclass cls, jlong h) {
    remove_keys(env, h, "decoding/", 0);
}

BOOL_PROP(TEMPLATING, nativeSetDetectGlare, nativeShouldDetectGlare, "detectGlare")

/* OCR parsers and engine options */
#define PARSER recognizers_blinkocr_parser_OcrParserSettings
#define AMOUNT recognizers_blinkocr_parser_generic_AmountParserSettings
#define DATE recognizers_blinkocr_parser_generic_DateParserSettings
#define EMAIL recognizers_blinkocr_parser_generic_EMailParserSettings
#define IBAN recognizers_blinkocr_parser_generic_IbanParserSettings
#define RAW recognizers_blinkocr_parser_generic_RawParserSettings
#define PLATES recognizers_blinkocr_parser_licenseplates_LicensePlatesParserSettings
#define TOPUP recognizers_blinkocr_parser_topup_TopUpParserSettings
#define VIN recognizers_blinkocr_parser_vin_VinParserSettings
#define ENGINE recognizers_blinkocr_engine_BlinkOCREngineOptions

DESTRUCT(PARSER)
BOOL_PROP(PARSER, nativeSetRequired, nativeIsRequired, "required")

/* No setter exists for the priority: every parser has the default one. */
JNI(jint, PARSER, nativeGetPriority)(JNIEnv *env, jclass cls, jlong h) {
    return (jint) get_num(h, "priority", 0);
}

CONSTRUCT(AMOUNT)
BOOL_PROP(AMOUNT, nativeSetArabicIndicModeEnabled, nativeIsArabicIndicModeEnabled, "arabicIndic")
BOOL_PROP(AMOUNT, nativeSetAllowMissingDecimals, nativeAreMissingDecimalsAllowed, "missingDecimals")
BOOL_PROP(AMOUNT, nativeSetAllowSpaceSeparators, nativeAreSpaceSeparatorsAllowed, "spaceSeparators")
BOOL_PROP(AMOUNT, nativeSetAllowNegativeAmounts, nativeAreNegativeAmountsAllowed, "negativeAmounts")
CONSTRUCT(DATE)

JNI(void, DATE, nativeSetDateFormats)(JNIEnv *env, jclass cls, jlong h, jintArray formats) {
    set_arr(env, h, "dateFormats", formats, sizeof(jint));
}

JNI(jintArray, DATE, nativeGetDateFormats)(JNIEnv *env, jclass cls, jlong h) {
    struct entry *e = get_arr(h, "dateFormats");
    jintArray formats = (*env)->NewIntArray(env, e ? e->len : 0);
    if (e) {
        (*env)->SetIntArrayRegion(env, formats, 0, e->len, (const jint *) e->data);
    }
    return formats;
}

JNI(void, DATE, nativeSetDateSeparatorChars)(JNIEnv *env, jclass cls, jlong h, jcharArray separators) {
    set_arr(env, h, "separators", separators, sizeof(jchar));
}

JNI(jcharArray, DATE, nativeGetDateSeparatorChars)(JNIEnv *env, jclass cls, jlong h) {
    struct entry *e = get_arr(h, "separators");
    jcharArray separators = (*env)->NewCharArray(env, e ? e->len : 0);
    if (e) {
        (*env)->SetCharArrayRegion(env, separators, 0, e->len, (const jchar *) e->data);
    }
    return separators;
}

CONSTRUCT(EMAIL)
CONSTRUCT(IBAN)

JNI(void, IBAN, nativeAddCountryCodeToWhitelist)(JNIEnv *env, jclass cls, jlong h, jstring code) {
    char *key = key_of(env, "country", code, NULL);
    set_num(env, h, key, 1);
    free(key);
}

BOOL_PROP(IBAN, nativeSetAlwaysReturnPrefix, nativeShouldAlwaysReturnPrefix, "alwaysReturnPrefix")
CONSTRUCT(RAW)
BOOL_PROP(RAW, nativeSetUseSieve, nativeIsUsingSieve, "useSieve")
LINK(RAW, nativeSetOcrEngineOptions, "ocrEngineOptions")
CONSTRUCT(PLATES)
CONSTRUCT(TOPUP)

JNI(void, TOPUP, nativeSetPreset)(JNIEnv *env, jclass cls, jlong h, jint preset) {
    set_num(env, h, "preset", preset);
}

STR_PROP(TOPUP, nativeSetPrefixString, nativeGetPrefixString, "prefix")
INT_PROP(TOPUP, nativeSetUSSDCodeLength, nativeGetUSSDCodeLength, "ussdCodeLength", 0)
BOOL_PROP(TOPUP, nativeSetAllowNoPrefix, nativeGetAllowNoPrefix, "allowNoPrefix")
BOOL_PROP(TOPUP, nativeSetReturnCodeWithoutPrefix, nativeGetReturnCodeWithoutPrefix, "returnCodeWithoutPrefix")
CONSTRUCT(VIN)
CONSTRUCT(ENGINE)
BOOL_SET(ENGINE, nativeSetColorDropoutEnabled, "colorDropout")
BOOL_SET(ENGINE, nativeSetImageProcessingEnabled, "imageProcessing")

/* The whitelist: "char/<character>/<font ordinal>" for each allowed pair. */
JNI(void, ENGINE, nativeAddCharToWhitelist)(JNIEnv *env, jclass cls, jlong h, jchar character, jint font) {
    char key[48];
    snprintf(key, sizeof key, "char/%u/%d", (unsigned) character, (int) font);
    set_num(env, h, key, 1);
}

/* The licence check: no key is valid for this engine, so every key is refused. */
JNI(jboolean, directApi_Recognizer, nativeVerifyLicenceKey)(JNIEnv *env, jclass cls, jstring key, jstring licensee) {
    return JNI_FALSE;
}
