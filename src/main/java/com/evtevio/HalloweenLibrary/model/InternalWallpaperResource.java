/*
 * Describes a wallpaper bundled in the app's assets that is always on disk, free, not new and not
 * removable. Its textures load from the internal asset root with a device-dependent folder prefix.
 * The teaser is still downloaded from a server into the cache, as for external wallpapers.
 */
package com.evtevio.HalloweenLibrary.model;

import android.content.Context;

import com.badlogic.gdx.Gdx;
import com.evtevio.HalloweenLibrary.R;
import com.evtevio.HalloweenLibrary.core.DeviceInfo;
import com.evtevio.HalloweenLibrary.core.HalloweenLog;
import com.evtevio.HalloweenLibrary.graphics.BigTexture;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.FileUtils;

public class InternalWallpaperResource extends WallpaperResource {
    private final String mId;
    private final String mName;
    private final String mCopyright;

    public InternalWallpaperResource(Context context, String id, String name, String copyright) {
        super(context);
        mId = id;
        mName = name;
        mCopyright = copyright;
    }

    private String getPkgPath(String layer) {
        // The DeviceInfo prefix comes first, so id "cat" and layer "bg" give <prefix>img_cat_bg/;
        // the same prefix is used by WallpaperResource.getPreview.
        return DeviceInfo.get(getContext()).resolveResourcePath() + "img_" + mId + "_" + layer + "/";
    }

    public BigTexture getFgTexture() {
        // The handle is the empty internal root, so the full folder path goes into the name
        // instead, unlike the external resource.
        return new BigTexture(Gdx.files.internal(""), getPkgPath("fg") + "img_" + mId + "_fg",
                mId, 8, BigTexture.PNG, false);
    }

    public BigTexture getBgTexture() {
        return new BigTexture(Gdx.files.internal(""), getPkgPath("bg") + "img_" + mId + "_bg",
                mId, 5, BigTexture.JPEG, true);
    }

    public String getName() {
        return mName;
    }

    public String getId() {
        return mId;
    }

    @Override
    public boolean isPaid() {
        return false;
    }

    @Override
    public boolean isOnDisk() {
        return true;
    }

    @Override
    public boolean isRemovable() {
        return false;
    }

    @Override
    public boolean isActive() {
        WallpaperResourceResolver resourceResolver = WallpaperResourceResolver.get(getContext());
        // Compared against the stored selection, which falls back to the first internal id when
        // none is set.
        return resourceResolver.getCurrentResource().equals(mId);
    }

    @Override
    public File getImageTeaser(String externalServer) {
        // Uses the same cache name pattern as external wallpapers, so one id maps to one teaser
        // file; null is returned when the download throws.
        File out = new File(getContext().getCacheDir(), "teaser_" + mId);
        if(out.exists()) {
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
        return false;
    }

    public String getImageTeaserUrl(String externalServer) {
        return externalServer + "i/teasers/social_" + mId + ".png";
    }
}
