/*
 * Makes a downscaled PNG copy of an asset image in the app's external files directory and reuses
 * an existing copy unless replace is true.
 */
package com.evtevio.HalloweenLibrary.graphics;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.badlogic.gdx.files.FileHandle;
import com.evtevio.HalloweenLibrary.core.HalloweenLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageScaler {
    public static File scaleAsset(Context context, String key, String name, boolean replace) throws IOException {
        File file = new File(context.getExternalFilesDir(null), name);
        HalloweenLog.d("dbgwp", "file " + name + " exists: " + file.exists());
        HalloweenLog.d("dbgwp", "forceReload: " + replace);
        if (file.exists() && !replace) {
            return file;
        }

        AssetManager assets = context.getAssets();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The target height is 1.2 times the display height, the width keeps the source aspect
        // ratio, and both are then halved. For a display 1920 pixels high and a 1000x2000 asset,
        // height is 2304 and width is 1152, so the saved image is 576x1152.
        int height = dm.heightPixels + (int) (dm.heightPixels * 0.2);
        InputStream assetIn = assets.open(key);
        Bitmap backgroundBitmap = BitmapFactory.decodeStream(assetIn);
        assetIn.close();

        float ratio = (float) backgroundBitmap.getWidth() / backgroundBitmap.getHeight();
        int width = (int) (height * ratio);
        HalloweenLog.d("dbgwp", "scaleto: " + width + ", " + height);
        backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, width / 2, height / 2, true);

        // write(false) overwrites any previous file rather than appending to it.
        OutputStream out = new FileHandle(file).write(false);
        backgroundBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.flush();
        out.close();

        return file;
    }
}
