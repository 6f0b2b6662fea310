/*
 * Plays the saved video as a live wallpaper. The system asks for one VideoEngine per wallpaper
 * instance, and each engine keeps its own MediaPlayer bound to its surface. The static ENGINES
 * list lets updateActive tell LiveWallpaperStore whether any non-preview engine runs, and lets
 * Companion.requestReload reload every engine. A player is made in load once a surface exists,
 * started when both prepared and visible, paused while hidden, and released when the surface or
 * the engine goes.
 */
package com.telsarel.wallpaper_kit;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import com.telsarel.wallpaper_kit.store.LiveWallpaperStore;
import com.telsarel.wallpaper_kit.store.WallpaperFileHelper;

import java.util.ArrayList;
import java.util.List;

/** Live wallpaper that plays the video saved by LiveWallpaperStore, looping and muted. */
public final class VideoWallpaperService extends WallpaperService {

    private static final String TAG = "VideoWallpaperService";

    public static final Companion Companion = new Companion();

    /** The engines alive now; touched on the main thread only. */
    private static final List<VideoEngine> ENGINES = new ArrayList<VideoEngine>();

    @Override
    public Engine onCreateEngine() {
        return new VideoEngine();
    }

    /**
     * The result is true when at least one engine is not a preview. For example, a home-screen
     * engine plus an open preview gives true, a lone preview gives false, and an empty list gives
     * false.
     */
    private static void updateActive(Context context) {
        boolean active = false;
        for (VideoEngine engine : ENGINES) {
            if (!engine.preview) {
                active = true;
            }
        }
        LiveWallpaperStore.INSTANCE.setActive(context, active);
    }

    private final class VideoEngine extends Engine {

        private MediaPlayer player;
        private SurfaceHolder surface;
        private boolean preview;
        private boolean visible;
        private boolean prepared;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // isPreview is read before the engine joins the list, so the updateActive call just
            // after already counts it correctly.
            preview = isPreview();
            ENGINES.add(this);
            updateActive(getApplicationContext());
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            // The holder is kept so that a later load, including one from requestReload, can bind
            // a new player to it.
            surface = holder;
            load();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            this.visible = visible;
            // Until preparation finishes only the visible flag is stored; the prepared listener
            // reads it and starts playback then.
            if (player == null || !prepared) return;
            // A hidden wallpaper is paused, not released, so it resumes where it stopped.
            if (visible) {
                player.start();
            } else if (player.isPlaying()) {
                player.pause();
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // The player is released before the surface goes. surface is then nulled, so a reload
            // does nothing until a new surface arrives.
            release();
            surface = null;
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onDestroy() {
            release();
            // Removing this engine before updateActive lets the flag drop to false when it was the
            // last non-preview engine.
            ENGINES.remove(this);
            updateActive(getApplicationContext());
            super.onDestroy();
        }

        /** (Re)starts the saved video on the surface; a missing file leaves the surface empty. */
        void load() {
            // Releasing first means a reload never leaves two players on one surface.
            release();
            if (surface == null) return;
            String path = LiveWallpaperStore.INSTANCE.getLocalPath(getApplicationContext());
            if (!WallpaperFileHelper.INSTANCE.isValidFile(path)) {
                Log.e(TAG, "no video to play: " + path);
                return;
            }
            MediaPlayer mp = new MediaPlayer();
            player = mp;
            try {
                mp.setSurface(surface.getSurface());
                mp.setDataSource(path);
                mp.setLooping(true);
                // Zero on both channels mutes the video.
                mp.setVolume(0f, 0f);
                mp.setOnPreparedListener(p -> {
                    // A later load or release replaces or nulls player, so a late callback from an
                    // older player returns without starting it.
                    if (p != player) return;
                    prepared = true;
                    if (visible) p.start();
                });
                mp.prepareAsync();
            } catch (Throwable e) {
                Log.e(TAG, "play failed: " + path, e);
                // On any failure the half-configured player is released and player becomes null,
                // so onVisibilityChanged finds nothing to start.
                release();
            }
        }

        private void release() {
            // player and prepared are cleared before the release call, so the engine holds no
            // player even if release throws.
            MediaPlayer mp = player;
            player = null;
            prepared = false;
            if (mp != null) {
                try {
                    mp.release();
                } catch (Throwable e) {
                    Log.e(TAG, "release failed", e);
                }
            }
        }
    }

    public static final class Companion {
        private Companion() {}

        /** Makes every live engine reload the saved video; nothing happens when none runs. */
        public void requestReload(Context context) {
            // The reload is posted to the main looper, the thread that adds and removes engines,
            // so the loop runs over the copy without racing those changes. A list that is empty
            // when the post runs reloads nothing.
            new Handler(Looper.getMainLooper()).post(() -> {
                for (VideoEngine engine : new ArrayList<VideoEngine>(ENGINES)) {
                    engine.load();
                }
            });
        }
    }
}
