/*
 * A dismissible banner view. Its close button stores a flag in private shared preferences, so
 * every later Banner stays invisible. A tap on the banner body is forwarded to the listener given
 * through the overridden setOnClickListener.
 */
package com.evtevio.HalloweenLibrary.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.evtevio.HalloweenLibrary.R;
import com.evtevio.HalloweenLibrary.core.HalloweenLog;

public class Banner extends FrameLayout implements View.OnClickListener {

    private final SharedPreferences mSharedPreferences;
    private static final String BANNER_PREFERENCES = "banner_prefs";
    private static final String IS_NEED_TO_SHOW_KEY = "is_need_to_show";
    private OnClickListener mListener;

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = layoutInflater.inflate(R.layout.banner_layout, this);

        View closeBanner = content.findViewById(R.id.close_banner);
        View banner = content.findViewById(R.id.banner);

        closeBanner.setOnClickListener(this);
        banner.setOnClickListener(this);

        // The "show" flag defaults to true, so the banner is visible until the close button has
        // been pressed once.
        mSharedPreferences =  context.getSharedPreferences(BANNER_PREFERENCES, Context.MODE_PRIVATE);

        boolean isNeedToShow = mSharedPreferences.getBoolean(IS_NEED_TO_SHOW_KEY, true);

        if (!isNeedToShow) {
            // INVISIBLE keeps the banner's layout space, unlike GONE.
            setVisibility(INVISIBLE);
        }
    }

    /**
     * Stores the listener instead of registering it on the frame, so only the banner child's
     * clicks reach it, through onClick.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close_banner) {
            HalloweenLog.d("dbgwp", "close banner");
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putBoolean(IS_NEED_TO_SHOW_KEY, false);
            // commit writes the flag synchronously before the view is hidden.
            editor.commit();
            setVisibility(INVISIBLE);
        } else {
            // The listener receives the Banner itself, not the inner view that was tapped.
            if (mListener != null) mListener.onClick(this);
        }
    }
}
