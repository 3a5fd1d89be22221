/*
 * Contract for a video player back end. Callers attach an output (a SurfaceHolder, or a
 * SurfaceTexture with a Surface) and a media listener. They drive playback with start, pause,
 * seekTo, reset and release, and poll the state, size, position and buffering getters.
 * VideoPlayerListener lists the callbacks for preparation, buffering, progress, seeks, state
 * changes, errors and size changes.
 */
package app.player;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;

import app.media.PlayerEvent;

import com.bytedance.sdk.component.video.a.b.c_2;

import org.json.JSONObject;

public interface VideoPlayer {

    void setDisplay(SurfaceHolder surface);

    void setSurface(SurfaceTexture texture, Surface surface);

    void setLooping(boolean loop);

    void setMediaListener(c_2 listener);

    void setMuted(boolean muted);

    /**
     * Applies the play flag, position and mute state in one call, so all three can be restored
     * together.
     */
    void restoreState(boolean play, long position, boolean muted);

    boolean isPrepared();

    boolean isPlaying();

    boolean isBuffering();

    boolean isCompleted();

    boolean isMuted();

    boolean isLooping();

    int getVideoWidth();

    int getVideoHeight();

    long getCurrentPosition();

    int getBufferedPercent();

    long getDuration();

    void start();

    void pause();

    void reset();

    void release();

    void seekTo(long seekPosition);

    /**
     * onStateChanged passes the player itself, so one listener can serve several players.
     */
    public interface VideoPlayerListener {
        void onPrepared();

        void onBufferingUpdate(int percent);

        void onEvent(PlayerEvent event);

        void onMuteChanged(boolean muted);

        void onProgress(long progress);

        void onReport(JSONObject report, String eventType);

        void onSeek(long previousPosition, long nextPosition);

        void onStateChanged(VideoPlayer player, int state);

        void onStart();

        void onStop();

        void onError(int errorCode, int extra, int duration);

        void onVideoSizeChanged(int width, int height);
    }
}
