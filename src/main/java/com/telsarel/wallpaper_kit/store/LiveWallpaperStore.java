package com.telsarel.wallpaper_kit.store;

import android.content.Context;

/**
 * Keeps the live wallpaper's video (local file and the url it was downloaded from), which
 * VideoWallpaperService plays, and whether this app's live wallpaper engine is running now.
 */
public final class LiveWallpaperStore {

    public static final LiveWallpaperStore INSTANCE = new LiveWallpaperStore();

    private static final String PREFS = "wallpaper_kit_live";
    private static final String KEY_LOCAL_PATH = "local_path";
    private static final String KEY_REMOTE_URL = "remote_url";

    // Held in memory only: the engines run in this process, so a stored flag could outlive them.
    private volatile boolean active;

    private LiveWallpaperStore() {
    }

    public void save(Context context, String localPath, String remoteUrl) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_LOCAL_PATH, localPath)
                .putString(KEY_REMOTE_URL, remoteUrl)
                .apply();
    }

    /** The saved video file, or "" when none was saved. */
    public String getLocalPath(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LOCAL_PATH, "");
    }

    /** True while a non-preview engine of this app's live wallpaper runs. */
    public boolean isActive(Context context) {
        return active;
    }

    /** Set by VideoWallpaperService when its first non-preview engine starts or its last one goes. */
    public void setActive(Context context, boolean active) {
        this.active = active;
    }
}
