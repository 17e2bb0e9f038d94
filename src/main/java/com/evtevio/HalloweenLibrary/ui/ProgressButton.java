/*
 * A segmented button that shows one wallpaper resource's stage: buy, download, downloading, set
 * up, or active. init must be called before any other call, because the state choice and every
 * click read the resource. After that, the owner drives transitions with downloadStarted,
 * downloading, unpacking, downloadCompleted, downloadError, downloadInterrupted and purchased.
 * Clicks are turned into listener calls based on the current State.
 */
package com.evtevio.HalloweenLibrary.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evtevio.HalloweenLibrary.R;
import com.evtevio.HalloweenLibrary.core.HalloweenLog;
import com.evtevio.HalloweenLibrary.model.WallpaperResource;

public class ProgressButton extends FrameLayout implements View.OnClickListener {

    public interface ProgressButtonListener {
        boolean onBuy(ProgressButton progressButton, WallpaperResource resource);
        boolean onDownload(ProgressButton progressButton, WallpaperResource resource);
        boolean onStopDownloading(ProgressButton progressButton, WallpaperResource resource);
        boolean onSetUp(ProgressButton progressButton, WallpaperResource resource);
    }

    private final LayoutInflater mLayoutInflater;
    private WallpaperResource mResource;
    private ProgressButtonListener mListener;
    private FrameLayout segment1;
    private Button set_up_button;
    private ProgressBar segment1_progressbar;
    private TextView segment1_button;
    private FrameLayout segment2;
    private TextView segment2_text;
    private FrameLayout segment3;
    private TextView segment3_text;
    private State mState;
    private FrameLayout set_up_button_active;
    /**
     * Set by downloadError and downloadInterrupted so that late progress text does not overwrite
     * the reset Download label. downloadStarted and downloadCompleted clear it.
     */
    private boolean mDownloadInterrupted;

    private enum State {
        BUY,
        DOWNLOAD,
        DOWNLOADING,
        SETUP,
        SETUP_ACTIVE
    }

    private void initBuyState() {
        mState = State.BUY;
        segment1.setVisibility(VISIBLE);
        segment1.setBackgroundColor(getResources().getColor(R.color.segment2_color));
        segment1_progressbar.setVisibility(GONE);
        segment1_button.setVisibility(VISIBLE);
        segment1_button.setText(R.string.buy);
        segment1_button.setGravity(Gravity.CENTER);
        segment1_button.setEnabled(true);
        segment2.setVisibility(VISIBLE);
        segment2_text.setText(R.string.download);
        segment3.setVisibility(VISIBLE);
        segment3_text.setText(R.string.set);
        set_up_button.setVisibility(GONE);
        set_up_button_active.setVisibility(GONE);
    }

    private void initDownloadState() {
        mState = State.DOWNLOAD;
        segment1.setVisibility(VISIBLE);
        segment1.setBackgroundColor(getResources().getColor(R.color.segment3_color));
        segment1_progressbar.setVisibility(GONE);
        segment1_button.setVisibility(VISIBLE);
        segment1_button.setText(R.string.download);
        segment1_button.setGravity(Gravity.CENTER);
        segment1_button.setEnabled(true);
        segment2.setVisibility(GONE);
        segment3.setVisibility(VISIBLE);
        segment3_text.setText(R.string.set);
        set_up_button.setVisibility(GONE);
        set_up_button_active.setVisibility(GONE);
    }

    /**
     * Gravity and the enabled flag are not touched here, so they keep the values from the previous
     * state.
     */
    private void initDownloadingState() {
        mState = State.DOWNLOADING;
        segment1.setVisibility(VISIBLE);
        segment1.setBackgroundColor(getResources().getColor(R.color.segment3_color));
        segment1_progressbar.setVisibility(GONE);
        segment1_button.setVisibility(VISIBLE);
        segment1_button.setText(getContext().getString(R.string.downloading));
        segment2.setVisibility(GONE);
        segment3.setVisibility(VISIBLE);
        segment3_text.setText(R.string.set);
        set_up_button.setVisibility(GONE);
        set_up_button_active.setVisibility(GONE);
    }

    /**
     * Both set-up states hide all three segments and differ only in which set-up view is shown.
     */
    private void initSetUpState() {
        mState = State.SETUP;
        segment1.setVisibility(GONE);
        segment2.setVisibility(GONE);
        segment3.setVisibility(GONE);
        set_up_button.setVisibility(VISIBLE);
        set_up_button_active.setVisibility(GONE);
    }

