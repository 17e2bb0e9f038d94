/*
 * Points libGDX file lookups at a downloaded wallpaper layer, so every child path resolves inside
 * that layer's folder under the app's external files directory.
 */
package com.evtevio.HalloweenLibrary.model;

import android.content.Context;

import com.badlogic.gdx.files.FileHandle;

import java.io.File;

public class ExternalFileHandle extends FileHandle {
    private final String mId;
    private final String mLayer;
    private final Context mContext;

    private String getPkgPath(String layer) {
        return "/img_" + mId + "_" + layer + "/";
    }

    private String getBasePath() {

        final File basePath = new File(mContext.getExternalFilesDir(null), mId + "_content/" + mId);
        return basePath.getAbsolutePath();
    }

    public ExternalFileHandle(Context context, String id, String layer) {
        mId = id;
        mLayer = layer;
        mContext = context;
    }

    @Override
    public FileHandle child(String path) {
        // For id "cat" and layer "fg", child("a.png") resolves to <external files
        // dir>/cat_content/cat/img_cat_fg/a.png; the base is rebuilt on each call.
        String basePath = getBasePath() + getPkgPath(mLayer);
        FileHandle baseChild = new FileHandle(basePath);
        return baseChild.child(path);
    }
}
