package com.telsarel.wallpaper_kit.store;

import java.io.File;

/** Checks of the wallpaper files handed over from Dart. */
public final class WallpaperFileHelper {

    public static final WallpaperFileHelper INSTANCE = new WallpaperFileHelper();

    private WallpaperFileHelper() {
    }

    /** True for an existing, readable, non-empty regular file. */
    public boolean isValidFile(String path) {
        if (path == null || path.length() == 0) {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.canRead() && file.length() > 0;
    }
}
