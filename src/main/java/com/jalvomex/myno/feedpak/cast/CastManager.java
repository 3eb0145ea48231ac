/*
 * Wraps the Google Cast framework in one process-wide instance. It registers for session events,
 * reports session start and end to a single listener, sets up the cast button and sends a stream
 * to the connected receiver. On a TV device nothing is set up. A failure while getting the
 * CastContext is only logged, so castContext can be null, and the public methods then do nothing
 * or return false. isCastConnected and loadMedia ask the SessionManager for the current session on
 * every call.
 */
package com.jalvomex.myno.feedpak.cast;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.mediarouter.app.MediaRouteButton;

import com.jalvomex.myno.feedpak.util.DeviceUtils;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

public class CastManager {
    private static final String TAG = "CastManager";
    private static CastManager instance;
    private CastContext castContext;
    private CastStateListener stateListener;
    /**
     * Fixed at construction; when true, this instance never touches the Cast framework.
     */
    private final boolean isTvDevice;

    public interface CastStateListener {
        void onCastSessionStarted();
        void onCastSessionEnded();
    }

    /**
     * Set from the session already active at startup and then kept current by the session
     * callbacks below.
     */
    private CastSession currentCastSession;
    private final SessionManagerListener<CastSession> sessionManagerListener = new SessionManagerListener<CastSession>() {
        @Override public void onSessionStarting(CastSession session) {}
        @Override public void onSessionStarted(CastSession session, String sessionId) {
            currentCastSession = session;
            if (stateListener != null) {
                stateListener.onCastSessionStarted();
            }
        }
        @Override public void onSessionStartFailed(CastSession session, int error) {}
        @Override public void onSessionEnding(CastSession session) {}
        @Override public void onSessionEnded(CastSession session, int error) {
            currentCastSession = null;
            if (stateListener != null) {
                stateListener.onCastSessionEnded();
            }
        }
        @Override public void onSessionResuming(CastSession session, String sessionId) {}
        // A resumed session is reported through the same callback as a new one, so the listener
        // cannot tell the two apart.
        @Override public void onSessionResumed(CastSession session, boolean wasSuspended) {
            currentCastSession = session;
            if (stateListener != null) {
                stateListener.onCastSessionStarted();
            }
        }
        @Override public void onSessionResumeFailed(CastSession session, int error) {}
        @Override public void onSessionSuspended(CastSession session, int reason) {}
    };

    public static synchronized CastManager getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the singleton does not hold the Activity that
            // first asked for it. Because the method is synchronized, concurrent first calls
            // create only one instance.
            instance = new CastManager(context.getApplicationContext());
        }
        return instance;
    }

    private CastManager(Context context) {
        isTvDevice = DeviceUtils.isTv(context);
        if (isTvDevice) {
            // Returning here leaves castContext null, which makes every later call a no-op.
            return;
        }
        try {
            // Initialize the CastContext
            castContext = CastContext.getSharedInstance(context);
            if (castContext != null) {
                SessionManager sessionManager = castContext.getSessionManager();
                if (sessionManager != null) {
                    currentCastSession = sessionManager.getCurrentCastSession();
                    sessionManager.addSessionManagerListener(sessionManagerListener, CastSession.class);
                }
            }
        } catch (Throwable e) {
            // Throwable is caught, so a device without Cast support gets an inactive instance
            // instead of a crash.
            Log.w(TAG, "CastContext initialization skipped or unavailable: " + e.getMessage());
        }
    }

    public void setCastStateListener(CastStateListener listener) {
        // Only one listener is kept: a new one replaces the old, and null stops the callbacks.
        this.stateListener = listener;
    }

    public void setupMediaRouteButton(Context context, MediaRouteButton mediaRouteButton) {
        if (mediaRouteButton != null && !isTvDevice) {
            try {
                CastButtonFactory.setUpMediaRouteButton(context, mediaRouteButton);
            } catch (Throwable e) {
                Log.w(TAG, "Error setting up MediaRouteButton: " + e.getMessage());
            }
        }
    }

    public boolean isCastConnected() {
        if (isTvDevice || castContext == null) return false;
        try {
            SessionManager sessionManager = castContext.getSessionManager();
            CastSession session = sessionManager.getCurrentCastSession();
            // A session that exists but is not yet connected counts as not connected.
            return session != null && session.isConnected();
        } catch (Throwable e) {
            return false;
        }
    }

    public void loadMedia(String streamUrl, String title, String subtitle, String imageUrl, String mimeType, long startPositionMs) {
        // A blank or null URL, or a missing session or client below, makes the method return
        // silently.
        if (isTvDevice || castContext == null || streamUrl == null || streamUrl.trim().isEmpty()) return;
        
        try {
            SessionManager sessionManager = castContext.getSessionManager();
            CastSession session = sessionManager.getCurrentCastSession();
            if (session == null || !session.isConnected()) return;
            
            RemoteMediaClient remoteMediaClient = session.getRemoteMediaClient();
            if (remoteMediaClient == null) return;

            // Define metadata for the UI of the Casting Device
            MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            if (title != null) metadata.putString(MediaMetadata.KEY_TITLE, title);
            if (subtitle != null) metadata.putString(MediaMetadata.KEY_SUBTITLE, subtitle);
            if (imageUrl != null && !imageUrl.isEmpty()) {
                metadata.addImage(new WebImage(Uri.parse(imageUrl)));
            }

            // Uses the given MIME type, or video/mp4 if none is given. Any URL containing .m3u8 is
            // treated as HLS: a path like /live/index.m3u8?x=1 gets application/x-mpegurl and the
            // LIVE stream type, even when mimeType was video/mp4.
            String dynamicContentType = (mimeType != null && !mimeType.isEmpty()) ? mimeType : "video/mp4";
            if (streamUrl.contains(".m3u8")) {
                dynamicContentType = "application/x-mpegurl";
            }

            MediaInfo mediaInfo = new MediaInfo.Builder(streamUrl)
                    .setStreamType(streamUrl.contains(".m3u8") ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
                    .setContentType(dynamicContentType)
                    .setMetadata(metadata)
                    .build();

            // Playback starts as soon as the media loads, and a negative start such as -500 ms is
            // raised to 0.
            MediaLoadRequestData loadRequestData = new MediaLoadRequestData.Builder()
                    .setMediaInfo(mediaInfo)
                    .setAutoplay(true)
                    .setCurrentTime(Math.max(0, startPositionMs))
                    .build();

            // The request is only sent; the pending result it returns is not checked, so errors on
            // the receiver side are not seen here.
            remoteMediaClient.load(loadRequestData);
        } catch (Throwable e) {
            Log.e(TAG, "Error loading media to Cast device", e);
        }
    }
}
