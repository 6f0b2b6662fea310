package com.telsarel.wallpaper_kit.store;

import android.content.Context;

/** Keeps the last static wallpaper: its local file and the url it was downloaded from. */
public final class StaticWallpaperStore {

    public static final StaticWallpaperStore INSTANCE = new StaticWallpaperStore();

    private static final String PREFS = "wallpaper_kit_static";
    private static final String KEY_LOCAL_PATH = "local_path";
    private static final String KEY_REMOTE_URL = "remote_url";

    private StaticWallpaperStore() {
    }

    public void save(Context context, String localPath, String remoteUrl) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_LOCAL_PATH, localPath)
                .putString(KEY_REMOTE_URL, remoteUrl)
                .apply();
    }
}
