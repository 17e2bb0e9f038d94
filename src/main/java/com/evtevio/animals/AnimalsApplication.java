/*
 * Supplies the base application with wallpaper lists and settings read from this app's resources,
 * and starts crash reporting at launch. Each getter reads its resource anew on every call.
 */
package com.evtevio.animals;

import com.crashlytics.android.Crashlytics;
import com.evtevio.HalloweenLibrary.core.BaseApplication;

public class AnimalsApplication extends BaseApplication{

    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reporting starts only after the base class's onCreate has done its own setup.
        Crashlytics.start(this);
    }

    @Override
    public String[] getInternalIds() {
        return getResources().getStringArray(R.array.internal_wallpapers_ids);
    }

    @Override
    public String[] getInternalNames() {
        return getResources().getStringArray(R.array.internal_wallpapers_names);
    }

    @Override
    public String[] getExternalIds() {
        return getResources().getStringArray(R.array.external_wallpapers_ids);
    }

    @Override
    public String[] getExternalNames() {
        return getResources().getStringArray(R.array.external_wallpapers_names);
    }

    @Override
    public String[] getExternalMd5s() {
        return getResources().getStringArray(R.array.external_wallpapers_md5s);
    }

    @Override
    public int[] getExternalIsPaid() {
        // These flags are read from an integer-array resource, so they arrive as int values rather
        // than booleans.
        return getResources().getIntArray(R.array.external_wallpapers_isPaid);
    }

    @Override
    public String getExternalServer() {
        // The server address comes from a string resource rather than from code.
        return getResources().getString(R.string.external_server_url);
    }

    @Override
    public String[] getInternalCopyrights() {
        return getResources().getStringArray(R.array.internal_wallpaper_copyrights);
    }

    @Override
    public String[] getExternalCopyrights() {
        return getResources().getStringArray(R.array.external_wallpaper_copyrights);
    }

    @Override
    public String getPromoId() {
        return getResources().getString(R.string.promo_id);
    }

    @Override
    public String getLicenceKey() {
        // Context.getString reads the same resource table as the getResources() calls used
        // elsewhere.
        return getString(R.string.license_key);
    }

    @Override
    public int[] getExternalIsNew() {
        return getResources().getIntArray(R.array.external_wallpapers_isNew);
    }
}
