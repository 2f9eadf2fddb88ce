/*
 * Bridges Java to native media libraries, loaded when the class is first used, for WebRTC-style
 * calls: it owns an EGL base, a Java audio device module, one camera and one screen capturer, and
 * a cache of native renderers keyed by video sink. The constructor builds the audio module, runs
 * native Init on a handler thread shared by every instance and blocks until it finishes. Most
 * public methods then check the released flag and call a native method directly on the caller's
 * thread. stop() sets that flag, tears down capture, and posts the native Release to the shared
 * thread. The public on... methods wrap peer ids and native stream pointers into MediaStream
 * objects and hand them to the StreamListener.
 */
package com.calvofen.android.media;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvofen.android.media.client.DvcClientDump;
import com.calvofen.android.media.crypto.AbstractNativeMediaCryptoCallback;
import com.calvofen.android.media.errors.MediaEngineException;
import com.calvofen.android.media.errors.PeerConnectionDisconnectedError;
import com.calvofen.android.media.errors.PeerConnectionFailedError;
import com.calvofen.android.media.stream.MediaStreamType;
import com.calvofen.android.media.utils.DvcAlarm;
import com.calvofen.android.media.utils.DvcSeverity;
import com.calvofen.android.media.utils.MediaStats;
import com.calvofen.android.media.utils.VideoCapturerBundle;
import com.calvofen.android.media.utils.VideoCapturerProvider;
import com.calvofen.android.media.utils.VideoSourceWrapper;
import com.calvofen.promise.Promise;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.webrtc.CapturerObserver;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;
import org.webrtc.audio.WebRtcOverrideRecordThread;
import org.webrtc.voiceengine.WebRtcAudioManager;

public abstract class MediaEngine {
    /**
     * Static, so every instance shares it: each constructor overwrites it, and initVideoCapturer
     * passes whatever the last constructed engine stored to VideoCapturer.initialize.
     */
    public static Context Context;
    private final static String VIDEO_CAPTURER_THREAD_NAME = "VideoCapturerThread";
    public final static String TAG = MediaEngine.class.getSimpleName();
    /**
     * Bound to the shared "SDK" looper; Init, Release, the delayed renderer release and the client
     * dump all run there, one at a time in posting order.
     */
    protected Handler mHandler;
    /**
     * Created and started lazily by the first constructor, then reused by every later instance in
     * the process.
     */
    private static HandlerThread ThreadHandler;

    /**
     * Reachable only through this() in the public constructor. Because it calls resetEglContext, a
     * subclass's onEglBaseRecreated runs here, before that subclass's own field initialisers have
     * run.
     */
    private MediaEngine() {
        resetEglContext();
    }

    /**
     * The timeout is in milliseconds, and the runnable runs on the shared handler thread rather
     * than the caller's.
     */
    protected void postDelayed(Runnable runnable, int timeout) {
        mHandler.postDelayed(runnable, timeout);
    }

    /**
     * Both exceptions and UnsatisfiedLinkError are only logged, so class initialisation carries
     * on; a library that failed to load shows up later as an UnsatisfiedLinkError when a native
     * method is first called.
     */
    private static void loadLibrary(String libraryName) {
        try {
            System.loadLibrary(libraryName);
        } catch (Exception ex) {
            Log.e(TAG, "loading " + libraryName + ": " + ex.getMessage());
        } catch (UnsatisfiedLinkError ex) {
            Log.d(TAG, "loading " + libraryName + ": unsupported device architecture");
            Log.e(TAG, ex.getMessage());
        }
    }

    static {
        // These loads run in this order once, when the class is initialised and before any
        // instance exists.
        loadLibrary("c++_shared");
        loadLibrary("dvclient");
        loadLibrary("MediaEngineJni");
    }

    /**
     * Static, so it can be called without constructing an engine, provided the libraries loaded.
     */
    public static native String getSDPVersion();

    /**
     * onShutdown is called by stop() on the caller's thread; onPeerConnectionError and the stream
     * callbacks are reached through the engine's public on... methods below.
     */
    public interface StreamListener {

        void onShutdown();

        void onPeerConnectionError(String peerId, Throwable throwable);

        void onStreamAdded(String peerId, MediaStream stream);

        void onStreamUpdated(String peerId, MediaStream stream);

