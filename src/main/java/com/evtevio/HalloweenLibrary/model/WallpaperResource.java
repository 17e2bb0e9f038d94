/*
 * Base for wallpaper descriptions, holding the Context that subclasses use for paths, preferences
 * and strings. Subclasses supply textures, identity and state flags. Preview bitmaps are loaded
 * here from assets for both kinds alike, either directly or through PreviewLoader.
 */
package com.evtevio.HalloweenLibrary.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.ImageView;

import com.evtevio.HalloweenLibrary.core.DeviceInfo;
import com.evtevio.HalloweenLibrary.core.PreviewLoader;
import com.evtevio.HalloweenLibrary.graphics.BigTexture;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public abstract class WallpaperResource {
    private final Context mContext;

    protected Context getContext() {
        return mContext;
    }

    public WallpaperResource(Context context) {
        mContext = context;
    }

    public abstract BigTexture getFgTexture();
    public abstract BigTexture getBgTexture();
    public abstract String getName();
    public abstract String getId();
    public abstract boolean isPaid();
    public abstract boolean isRemovable();
    public abstract boolean isOnDisk();
    public abstract boolean isActive();

    public abstract File getImageTeaser(String externalServer);

    public abstract String getCopyright();
    public abstract boolean isNew();

    public Bitmap getPreview(boolean small) throws IOException {
        // For id "cat" and small true the asset is preview/img_cat_preview_small.jpg under the
        // device prefix; a missing asset makes open throw IOException.
        String imagePath = "preview/img_" + getId() + "_preview" + (small ? "_small" : "") + ".jpg";
        InputStream stream = mContext.getAssets().open(DeviceInfo.get(mContext).resolveResourcePath() + imagePath);
        Bitmap bitmap = decodeStream(stream, small);
        stream.close();
        return bitmap;
    }
    private Bitmap decodeStream(InputStream stream, boolean small) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses two bytes per pixel and drops alpha, halving memory compared with
        // ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPreferQualityOverSpeed = false;
        // Before API 14, full-size previews are decoded at half width and height, a quarter of the
        // pixels; small previews are always decoded at full size.
        if(!small && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            options.inSampleSize = 2;
        }
        return BitmapFactory.decodeStream(stream, null, options);
    }

    public void setPreviewTo(ImageView view, boolean small) {
        PreviewLoader previewLoader = PreviewLoader.get(mContext);
        previewLoader.loadBitmap(this, view, small);
    }
}
