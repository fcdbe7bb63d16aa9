/*
 * Plays a MediaPlayer through a TextureView and reports its progress as int states to a single
 * listener. start builds a fresh player and prepares it asynchronously; onPrepared plays unless
 * pause came first. The surface callbacks attach or detach the picture whenever the texture
 * appears or goes, so the surface and the player may come in either order. The paused, mute and
 * shown flags outlive each player, while release resets prepared. STATE_FIRST_SHOWN fires at most
 * once per view, just before its first STATE_PLAYING.
 */
package d2.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

/**
 * Plays a video address with MediaPlayer on a TextureView. The player prepares and starts at once;
 * the picture joins when the surface is there.
 */
public class VideoPlayerView extends FrameLayout implements TextureView.SurfaceTextureListener {

    public static final int STATE_ERROR = -1;
    public static final int STATE_FIRST_SHOWN = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_COMPLETED = 5;

    public interface OnPlayStateChangedListener {
        void onPlayStateChanged(int state);
    }

    private String url;
    private MediaPlayer player;
    private Surface surface;
    private OnPlayStateChangedListener listener;
    private boolean mute;
    private boolean prepared;
    /**
     * Set by pause and cleared by resume. onPrepared checks it, so a screen paused while the video
     * is still loading does not start playing once loading ends.
     */
    private boolean paused;
    /**
     * Never reset, so a later start does not report STATE_FIRST_SHOWN again.
     */
    private boolean shown;

    public VideoPlayerView(Context context) {
        super(context);
        TextureView textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener) {
        this.listener = listener;
    }

    public void start() {
        // Drops any earlier player first, so the view holds at most one.
        release();
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (!paused) {
                    play();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                notifyState(STATE_COMPLETED);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                notifyState(STATE_ERROR);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            player.setDataSource(url);
        } catch (Exception e) {
            // Releasing leaves player null, so pause, resume and getDuration do nothing until the
            // next start.
            release();
            // reported once the caller has finished setting up, as a player's own error would be
            post(new Runnable() {
                @Override
                public void run() {
                    notifyState(STATE_ERROR);
                }
            });
            return;
        }
        // Applies a mute choice made before start to the new player.
        setMute(mute);
        // The texture may already exist; if it does not, onSurfaceTextureAvailable attaches the
        // surface later.
        if (surface != null) {
            player.setSurface(surface);
        }
        player.prepareAsync();
    }

    public void pause() {
        paused = true;
        // STATE_PAUSED is sent only when something was actually playing. The flag set above still
        // stops a pending prepare from playing on its own.
        if (player != null && player.isPlaying()) {
            player.pause();
            notifyState(STATE_PAUSED);
        }
    }

    public void resume() {
        paused = false;
        // Before preparation ends this does nothing; onPrepared then sees the cleared flag and
        // plays.
        if (player != null && prepared && !player.isPlaying()) {
            play();
        }
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // paused is kept on purpose, so a view paused before a new start stays paused once that
        // player is prepared.
        prepared = false;
    }

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
        if (player != null) {
            float volume = mute ? 0.0f : 1.0f;
            player.setVolume(volume, volume);
        }
    }

    public long getDuration() {
        // Reports 0 until the player is prepared, because MediaPlayer only gives a duration from
        // the prepared state onwards.
        return player != null && prepared ? player.getDuration() : 0L;
    }

    private void play() {
        // Reached only from onPrepared and from resume when prepared is true, so the player is
        // always prepared here.
        player.start();
        if (!shown) {
            shown = true;
            notifyState(STATE_FIRST_SHOWN);
        }
        notifyState(STATE_PLAYING);
    }

    private void notifyState(int state) {
        if (listener != null) {
            listener.onPlayStateChanged(state);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        if (player != null) {
            player.setSurface(surface);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (player != null) {
            player.setSurface(null);
        }
        surface.release();
        surface = null;
        // Returning true lets TextureView release the SurfaceTexture now, since the player has
        // been detached from it above.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