        void onStreamRemoved(String peerId);

        void onScreenStreamAdded(String peerId, MediaStream stream);

        void onScreenStreamRemoved(String peerId);

        void onIceCandidateDiscovered(String peerId, SdpCandidate[] candidates);
    }

    protected StreamListener streamListener;
    /**
     * Becomes true the first time checkMasterStream sees the master stream and never returns to
     * false; stopVideo sends the native StopVideo only when it is true.
     */
    private boolean master_stream_added = false;
    /**
     * Set by stop() and never cleared, so an engine cannot be restarted once released.
     */
    protected boolean released = false;
    private AudioDeviceModule audioDeviceModule;
    private boolean isTransparentMode = false;
    /**
     * Each sink maps to the native renderer handle created for it. releaseNativeRenderers sets
     * this to null, but only after released is true, and the lookup methods check released before
     * touching the map.
     */
    private HashMap<VideoSink, Long> videoSinks = new HashMap<>();

    /**
     * A cached copy of the last value passed to muteOutput; isOutputMuted returns it without
     * asking native code.
     */
    private boolean isOutputMuted = false;
    private HashMap<String, Boolean> muted = new HashMap<>();

    /**
     * The field initialiser runs before the private constructor's body, so this Egl10 instance is
     * replaced, and released, by resetEglContext straight away, unless creating the new one throws.
     */
    private EglBase eglBase = EglBase.createEgl10(EglBase.CONFIG_PIXEL_BUFFER);

    /**
     * Called from resetEglContext, both during construction and when initVideoCapturer rebuilds
     * the EGL base, so subclasses can follow the current instance.
     */
    protected abstract void onEglBaseRecreated(EglBase eglBase);

    /**
     * A non-null slot means that kind of capture is running; each start method refuses to start
     * while its slot is filled, and the matching stop method clears it.
     */
    private VideoSourceWrapper videoSourceForCapturerScreenShare = null;
    private VideoSourceWrapper videoSourceForCapturerCamera = null;

    private VideoCapturerProvider videoCapturerProvider;

    /**
     * Steps run in a fixed order: audio settings, the shared handler thread, the audio device
     * module, native Init on that thread, and finally the optional camera start.
     * MediaEngineException is thrown only when Init returns false.
     */
    public MediaEngine(@NonNull Context context,
                       @NonNull String customerKey,
                       @NonNull VideoCapturerProvider videoCapturerProvider,
                       @NonNull StreamListener streamListener,
                       boolean isMicMuted, boolean isCameraDesired,
                       boolean isHardwareAccelerated,
                       AbstractNativeMediaCryptoCallback cryptoCallback) throws MediaEngineException {

        this();
        this.videoCapturerProvider = videoCapturerProvider;
        Context = context;

        // Audio set up
        WebRtcAudioManager.setStereoOutput(true);
        WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(true);
        // The microphone starts active unless the caller asked for it muted; the same flag goes to
        // Init as its last argument.
        WebRtcOverrideRecordThread.activateMicrophone(!isMicMuted);

        Context = context;
        this.streamListener = streamListener;

        /**
         * This thread will be reused for all the calls to JNI
         * API
         */
        if ( null == ThreadHandler ) {
            ThreadHandler = new HandlerThread("SDK");
            ThreadHandler.start();
        }
        // Every instance gets its own Handler on the same looper, so tasks posted by different
        // engines still run one after another.
        this.mHandler = new Handler(ThreadHandler.getLooper());

        // A count of one, released by the Init task once Init returns, whatever its result.
        final CountDownLatch latch = new CountDownLatch(1);

        // Hardware echo cancellation and noise suppression are turned off. The record and track
        // error callbacks below are empty, so those audio errors do not reach the engine.
        audioDeviceModule = JavaAudioDeviceModule.builder(context)
                .setUseHardwareAcousticEchoCanceler(false)
                .setUseHardwareNoiseSuppressor(false)
                .setAudioRecordErrorCallback(new JavaAudioDeviceModule.AudioRecordErrorCallback() {
                    @Override
                    public void onWebRtcAudioRecordInitError(String s) {
                    }

                    @Override
                    public void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode audioRecordStartErrorCode, String s) {
                    }

                    @Override
                    public void onWebRtcAudioRecordError(String s) {
                    }
                })
                .setAudioTrackErrorCallback(new JavaAudioDeviceModule.AudioTrackErrorCallback() {
                    @Override
                    public void onWebRtcAudioTrackInitError(String s) {

                    }

                    @Override
                    public void onWebRtcAudioTrackStartError(JavaAudioDeviceModule.AudioTrackStartErrorCode audioTrackStartErrorCode, String s) {

                    }

                    @Override
                    public void onWebRtcAudioTrackError(String s) {

                    }
                })
                .createAudioDeviceModule();

