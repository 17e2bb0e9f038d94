/*
 * A compound view with one action button and an "active" image that shows a wallpaper's next step
 * as buy, download, downloading, set up or active. init chooses the starting state from whether
 * the resource is on disk, paid and purchased. The download and purchase methods then move it
 * between states. Clicks are forwarded to the listener method that matches the current state, so
 * what happens matches the button label. init must run before any other public method or click,
 * since they all read the resource and state.
 */
package com.evtevio.HalloweenLibrary.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evtevio.HalloweenLibrary.R;
import com.evtevio.HalloweenLibrary.core.HalloweenLog;
import com.evtevio.HalloweenLibrary.model.WallpaperResource;

public class WallpaperState extends FrameLayout implements View.OnClickListener {
    private final ImageView mActiveImage;
    private final Button mActionButton;

    private WallpaperResource mResource;
    private WallpaperStateListener mListener;

    /**
     * Every init*State method sets this field, and onClick dispatches on it.
     */
    private State mState;

    private enum State {
        BUY, DOWNLOAD, DOWNLOADING, SETUP, ACTIVE
    }

    public WallpaperState(Context context, AttributeSet attrs){
        super(context, attrs);

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.wallpaper_state, this);

        mActiveImage = (ImageView)findViewById(R.id.activeImage);
        mActionButton = (Button)findViewById(R.id.actionButton);
        mActionButton.setOnClickListener(this);
    }

    public void init(WallpaperResource resource, WallpaperStateListener listener) {
        mResource = resource;
        mListener = listener;

        initWithResource(false);
    }

    public void downloadStarted() {
        initDownloadingState();
    }

    /**
     * A progress update without a prior start still switches to the downloading state before the
     * text is shown.
     */
    public void downloadProgress(String progress) {
        if (mState != State.DOWNLOADING) {
            initDownloadingState();
        }
        setProgress(progress);
    }

    public void downloadInterrupted() {
        initDownloadState();
    }

    /**
     * Completion leaves the state unchanged unless the resource is now found on disk.
     */
    public void downloadCompleted() {
        if (mResource.isOnDisk()) {
            initSetupState();
        }
    }

    /**
     * Free resources are ignored, since init already treated them as available.
     */
    public void purchased() {
        if (mResource.isPaid()) {
            initWithResource(true);
        }
    }

    /**
     * The payment check takes precedence over disk presence. Not on disk: paid and unpurchased
     * gives BUY, otherwise DOWNLOAD. On disk: paid and unpurchased gives BUY, otherwise ACTIVE if
     * the resource is active, else SETUP.
     */
    private void initWithResource(boolean isPurchased) {
        HalloweenLog.d("dbgwp", " initWithResource(" + isPurchased + ")");
        if (!mResource.isOnDisk()) {
            if (mResource.isPaid() && !isPurchased) {
                HalloweenLog.d("dbgwp", "init buy state [" + mResource.isPaid() + "], [" +
                        isPurchased + "]");
                initBuyState();
            } else {
                initDownloadState();
            }
        } else {
            if (mResource.isPaid() && !isPurchased) {
                HalloweenLog.d("dbgwp", "init buy state [" + mResource.isPaid() + "], [" +
                        isPurchased + "]");
                initBuyState();
            } else {
                if (mResource.isActive()) {
                    initActiveState();
                } else {
                    initSetupState();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (mState) {
            case BUY:
                if (mListener != null) {
                    mListener.onBuy(this, mResource);
                }
                break;
            case DOWNLOAD:
                if (mListener != null) {
                    mListener.onDownload(this, mResource);
                }
                break;
            case DOWNLOADING:
                if (mListener != null) {
                    mListener.onDownloading(this, mResource);
                }
                break;
            case SETUP:
                if (mListener != null) {
                    mListener.onSetup(this, mResource);
                }
                break;
            case ACTIVE:
                // The active state hides the button, so there is nothing to dispatch.
                break;
        }
    }

    private void setDrawable(int resId, int iconResourceId) {
        // Makes the button visible again after initActiveState hid it.
        if (mActionButton.getVisibility() != View.VISIBLE) {
            mActionButton.setVisibility(View.VISIBLE);
        }

        mActionButton.setText(resId);
        mActionButton.setCompoundDrawablesWithIntrinsicBounds(
                getResources().getDrawable(iconResourceId), null, null, null);
    }

    private void initBuyState() {
        setDrawable(R.string.buy, R.drawable.ic_unlock);
        mActiveImage.setVisibility(GONE);

        mState = State.BUY;
    }
    private void initDownloadState() {
        setDrawable(R.string.download, R.drawable.ic_download);
        mActiveImage.setVisibility(GONE);

        mState = State.DOWNLOAD;
    }
    private void initDownloadingState() {
        setDrawable(R.string.downloading, R.drawable.ic_download);
        mActiveImage.setVisibility(GONE);

        mState = State.DOWNLOADING;
    }
    private void initSetupState() {
        setDrawable(R.string.set_this_wallpaper, R.drawable.ic_activate);
        mActiveImage.setVisibility(GONE);

        mState = State.SETUP;
    }
    private void initActiveState() {
        // The only state that hides the button and shows the active image instead.
        mActionButton.setVisibility(GONE);
        mActiveImage.setVisibility(VISIBLE);

        mState = State.ACTIVE;
    }

    private void setProgress(String progress) {
        // Replaces only the label; the download icon set by initDownloadingState stays.
        mActionButton.setText(progress);
    }

    public interface WallpaperStateListener {
        void onBuy(WallpaperState wallpaperState, WallpaperResource resource);
        void onDownloading(WallpaperState wallpaperState, WallpaperResource resource);
        void onDownload(WallpaperState wallpaperState, WallpaperResource resource);
        void onSetup(WallpaperState wallpaperState, WallpaperResource resource);
    }
}
