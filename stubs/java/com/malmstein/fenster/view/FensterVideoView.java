// Stand-in for the Fenster video library's FensterVideoView, which no registry serves: a
// TextureView that plays a URL from a position by handing on to Android's MediaPlayer.
package com.malmstein.fenster.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.malmstein.fenster.play.FensterVideoStateListener;

import java.io.IOException;

public class FensterVideoView extends TextureView implements TextureView.SurfaceTextureListener {
    private MediaPlayer player;
    private FensterVideoStateListener listener;
    private Surface surface;
    private boolean prepared;
    private boolean playWhenPrepared;
    private int seekWhenPrepared;
    private int bufferPercentage;

    public FensterVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setOnPlayStateListener(FensterVideoStateListener listener) {
        this.listener = listener;
    }

    public void setVideo(String url) {
        setVideo(url, 0);
    }

    /** Loads the video at url; it starts at seekInSeconds once prepared. */
    public void setVideo(String url, int seekInSeconds) {
        suspend();
        seekWhenPrepared = seekInSeconds * 1000;
        player = new MediaPlayer();
        if (surface != null) player.setSurface(surface);
        player.setOnPreparedListener(mp -> {
            prepared = true;
            if (seekWhenPrepared > 0) mp.seekTo(seekWhenPrepared);
            if (playWhenPrepared) start();
        });
        player.setOnBufferingUpdateListener((mp, percent) -> bufferPercentage = percent);
        player.setOnInfoListener((mp, what, extra) -> {
            if (listener == null) return false;
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) listener.onFirstVideoFrameRendered();
            else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) listener.onBuffer();
            else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) listener.onPlay();
            return false;
        });
        player.setOnErrorListener((mp, what, extra) -> {
            prepared = false;
            return listener != null && listener.onStopWithExternalError(what);
        });
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            if (listener != null) listener.onStopWithExternalError(MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /** Starts playing; the listener hears onPlay when playback starts, not again while it runs. */
    public void start() {
        playWhenPrepared = true;
        if (!prepared || player.isPlaying()) return;
        player.start();
        if (listener != null) post(listener::onPlay);
    }

    public void pause() {
        playWhenPrepared = false;
        if (prepared && player.isPlaying()) player.pause();
    }

    public void seekTo(int millis) {
        if (prepared) player.seekTo(millis);
        else seekWhenPrepared = millis;
    }

    public void seekToSeconds(int seconds) {
        seekTo(seconds * 1000);
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : seekWhenPrepared;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public int getBufferPercentage() {
        return bufferPercentage;
    }

    /** Releases the player; setVideo loads again. */
    public void suspend() {
        if (player != null) player.release();
        player = null;
        prepared = false;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        if (player != null) player.setSurface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (player != null) player.setSurface(null);
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