        // Init must run on the shared handler thread because all later native calls are posted
        // there. The constructor blocks on the latch until Init has run. A failed Init releases
        // what was built for it and is thrown to the caller.
        final MediaEngineException[] initError = new MediaEngineException[1];
        // A one-element array lets the lambda report failure back to the constructor thread.
        mHandler.post(() -> {
            // Init gets no capturer (null) and a WebRTC default encoder factory with Intel VP8 and
            // H.264 High profile enabled, both built on the current EGL context, plus the native
            // pointer of the audio module built above.
            if (!Init( context, customerKey, eglBase.getEglBaseContext(),
                    null, new DefaultVideoEncoderFactory(
                            eglBase.getEglBaseContext(), true, true),
                    new DefaultVideoDecoderFactory(eglBase.getEglBaseContext()), cryptoCallback,
                    audioDeviceModule.getNativeAudioDeviceModulePointer(),
                    isHardwareAccelerated, isMicMuted)) {
                initError[0] = new MediaEngineException("An error occurred during init");
            }
            latch.countDown();
        });
        waitFor(latch);
        if (null != initError[0]) {
            // On failure the audio module and EGL base are released before the exception leaves,
            // since no engine object reaches the caller.
            audioDeviceModule.release();
            eglBase.release();
            throw initError[0];
        }

        //start video on default

