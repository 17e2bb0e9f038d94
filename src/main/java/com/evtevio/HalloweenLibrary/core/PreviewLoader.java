/*
 * Loads wallpaper preview bitmaps into ImageViews and keeps decoded bitmaps in an in-memory LRU
 * cache. A cache hit sets the image at once. A miss starts a BitmapWorkerTask that shows a centred
 * spinner, decodes the preview off the UI thread, stores it in the cache and then shows it
 * centre-cropped. One instance lives in BaseApplication and is reached through get.
 */
package com.evtevio.HalloweenLibrary.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.evtevio.HalloweenLibrary.R;
import com.evtevio.HalloweenLibrary.model.WallpaperResource;

import java.io.IOException;

public class PreviewLoader {

    private final LruCache<String, Bitmap> mMemoryCache;

    public PreviewLoader() {
        mMemoryCache = Utils.createMemoryCache();
    }

    public static PreviewLoader get(Context context) {
        // Requires the application class to extend BaseApplication; otherwise the cast throws
        // ClassCastException.
        return ((BaseApplication)context.getApplicationContext()).getPreviewLoader();
    }

    private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        mMemoryCache.put(key, bitmap);
    }

    public void loadBitmap(WallpaperResource wallpaperResource, ImageView previewImage, boolean small){
        // Small and full-size previews of one resource are cached separately, so id "a" maps to
        // the keys "asmall" and "a".
        final Bitmap bitmap = mMemoryCache.get(wallpaperResource.getId() + (small?"small":""));
        if (bitmap != null) {
            previewImage.setImageBitmap(bitmap);
        } else {
            BitmapWorkerTask task = new BitmapWorkerTask(previewImage, small);
            execute(task, wallpaperResource);
        }
    }

    private void execute(BitmapWorkerTask task, WallpaperResource wallpaperResource) {
        // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool is used to
        // decode several previews in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnThreadPool(task, wallpaperResource);
        } else {
            task.execute(wallpaperResource);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void executeOnThreadPool(BitmapWorkerTask task, WallpaperResource wallpaperResource) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, wallpaperResource);
    }

    class BitmapWorkerTask extends AsyncTask<WallpaperResource, Void, Bitmap> {
        private final ImageView mPreviewImage;
        private final boolean mSmall;

        public BitmapWorkerTask(ImageView previewImage, boolean small) {
            mPreviewImage = previewImage;
            mSmall = small;
        }

        @Override
        public void onPreExecute() {
            mPreviewImage.setScaleType(ImageView.ScaleType.CENTER);
            mPreviewImage.setImageResource(R.drawable.spinner);
        }

        @Override
        protected Bitmap doInBackground(WallpaperResource... params) {
            try {
                Bitmap bitmap = params[0].getPreview(mSmall);
                addBitmapToMemoryCache(params[0].getId() + (mSmall?"small":""), bitmap);
                return bitmap;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Bitmap result) {
            mPreviewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mPreviewImage.setImageBitmap(result);
        }
    }

}
