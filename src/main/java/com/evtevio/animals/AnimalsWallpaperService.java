/*
 * Runs the wallpaper as a libGDX live wallpaper, handing rendering to a
 * HalloweenWallpaperApplication built with this service.
 */
package com.evtevio.animals;

import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService;
import com.evtevio.HalloweenLibrary.core.HalloweenWallpaperApplication;

public class AnimalsWallpaperService extends AndroidLiveWallpaperService {
    @Override
    public void onCreateApplication () {
        super.onCreateApplication();

        initialize(new HalloweenWallpaperApplication(this), true);
    }
}