        if (isCameraDesired) {
            // The result is ignored: if the provider returns no capturer, startVideo returns false
            // and construction still succeeds.
            startVideo();
        }
    }

    /**
     * Egl14 needs API 18 (JELLY_BEAN_MR2) or later; older devices fall back to Egl10. The previous
     * instance is released once the new one exists. If creation throws, eglBase keeps its previous
     * instance, and subclasses are told about that same object again.
     */
    private void resetEglContext() {
        // The old instance is kept so that it can be released only after its replacement exists.
        EglBase previous = eglBase;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                eglBase = EglBase.createEgl14(EglBase.CONFIG_PIXEL_BUFFER);
            } else {
                eglBase = EglBase.createEgl10(EglBase.CONFIG_PIXEL_BUFFER);
            }
            previous.release();
        } catch (Exception e) {
            Log.d(TAG,"MediaEngine: error while initializing EGL14. Should not happen, please report");
            e.printStackTrace();
        }
        // Runs whether or not creation succeeded, so subclasses may get the same object as before.
        onEglBaseRecreated(eglBase);
    }

    public boolean isReleased() {
        return released;
    }

    /**
     * Sets the released flag first, so every guarded call made from now on returns its failure
     * value. The capturers are then stopped on the caller's thread, and the native Release runs on
     * the shared JNI handler thread, followed by the release of the audio device module and the EGL
     * base. Native renderers are freed five seconds after the promise resolves. Stopping a released
     * engine does nothing more.
     */
    public Promise<Boolean> stop() {
        // The executor body runs the synchronous part on the calling thread; resolution happens
        // later, on the handler thread.
        return new Promise<>((solver) -> {
            if (released) {
                solver.resolve(true);
                return;
            }
            released = true;
            Log.d(TAG, "stop: releasing ressources");

            // Both stop methods skip the released check, so they still work here after the flag
            // was set.
            stopScreenCapturer();
            stopVideo();

            // The listener hears of shutdown before native Release has run.
            streamListener.onShutdown();
            mHandler.post(() -> {
                // Release's result is not checked; the audio module and EGL base are released
                // right after it, on the same thread.
                Release();
                audioDeviceModule.release();
                eglBase.release();
                solver.resolve(true);

                // 5000 ms after the promise resolves, the cached sink renderers are freed, also on
                // the handler thread.
                mHandler.postDelayed(() -> releaseNativeRenderers(), 5000);
            });
        });
    }

    public boolean startVideo() {
        if(released) return releasedIssue("startVideo");

        // A null name is passed to the video capturer provider unchanged.
        return startVideo(null);
    }

    /**
     * Returns false when released, when the capturer is null, or when a screen share is already
     * running, so only one can be active at a time.
     */
    public boolean startScreenCapturer(VideoCapturer videoCapturer, int width, int height, int frameRate) {
        if(released) return releasedIssue("startScreencapturer");

        if (videoCapturer == null || videoSourceForCapturerScreenShare != null) {
            return false;
        }
        initVideoCapturer(videoCapturer, true, width, height, frameRate);

        if (videoSourceForCapturerScreenShare != null) {
            // The native source handle made by CreateVideoSource is what tells native code which
            // source to share.
            StartScreenShare(videoSourceForCapturerScreenShare.capturerNativeSource);
            return true;
        }
        return false;
    }

    /**
     * Not guarded by released, so stop() can call it after setting the flag. The order matters:
     * stop capture, notify the provider, tell native code, then dispose the capturer and its
     * texture helper and clear the slot. A provider exception is swallowed so the teardown still
     * finishes.
     */
    public boolean stopScreenCapturer() {
        if (videoSourceForCapturerScreenShare != null) {
            VideoCapturer videoCapturer = videoSourceForCapturerScreenShare.videoCapturer;
            try {
                // An InterruptedException is only logged, so the rest of the teardown still runs.
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage());
            }
            try {
                videoCapturerProvider.onVideoCapturerDisposed(videoCapturer);
            } catch (Exception e) {
                //don't care
            }
            StopScreenShare();
            videoCapturer.dispose();
            videoSourceForCapturerScreenShare.surfaceTextureHelper.dispose();
            videoSourceForCapturerScreenShare = null;
            return true;
        }
        return false;
    }

    /**
     * The field is nulled first and the old map is walked afterwards. Only non-null, non-zero
     * handles are freed: for {A→0, B→42}, only handle 42 is passed to FreeVideoSinkRenderer.
     */
    private void releaseNativeRenderers() {
        HashMap<VideoSink, Long> temp = videoSinks;
        this.videoSinks = null;

        Set<VideoSink> keys = temp.keySet();
        for (VideoSink videoSink : keys) {
            Long nativeVideoRenderer = temp.get(videoSink);
            if (nativeVideoRenderer != null && 0 != nativeVideoRenderer) {
                FreeVideoSinkRenderer(nativeVideoRenderer);
            }
        }

        temp.clear();
    }

    /**
     * Builds a texture helper on the current EGL context, a native video source and its Java
     * wrapper, stores the wrapper in the camera or screen slot, then initialises and starts the
     * capturer. The slot is filled before initialize and startCapture run.
     */
    private void initVideoCapturer(VideoCapturer videoCapturer, boolean isScreenShare, int width, int height, int frameRate) {
        EglBase.Context renderEGLContext = eglBase.getEglBaseContext();

        SurfaceTextureHelper surfaceTextureHelper = null;
        try {
            surfaceTextureHelper = SurfaceTextureHelper.create(VIDEO_CAPTURER_THREAD_NAME,
                    renderEGLContext);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Retries once with the context of a rebuilt EGL base; a second failure is not caught.
        if (null == surfaceTextureHelper) {
            resetEglContext();
            renderEGLContext = eglBase.getEglBaseContext();

            surfaceTextureHelper = SurfaceTextureHelper.create(VIDEO_CAPTURER_THREAD_NAME,
                    renderEGLContext);
        }

        // The returned handle both backs the Java VideoSource and is kept as capturerNativeSource
        // for StartVideo or StartScreenShare.
        long nativeVideoSource = CreateVideoSource(isScreenShare);
        VideoSourceWrapper videoSourceWrapper = new VideoSourceWrapper(videoCapturer,
                new VideoSource(nativeVideoSource), nativeVideoSource, surfaceTextureHelper);

        // Captured frames reach the VideoSource through this observer.
        CapturerObserver capturerObserver = videoSourceWrapper.capturerVideoSource.getCapturerObserver();

        if (!isScreenShare) {
            videoSourceForCapturerCamera = videoSourceWrapper;
        } else {
            videoSourceForCapturerScreenShare = videoSourceWrapper;
        }
        videoCapturer.initialize(surfaceTextureHelper, Context, capturerObserver);
        videoCapturer.startCapture(width, height, frameRate);
    }

    /**
     * Starts the camera only when none is running. The provider supplies the capturer together
     * with the width, height and frame rate used to start it; a bundle without a capturer makes
     * this return false.
     */
    public boolean startVideo(@Nullable String name) {
        if(released) return releasedIssue("startVideo");

        if (videoSourceForCapturerCamera == null) {
            VideoCapturerBundle videoCapturerBundle = videoCapturerProvider.createVideoCapturer(name);
            VideoCapturer videoCapturer = videoCapturerBundle.videoCapturer;

            if (videoCapturer != null) {
                initVideoCapturer(videoCapturer, false, videoCapturerBundle.width, videoCapturerBundle.height, videoCapturerBundle.frameRate);
            }
            // Covers the case where the provider gave no capturer, leaving the slot empty.
            if (videoSourceForCapturerCamera != null) {
                StartVideo(videoSourceForCapturerCamera.capturerNativeSource);
                return true;
            }
        }
        return false;
    }

    public boolean startAudio() throws MediaEngineException {
        if(released) return releasedIssue("startAudio");

        // A native false becomes an exception, so apart from the released case this method returns
        // true or throws.
        if (StartAudio()) {
            return true;
        } else
            throw new MediaEngineException("Could not start audio");
    }

    public boolean stopAudio() throws MediaEngineException {
        if(released) return releasedIssue("stopAudio");

        // The same contract as startAudio: true, an exception, or false once released.
        if (StopAudio()) {
            return true;
        } else
            throw new MediaEngineException("Could not stop audio");
    }

    /**
     * Not guarded by released, so stop() can still call it after setting the flag; the teardown
     * order matches stopScreenCapturer.
     */
    public boolean stopVideo() {
        if (videoSourceForCapturerCamera != null) {
            VideoCapturer videoCapturer = videoSourceForCapturerCamera.videoCapturer;

            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage());
            }
            try {
                videoCapturerProvider.onVideoCapturerDisposed(videoCapturer);
            } catch (Exception e) {
                //don't care
            }
            // Native StopVideo is sent only after checkMasterStream has seen the master stream;
            // otherwise only the Java side is torn down.
            if (master_stream_added) {
                StopVideo();
            }
            videoCapturer.dispose();
            videoSourceForCapturerCamera.surfaceTextureHelper.dispose();
            videoSourceForCapturerCamera = null;
            return true;
        }
        return false;
    }

    /**
     * Rejects a null stream and an empty label or peer id. A renderer is created at most once per
     * sink, so attaching the same sink to two streams passes the same native handle both times.
     */
    public boolean attachMediaStream(VideoSink videoSink, MediaStream mediaStream) {
        if(released) return releasedIssue("attachMediaStream");

        if (null == mediaStream || TextUtils.isEmpty(mediaStream.label()) || TextUtils.isEmpty(mediaStream.peerId())) {
            Log.d(TAG, "attachMediaStream: invalid attach := " + mediaStream);
            return false;
        }

        long nativeRenderer = getOrCreateVideoSinkRenderer(videoSink);
        Log.d(TAG, "attachMediaStream: calling for " + nativeRenderer);
        AttachMediaStream(
                mediaStream.peerId(), mediaStream.label(), nativeRenderer);
        return true;
    }

    public void unattachMediaStream(VideoSink videoSink, MediaStream mediaStream) {
        // After release this yields 0, with a log entry, so the native call below is skipped.
        long nativeRenderer = getVideoSinkRenderer(videoSink);
        Log.d(TAG, "unattachMediaStream: calling for " + nativeRenderer);
        // Checks for null only, unlike attachMediaStream, which also rejects empty strings.
        if( 0!= nativeRenderer && null != mediaStream && null != mediaStream.peerId() && null != mediaStream.label()) {
            UnAttachMediaStream(mediaStream.peerId(), mediaStream.label(), nativeRenderer);
        }
    }

    /**
     * The native SetMute returns nothing, so this returns true whenever the engine is not
     * released.
     */
    public boolean mute() {
        if(released) return releasedIssue("mute");

        SetMute(true);
        return true;
    }

    public boolean mute(String endpoint) {
        if(released) return releasedIssue("mute");

        // The endpoint is passed to SetMutePeer as the peer id, and the native result is returned.
        return SetMutePeer(endpoint, true);
    }

    public boolean unMute() {
        if(released) return releasedIssue("unMute");

        SetMute(false);
        return true;
    }

    public boolean unMute(String endpoint) {
        if(released) return releasedIssue("unMute");

        return SetMutePeer(endpoint, false);
    }

    /**
     * After release this returns false, the same value as "not muted".
     */
    public boolean isMuted() {
        if(released) return releasedIssue("isMuted");

        return IsMuted();
    }

    public boolean isMuted(String peerId) {
        if(released) return releasedIssue("isMuted");

        return IsPeerMuted(peerId);
    }

    public boolean muteOutput(boolean mute) {
        if(released) return releasedIssue("muteOutput");

        // The cache is updated before the native call, so isOutputMuted reports the requested
        // value even if SetMuteOutput returns false.
        this.isOutputMuted = mute;
        return SetMuteOutput(isOutputMuted);
    }

    public boolean isOutputMuted() {
        if(released) return releasedIssue("isOutputMuted");

        return isOutputMuted;
    }

    public boolean setTransparentMode(boolean isTransparentMode) {
        if(released) return releasedIssue("setTransparentMode");

        // As with muteOutput, the cached flag changes even when the native call fails.
        this.isTransparentMode = isTransparentMode;
        return SetTransparentMode(isTransparentMode);
    }

    public boolean isTransparentMode() {
        if(released) return releasedIssue("isTransparentMode");

        return isTransparentMode;
    }

    /**
     * Native code fills the caller's map; after release the map is left untouched.
     */
    public void fetchTalkingLevels(HashMap<String, Float> talkingList) {
        if(released) {
            releasedIssue("fetchTalkingLevels");
            return;
        }

        FetchTalkingLevels(talkingList);
    }

    public double fetchTalkingLevel() {
        if(released) {
            releasedIssue("fetchTalkingLevel");
            // NaN marks the released case, which no real level can produce.
            return Double.NaN;
        }

        return FetchTalkingLevel();
    }

    public MediaStats getMediaStats(String peerId) {
        // Returns null after release without logging, unlike most guarded methods.
        if(released) return null;

        return GetMediaStats(peerId);
    }

    public HashMap<DvcAlarm, DvcSeverity> getAlarmsStatus() {
        // Also returns null after release without a log entry.
        if(released) return null;

        return GetAlarmsStatus();
    }

    public boolean createPeerConnection(String peerId, boolean video) {
        if(released) return releasedIssue("createPeerConnection");

        return CreatePeerConnection(peerId, video);
    }

    protected boolean hasAudio() {
        if(released) return releasedIssue("hasAudio");

        return HasAudio();
    }

    /**
     * Asks native code only until the master stream has been seen once.
     */
    protected boolean checkMasterStream() {
        if(released) return releasedIssue("checkMasterStream");

        if (master_stream_added) {
            return true;
        }
        if (CheckMasterStream()) {
            master_stream_added = true;
        }
        return master_stream_added;
    }

    /**
     * Abstract hooks that concrete engines implement; nothing in this class calls them.
     */
    public abstract void onIceGatheringComplete(String peerId);

    public abstract void onIceCandidateDiscovered(String peerId, SdpCandidate[] candidates);

    public abstract void onSessionCreated(String peerId, String dvcSdpType, String sessionDescription);

    public boolean createAnswer(String peerId, boolean video) {
        if(released) return releasedIssue("createAnswer");

        return CreateAnswer(peerId, video);
    }

    /**
     * Null once the description is applied, else the error text: after release, the log message.
     */
    public String setPeerDescription(String peerId, long peerConnection, String dvcSdpType, String sessionDescription) {
        // Returns the log message, for example "setPeerDescription could not go through, the
        // object is released".
        if(released) return releasedIssueString("setPeerDescription");

        return SetPeerDescription(peerId, peerConnection, dvcSdpType, sessionDescription);
    }

    public boolean setPeerCandidate(String peerId, String label, int candidate, String candidateSdp) {
        if(released) return releasedIssue("setPeerCandidate");

        return SetPeerCandidate(peerId, label, candidate, candidateSdp);
    }

    /**
     * Whatever CreateVideoSinkRenderer returns is cached, so later calls for the same sink return
     * it without creating again. A key mapped to null yields 0.
     */
    private long getOrCreateVideoSinkRenderer(VideoSink videoSink) {
        if(released) return releasedIssueLong("getOrCreateVideoSinkRenderer");

        long result;
        if (videoSinks.containsKey(videoSink)) {
            Long renderer = videoSinks.get(videoSink);

            if (null == renderer) {
                result = 0;
            } else {
                result = renderer;
            }

        } else {
            result = CreateVideoSinkRenderer(videoSink);

            videoSinks.put(videoSink, result);
        }
        return result;
    }

    private long getVideoSinkRenderer(VideoSink videoSink) {
        // Unlike getOrCreateVideoSinkRenderer, this never creates a renderer; an unknown sink
        // yields 0.
        if(released) return releasedIssueLong("getVideoSinkRenderer");

        if (videoSinks.containsKey(videoSink)) {
            Long renderer = videoSinks.get(videoSink);

            if (null == renderer) {
                return 0;
            } else {
                return renderer;
            }
        } else {
            return 0;
        }
    }

    public boolean setCryptoDelegate(AbstractNativeMediaCryptoCallback abstractNativeMediaCryptoCallback) {
        if(released) return releasedIssue("setCryptoDelegate");

        // The native boolean result is dropped, so this returns true whenever the engine is not
        // released.
        SetCryptoDelegate(abstractNativeMediaCryptoCallback);
        return true;
    }

    /**
     * Invoked only from the constructor's task on the shared handler thread.
     */
    private native boolean Init(@NonNull Context context,
                                @NonNull String uuid,
                                @NonNull EglBase.Context renderEGLContext, @Nullable VideoCapturer videoCapturer,
                                @NonNull VideoEncoderFactory videoEncoderFactory,
                                @NonNull VideoDecoderFactory videoDecoderFactory,
                                AbstractNativeMediaCryptoCallback abstractNativeMediaCryptoCallback,
                                long audioDeviceModulePointer,
                                boolean isHardwareAccelerated,
                                boolean tmpMuted);

    private native boolean Release();

    private native long CreateVideoSource(boolean video);

    private native void StartScreenShare(long videoSource);

    private native void StopScreenShare();

    private native void StartVideo(long videoSource);

    private native void StopVideo();

    private native boolean CheckMasterStream();

    private native boolean StartAudio();

    private native boolean StopAudio();

    private native void SetMute(boolean mute);

    private native boolean SetMutePeer(String peerId, boolean mute);

    private native boolean IsMuted();

    private native boolean IsPeerMuted(String peerId);

    private native boolean SetMuteOutput(boolean mute);

    private native boolean SetTransparentMode(boolean isTransparentMode);

    private native MediaStats GetMediaStats(String peerId);

    private native void FetchTalkingLevels(HashMap<String, Float> talkingLevels);

    private native double FetchTalkingLevel();

    private native HashMap<DvcAlarm, DvcSeverity> GetAlarmsStatus();

    private native boolean CreatePeerConnection(String peerId, boolean video);

    private native boolean HasAudio();

    private native boolean CreateAnswer(String peerId, boolean video);

    private native String SetPeerDescription(String peerId, long peerConnection, String dvcSdpType, String sessionDescription);

    private native boolean SetPeerCandidate(String peerId, String label, int candidate, String candidateSdp);

    private native long CreateVideoSinkRenderer(VideoSink videoSink);

    private native void FreeVideoSinkRenderer(long videoRenderer);

    private native void AttachMediaStream(String peerId,
                                          String stream, long videoRenderer);

    private native void UnAttachMediaStream(String peerId,
                                            String stream, long videoRenderer);

    private native boolean SetCryptoDelegate(AbstractNativeMediaCryptoCallback abstractNativeMediaCryptoCallback);

    /**
     * Only the exact text "PeerConnectionDisconnectedError" becomes a disconnected error; anything
     * else, null included, becomes a failed error. For example, "timeout" and peer "p1" yield
     * "timeout for peer p1".
     */
    public void onPeerConnectionError(String peerId, String error) {
        String message = error + " for peer " + peerId;
        Throwable throwable;
        if ("PeerConnectionDisconnectedError".equals(error)) {
            throwable = new PeerConnectionDisconnectedError(message);
        } else {
            throwable = new PeerConnectionFailedError(message);
        }
        streamListener.onPeerConnectionError(peerId, throwable);
    }

    /**
     * Not guarded by released; the listener is called on whatever thread invokes this method.
     */
    public void onStreamAdded(String peerId, long nativeDvcMediaStreamPointer) {
        Log.d(TAG, "Java stream added");
        MediaStream mediaStream = new MediaStream(peerId, nativeDvcMediaStreamPointer);
        streamListener.onStreamAdded(peerId, mediaStream);
    }

    public void onStreamUpdated(String peerId, long nativeDvcMediaStreamPointer) {
        Log.d(TAG, "Java stream updated");
        MediaStream mediaStream = new MediaStream(peerId, nativeDvcMediaStreamPointer);
        streamListener.onStreamUpdated(peerId, mediaStream);
    }

    /**
     * The listener receives only the peer id; the MediaStream built below is not passed on.
     */
    public void onStreamRemoved(String peerId, long nativeDvcMediaStreamPointer) {
        Log.d(TAG, "Java stream removed");
        new MediaStream(peerId, nativeDvcMediaStreamPointer);
        streamListener.onStreamRemoved(peerId);
    }

    public void onScreenStreamAdded(String peerId, long nativeDvcMediaStreamPointer) {
        Log.d(TAG, "Java stream added corresponding to screen");
        MediaStream mediaStream = new MediaStream(peerId, nativeDvcMediaStreamPointer, MediaStreamType.ScreenShare);
        streamListener.onScreenStreamAdded(peerId, mediaStream);
    }

    /**
     * As with onStreamRemoved, only the peer id reaches the listener.
     */
    public void onScreenStreamRemoved(String peerId, long nativeDvcMediaStreamPointer) {
        Log.d(TAG, "Java stream removed corresponding to screen");
        new MediaStream(peerId, nativeDvcMediaStreamPointer, MediaStreamType.ScreenShare);
        streamListener.onScreenStreamRemoved(peerId);
    }

    /**
     * Rejects at once when already released. Otherwise released is checked again inside the
     * executor, and the native dump is created on the handler thread and wrapped in a
     * DvcClientDump.
     */
    public Promise<DvcClientDump> createDvcClientDump() {
        if (released) {
            return Promise.reject(new IllegalStateException("MediaEngine released"));
        }
        return new Promise<>((solve) -> {
            if (!released) {
                mHandler.post(() -> {
                    solve.resolve(new DvcClientDump(CreateClientDump()));
                });
            } else {
                Promise.reject(solve, new IllegalStateException("MediaEngine released"));
            }
        });
    }

    private native long CreateClientDump();

    /**
     * The returned instance can change after a capturer start triggers resetEglContext; subclasses
     * learn of each new one through onEglBaseRecreated.
     */
    public EglBase getEglBase() {
        return eglBase;
    }

    /**
     * Waits until the count reaches zero. An interrupt is logged, and the thread's interrupt flag
     * is not restored.
     */
    private void waitFor(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs the call and returns false, the failure value of the guarded boolean methods.
     */
    private boolean releasedIssue(String method) {
        printException(method);
        return false;
    }

    private int releasedIssueInteger(String method) {
        printException(method);
        return 0;
    }

    /**
     * 0 is also the value that getVideoSinkRenderer and unattachMediaStream treat as "no
     * renderer".
     */
    private long releasedIssueLong(String method) {
        printException(method);
        return 0;
    }

    private double releasedIssueDouble(String method) {
        printException(method);
        return 0;
    }

    /**
     * Returns the message text so that a String-returning method can hand it to its caller.
     */
    private String releasedIssueString(String method) {
        return printException(method);
    }

    /**
     * The exception is thrown and caught so that the log entry carries a stack trace of the
     * rejected call; its message is returned.
     */
    @NonNull
    private String printException(String method) {
        try {
            throw new IllegalStateException(method + " could not go through, the object is released");
        } catch (Exception e) {
            Log.e(TAG, "printException ", e);
            return e.getMessage();
        }
    }
}
