/*
 * Adapts a list of wallpaper resources to grid cells, reusing recycled cells through a ViewHolder
 * kept in the row tag. Each cell gets the resource's preview image, plus "active" and "new"
 * markers that are shown or hidden from the resource flags.
 */
package com.evtevio.HalloweenLibrary.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtevio.HalloweenLibrary.R;
import com.evtevio.HalloweenLibrary.model.WallpaperResource;

import java.util.List;

public class WallpaperGridViewAdapter extends ArrayAdapter {
    private final Context mContext;
    private final int mResourceId;
    private final List<WallpaperResource> mItems;

    /**
     * The context must be an Activity, because getView casts it to get a layout inflater. The list
     * is the same one given to ArrayAdapter.
     */
    public WallpaperGridViewAdapter(Context c, int resource, List<WallpaperResource> objects) {
        super(c, resource, objects);
        mResourceId = resource;
        mContext = c;
        mItems = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        // A new row is inflated only when no recycled view is offered. Its child views are looked
        // up once and cached in the tag.
        if (row == null) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(mResourceId, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) row.findViewById(R.id.image);
            holder.activeMarker = (ImageView) row.findViewById(R.id.ivActiveMarker);
            holder.newMarker = (TextView) row.findViewById(R.id.tvNewMarker);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        WallpaperResource item = mItems.get(position);

        item.setPreviewTo(holder.image, true);

        // Both markers are set in both directions because a recycled row still carries the
        // visibility from its previous item.
        if (item.isActive()) {
            holder.activeMarker.setVisibility(View.VISIBLE);
        } else {
            holder.activeMarker.setVisibility(View.GONE);
        }

        if (item.isNew()) {
            holder.newMarker.setVisibility(View.VISIBLE);
        } else {
            holder.newMarker.setVisibility(View.GONE);
        }
        return row;
    }

    static class ViewHolder {
        ImageView image;
        ImageView activeMarker;
        TextView newMarker;
    }
}
