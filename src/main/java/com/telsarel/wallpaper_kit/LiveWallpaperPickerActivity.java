package com.telsarel.wallpaper_kit;

import android.app.Activity;
import android.os.Bundle;

/**
 * Translucent activity with no UI: starts the system's live wallpaper preview for
 * VideoWallpaperService (or the wallpaper chooser) and finishes.
 */
public final class LiveWallpaperPickerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WallpaperSetter.INSTANCE.startLiveWallpaperPicker$com_telsarel_wallpaper_kit_wallpaper_kit_release(this);
        finish();
        overridePendingTransition(0, 0);
    }
}
