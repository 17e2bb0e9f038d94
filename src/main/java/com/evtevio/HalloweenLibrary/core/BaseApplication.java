/*
 * Serves as the application base class: onCreate builds the shared wallpaper resolver, promo
 * helper and preview loader once and getters hand them out, so helpers such as PreviewLoader.get
 * can cast the application context to this type to reach them. Subclasses must implement the
 * abstract getters to supply ids, a server string and per-wallpaper arrays, which this class never
 * reads itself.
 */
package com.evtevio.HalloweenLibrary.core;

import android.app.Application;

import com.evtevio.HalloweenLibrary.model.PromoUtils;
import com.evtevio.HalloweenLibrary.model.WallpaperResourceResolver;

public abstract class BaseApplication extends Application {

    private WallpaperResourceResolver mWallpaperResourceResolver;
    private PromoUtils mPromoutils;
    private PreviewLoader mPreviewLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        if (mWallpaperResourceResolver == null) {
            mWallpaperResourceResolver = WallpaperResourceResolver.create(this);
        }
        // Each getter returns null until onCreate has run.
        mPreviewLoader = new PreviewLoader();
        mPromoutils = new PromoUtils(this);
    }

    public WallpaperResourceResolver getWallpaperResolver() {
        return mWallpaperResourceResolver;
    }

    public PromoUtils getPromoutils() {
        return mPromoutils;
    }

    public PreviewLoader getPreviewLoader(){
        return mPreviewLoader;
    }

    public abstract String getPromoId();
    public abstract String getLicenceKey();
    public abstract String getExternalServer();
    public abstract String[] getInternalNames();
    public abstract String[] getInternalIds();
    public abstract String[] getInternalCopyrights();
    public abstract String[] getExternalNames();
    public abstract String[] getExternalIds();
    public abstract String[] getExternalCopyrights();
    public abstract String[] getExternalMd5s();
    public abstract int[] getExternalIsPaid();
    public abstract int[] getExternalIsNew();

}