    private void initSetUpActiveState() {
        mState = State.SETUP_ACTIVE;
        segment1.setVisibility(GONE);
        segment2.setVisibility(GONE);
        segment3.setVisibility(GONE);
        set_up_button.setVisibility(GONE);
        set_up_button_active.setVisibility(VISIBLE);
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setContentView();
    }

    private void setContentView() {
        View content = mLayoutInflater.inflate(R.layout.progress_button, this);
        segment1 = (FrameLayout) content.findViewById(R.id.segment1);
        segment1_button = (TextView) content.findViewById(R.id.segment1_button);
        segment1_progressbar = (ProgressBar) content.findViewById(R.id.segment1_progressbar);
        segment1_button.setOnClickListener(this);

        segment2 = (FrameLayout) content.findViewById(R.id.segment2);
        segment2_text = (TextView) content.findViewById(R.id.segment2_text);

        segment3 = (FrameLayout) content.findViewById(R.id.segment3);
        segment3_text = (TextView) content.findViewById(R.id.segment3_text);

        set_up_button = (Button) content.findViewById(R.id.set_up_button);
        set_up_button.setOnClickListener(this);
        set_up_button_active = (FrameLayout) content.findViewById(R.id.set_up_button_active);
    }

    public void init(WallpaperResource wallpaperResource, ProgressButtonListener listener) {
        mListener = listener;
        mResource = wallpaperResource;
        initWithResource(false);
    }

    /**
     * Rules: a resource not on disk shows Download if it is free or already purchased, and Buy
     * otherwise. A resource on disk shows Buy if it is paid and not purchased, then Active if
     * isActive, else Set up. For example, a paid wallpaper already on disk shows Buy after init,
     * which passes false. After purchased() it shows Set up or Active.
     */
    private void initWithResource(boolean isAlreadyPurchasedResource) {
        HalloweenLog.d("dbgwp", " initWithResource(" + isAlreadyPurchasedResource + ")");
        if (!mResource.isOnDisk()) {
            if (!mResource.isPaid() || isAlreadyPurchasedResource) {
                initDownloadState();
            } else {
                HalloweenLog.d("dbgwp", "init buy state [" + mResource.isPaid() + "], [" + isAlreadyPurchasedResource + "]");
                initBuyState();
            }
        } else {
            if (mResource.isPaid() && !isAlreadyPurchasedResource) {
                HalloweenLog.d("dbgwp", "init buy state [" + mResource.isPaid() + "], [" + isAlreadyPurchasedResource + "]");
                initBuyState();
            } else if (mResource.isActive()) {
                initSetUpActiveState();
            } else {
                initSetUpState();
            }
        }
    }

    /**
     * Free resources are left alone, since their state does not depend on purchase.
     */
    public void purchased() {
        HalloweenLog.d("dbgwp", "purchased " + mResource.getId());
        if (mResource.isPaid()) {
            HalloweenLog.d("dbgwp", "initWithResource(true)");
            initWithResource(true);
        }
    }

    /**
     * Only segment1_button and set_up_button have listeners, so the active set-up view sends no
     * calls. In the set-up states segment1 is hidden. The boolean results from the listener are
     * ignored.
     */
    @Override
    public void onClick(View v) {
        if (mListener != null) {
            if (v.getId() == R.id.segment1_button) {
                if (mState == State.BUY) {
                    mListener.onBuy(this, mResource);
                } else if (mState == State.DOWNLOAD) {
                    mListener.onDownload(this, mResource);
                } else if (mState == State.DOWNLOADING) {
                    mListener.onStopDownloading(this, mResource);
                }
            } else if (v.getId() == R.id.set_up_button) {
                mListener.onSetUp(this, mResource);
            }
        }
    }

    public void downloadStarted() {
        initDownloadingState();
        mDownloadInterrupted = false;
    }

    public void downloading(String progress) {
        if (!mDownloadInterrupted && getContext() != null) {
            segment1_button.setText(progress);
        }
    }

    public void downloadCompleted() {
        initSetUpState();
        mDownloadInterrupted = false;
    }

    /**
     * The flag is set after the view reset, so progress that arrives later is dropped.
     */
    public void downloadError() {
        if (getContext() != null) {
            initDownloadState();
        }
        mDownloadInterrupted = true;
    }

    /**
     * Unlike downloadError, the view is reset without checking getContext.
     */
    public void downloadInterrupted() {
        mDownloadInterrupted = true;
        initDownloadState();
    }

    public void stateUnknown() {
    }

    public void unpacking() {
        if (getContext() != null) {
            segment1_button.setText(getContext().getString(R.string.unpacking));
        }
    }
}
