/*
 * Builds the ordered list of all wallpapers once, internal ones first and then external ones, from
 * parallel arrays supplied by the application. Lookups by id and by position work on that list, so
 * a wallpaper's number is its index in it. The current choice lives under the key currentAnimal in
 * shared preferences. select writes it, and getCurrentResource reads it, falling back to the first
 * internal id.
 */
package com.evtevio.HalloweenLibrary.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evtevio.HalloweenLibrary.core.BaseApplication;

import java.util.ArrayList;
import java.util.List;

public class WallpaperResourceResolver {
    private final Context mContext;
    private final List<WallpaperResource> mResources;
    private final String[] mExternalIds;
    private final String mPromoId;

    /**
     * Returns the instance held by the application; create builds a fresh one, which must be given
     * the BaseApplication itself since the constructor casts the context directly.
     */
    public static WallpaperResourceResolver get(Context context) {
        return ((BaseApplication) context.getApplicationContext()).getWallpaperResolver();
    }

    public static WallpaperResourceResolver create(Context context) {
        return new WallpaperResourceResolver(context);
    }

    private WallpaperResourceResolver(Context context) {
        mContext = context;
        BaseApplication application = (BaseApplication) mContext;
        // create internal resources
        mResources = new ArrayList<WallpaperResource>();
        String[] internalIds = application.getInternalIds();
        String[] internalNames = application.getInternalNames();
        String[] internalCopyrights = application.getInternalCopyrights();
        for(int i = 0; i < internalIds.length; i++) {
            String id = internalIds[i];
            String name = internalNames[i];
            String copyright = internalCopyrights[i];
            InternalWallpaperResource res = new InternalWallpaperResource(mContext,id, name, copyright);
            mResources.add(res);
        }

        // create external resources
        mExternalIds = application.getExternalIds();
        String[] names = application.getExternalNames();
        String[] hashes = application.getExternalMd5s();
        int[] isPaids = application.getExternalIsPaid();
        int[] isNews = application.getExternalIsNew();
        String[] copyrights = application.getExternalCopyrights();
        for(int i = 0; i < mExternalIds.length; i++) {
            String id = mExternalIds[i];
            String name = names[i];
            String hash = hashes[i];
            int isPaid = isPaids[i];
            int isNew = isNews[i];
            String copyright = copyrights[i];
            // Flags arrive as ints, and only exactly 1 counts as true.
            ExternalWallpaperResource res = new ExternalWallpaperResource(mContext, id, name, hash, isPaid == 1, copyright, isNew == 1);
            mResources.add(res);
        }

        mPromoId = application.getPromoId();
    }

    public List<WallpaperResource> asArray() {
        return mResources;
    }

    public WallpaperResource findResourceById(String id) {
        for(WallpaperResource res: mResources) {
            if(res.getId().equals(id)) {
                return res;
            }
        }

        return null;
    }

    public String getIdByNumber(int number) {
        // A number at or past the size gives null, and getResourceByNumber then finds nothing and
        // returns null too; a negative number makes get throw.
        return number >= mResources.size() ? null : mResources.get(number).getId();
    }

    public int getNumberById(String id) {
        for(int i = 0; i < mResources.size(); i++) {
            if(id.equals(mResources.get(i).getId())){
                return i;
            }
        }
        return -1;
    }

    public String getDefaultResource() {
        BaseApplication application = (BaseApplication) mContext;

        // Requires at least one internal wallpaper; an empty array throws here.
        return application.getInternalIds()[0];
    }

    public String[] getInventaryItems() {
        return mExternalIds;
    }

    public String getExternalAnimalsUrl() {
        BaseApplication application = (BaseApplication) mContext;
        return application.getExternalServer() + "animals/";
    }

    public String getExternalHtmlContentServer() {
        BaseApplication application = (BaseApplication) mContext;
        return application.getExternalServer();
    }

    public String getCurrentResource() {

        // Opened in multi-process mode, so other processes of the app reading this file see the
        // choice.
        SharedPreferences prefs = mContext.getSharedPreferences("halloween", Context.MODE_MULTI_PROCESS);

        String defaultAnimal = "";
        String wallpaperAnimal = prefs.getString("currentAnimal", defaultAnimal);

        // An empty or unset key falls back to the first internal wallpaper.
        if(TextUtils.isEmpty(wallpaperAnimal)) {
            wallpaperAnimal = getDefaultResource();
        }

        WallpaperResource currentAnimal = findResourceById(wallpaperAnimal);

        // fall back to the default when the stored resource is unknown or not downloaded
        if(currentAnimal == null || !currentAnimal.isOnDisk()) {
            wallpaperAnimal = getDefaultResource();
        }

        // The resolved id, possibly the fallback, is written back on every call, so a stale
        // selection is replaced in storage.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("currentAnimal", wallpaperAnimal);
        editor.commit();

        return wallpaperAnimal;
    }

    public String getPromoId() {
        return mPromoId;
    }

    public WallpaperResource getResourceByNumber(int number) {
        // For example, with two internal and three external wallpapers, number 2 is the first
        // external one.
        return findResourceById(getIdByNumber(number));
    }

    public int getCount() {
        return mResources.size();
    }

    public void select(WallpaperResource resource) {
        SharedPreferences prefs = mContext.getSharedPreferences("halloween", Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor editor = prefs.edit();

        // Any resource is stored as given, even one not on disk; getCurrentResource replaces it
        // with the default on its next read.
        editor.putString("currentAnimal", resource.getId());
        editor.commit();
    }
}
