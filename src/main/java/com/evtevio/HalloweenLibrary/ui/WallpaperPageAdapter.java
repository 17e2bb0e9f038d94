/*
 * Supplies one preview fragment per wallpaper position to a view pager, taking the page count and
 * each page's resource from the resolver bound to the preview activity. Fragments are cached in a
 * position-keyed map. The constructor fills the map for every position, destroyItem removes
 * entries one at a time, and getFragment rebuilds any missing entry on demand, so the activity and
 * the pager receive the same instance for a position while it stays cached.
 */
package com.evtevio.HalloweenLibrary.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.evtevio.HalloweenLibrary.model.WallpaperResourceResolver;

import java.util.HashMap;

public class WallpaperPageAdapter extends FragmentStatePagerAdapter {
    private final WallpaperPreviewActivity mWallpaperPreviewActivity;
    /**
     * Maps page position to the fragment handed out for it. An entry removed in destroyItem is
     * replaced by a fresh fragment on the next lookup, not by the destroyed one.
     */
    private final HashMap<Integer, WallpaperPreviewFragment> mReferenceMap;

    public WallpaperPageAdapter(WallpaperPreviewActivity wallpaperPreviewActivity,
                                FragmentManager fragmentManager) {
        super(fragmentManager);
        mWallpaperPreviewActivity = wallpaperPreviewActivity;
        mReferenceMap = new HashMap<Integer, WallpaperPreviewFragment>();
        // The activity field is assigned before this loop because getCount and addFragmentToRefMap
        // both read it.
        for (int i = 0; i < getCount(); ++i) {
            addFragmentToRefMap(i);
        }
    }

    private WallpaperPreviewFragment addFragmentToRefMap(int position) {
        WallpaperPreviewFragment wallpaperPreviewFragment = new WallpaperPreviewFragment();
        mReferenceMap.put(position, wallpaperPreviewFragment);
        wallpaperPreviewFragment.setWallpaperResource(
                WallpaperResourceResolver.get(mWallpaperPreviewActivity).getResourceByNumber(position));
        return wallpaperPreviewFragment;
    }

    @Override
    public Fragment getItem(int position) {
        return getFragment(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        mReferenceMap.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return WallpaperResourceResolver.get(mWallpaperPreviewActivity).getCount();
    }

    public WallpaperPreviewFragment getFragment(int position) {
        WallpaperPreviewFragment fragment = mReferenceMap.get(position);
        if (fragment == null) {
            fragment = addFragmentToRefMap(position);
        }
        return fragment;
    }
}
