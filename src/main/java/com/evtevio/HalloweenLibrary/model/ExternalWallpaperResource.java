/*
 * Describes one downloadable wallpaper whose images live under the app's external files directory.
 * Its fg and bg textures read through ExternalFileHandle for the matching layer. It counts as
 * present when its content folder exists. Its teaser image is fetched from a server into the
 * cache, and it is active when its id equals the resolver's current selection.
 */
package com.evtevio.HalloweenLibrary.model;

import android.content.Context;

import com.evtevio.HalloweenLibrary.R;
import com.evtevio.HalloweenLibrary.core.HalloweenLog;
import com.evtevio.HalloweenLibrary.graphics.BigTexture;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.FileUtils;

public class ExternalWallpaperResource extends WallpaperResource {
    private final String mId;
    private final String mName;
    private final String mHash;
    private final boolean mIsPaid;
    private final String mCopyright;
    private final boolean mIsNew;

    public ExternalWallpaperResource(Context context, String id, String name, String hash, boolean isPaid, String copyright, boolean isNew) {
        super(context);
        mId = id;
        mName = name;
        mHash = hash;
        mIsPaid = isPaid;
        mCopyright = copyright;
        mIsNew = isNew;
    }

    private String getBasePath() {

        // Same folder ExternalFileHandle builds its layer paths under; isOnDisk treats its
        // existence as the download being present.
        final File basePath = new File(getContext().getExternalFilesDir(null), mId+ "_content/" + mId);
        return basePath.getAbsolutePath();
    }

    public BigTexture getFgTexture() {
        // The name passed here carries no folder part, since the handle already points into the
        // layer folder, unlike the internal resource, which prefixes the full package path.
        return new BigTexture(new ExternalFileHandle(getContext(), mId, "fg"), "img_" + mId + "_fg",
                mId, 8, BigTexture.PNG, false);
    }

    public BigTexture getBgTexture() {
        return new BigTexture(new ExternalFileHandle(getContext(), mId, "bg"), "img_" + mId + "_bg",
                mId, 5, BigTexture.JPEG, true);
    }

    public String getName() {
        return mName;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public boolean isPaid() {
        return mIsPaid;
    }

    @Override
    public boolean isOnDisk() {
        File dir = new File(getBasePath());
        return dir.exists();
    }

    @Override
    public boolean isRemovable() {
        return true;
    }

    @Override
    public boolean isActive() {
        WallpaperResourceResolver resourceResolver = WallpaperResourceResolver.get(getContext());
        // getCurrentResource replaces a selection that is not on disk with the default id, so a
        // missing external wallpaper reports false here.
        return resourceResolver.getCurrentResource().equals(mId);
    }

    @Override
    public File getImageTeaser(String externalServer) {
        // An earlier teaser is removed before each download; on any IOException, including a
        // malformed URL built from externalServer, null is returned instead of the file.
        File out = new File(getContext().getCacheDir(), "teaser_" + mId);
        if (out.exists()) {
            out.delete();
        }
        try {
            HalloweenLog.d("dbgwp", "url: " + getImageTeaserUrl(externalServer));
            FileUtils.copyURLToFile(new URL(getImageTeaserUrl(externalServer)), out);
        } catch (IOException e) {
            e.printStackTrace();
            out = null;
        }

        return out;
    }

    @Override
    public String getCopyright() {
        return getContext().getString(R.string.copyright) + " " + mCopyright;
    }

    @Override
    public boolean isNew() {
        return mIsNew;
    }

    public String getImageTeaserUrl(String externalServer) {
        // With externalServer "S/" and id "cat" this yields S/i/teasers/social_cat.png, so the
        // base is expected to end with a slash.
        return externalServer + "i/teasers/social_" + mId + ".png";
    }
}
