/*
 * A grid adapter is filled from WallpaperResourceResolver's array in resolver order. Each cell's
 * grid position doubles as the wallpaper's index in the preview screen. The preview is started for
 * a result under one request code, and only that code combined with RESULT_OK ends this activity.
 */
package com.evtevio.HalloweenLibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.evtevio.HalloweenLibrary.R;
import com.evtevio.HalloweenLibrary.model.WallpaperResourceResolver;

/**
 * The app's first screen and the live wallpaper's settings: a grid of every wallpaper. A tap
 * opens WallpaperPreviewActivity on that position; when the preview sets a wallpaper, this
 * screen closes too.
 */
public class WallpaperGalleryActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {
    /**
     * Identifies the preview's reply in onActivityResult; results for any other request code are
     * ignored.
     */
    private static final int REQUEST_PREVIEW = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wallpaper_gallery);
        GridView grid = (GridView) findViewById(R.id.grid);
        grid.setAdapter(new WallpaperGridViewAdapter(this, R.layout.grid_item_wallpaper,
                WallpaperResourceResolver.get(this).asArray()));
        grid.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, WallpaperPreviewActivity.class);
        // The position is passed as the resource index, so the adapter must keep the resolver's
        // order for the preview to open the tapped wallpaper.
        intent.putExtra("resourceId", position);
        startActivityForResult(intent, REQUEST_PREVIEW);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled preview, or any result other than OK, leaves the gallery open.
        if (requestCode == REQUEST_PREVIEW && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }
}
