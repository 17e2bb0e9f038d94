package com.evtevio.HalloweenLibrary.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtevio.HalloweenLibrary.R;
import com.evtevio.HalloweenLibrary.core.HalloweenLog;
import com.evtevio.HalloweenLibrary.core.Utils;
import com.evtevio.HalloweenLibrary.model.PromoUtils;
import com.evtevio.HalloweenLibrary.model.WallpaperResource;
import com.evtevio.HalloweenLibrary.model.WallpaperResourceResolver;
import com.evtevio.HalloweenLibrary.network.WallpaperDownloadService;
import com.evtevio.HalloweenLibrary.network.WallpaperTracker;
import com.evtevio.actionservice.ActionListener;

public class WallpaperPreviewFragment extends Fragment implements WallpaperState.WallpaperStateListener,
        ActionListener {
    private ImageView mPreviewImage;
    private TextView mCopyright;
    private WallpaperState mWallpaperState;

    private WallpaperResource mResource;

    public WallpaperPreviewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Retaining the instance keeps mResource, which comes only from the setter, across
        // activity recreation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wallpaper_preview, container, false);

        mPreviewImage = (ImageView)rootView.findViewById(R.id.imageView);
        mCopyright = (TextView)rootView.findViewById(R.id.tvCopyright);
        mWallpaperState = (WallpaperState)rootView.findViewById(R.id.wallpaperState);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        HalloweenLog.d("newui", "WallpaperPreviewFragment.onActivityCreated");
        // Without a resource the views are left as inflated and the state control is never
        // initialised.
        if (mResource != null) {
            mResource.setPreviewTo(mPreviewImage, false);

            mCopyright.setText(mResource.getCopyright());
            mWallpaperState.init(mResource, this);

            // An owned paid resource moves straight to its purchased state, which also catches
            // purchases recorded before this view existed. Free resources already skip the buy
            // state in init.
            if (mResource.isPaid() && (PromoUtils.get(getActivity()).hasItem(mResource.getId()))) {
                mWallpaperState.purchased();
            }
        }
    }

@Override
public void onAttach(Activity activity) {
    super.onAttach(activity);

    // Registration uses mResource, so setWallpaperResource has to run before the fragment
    // attaches.
    WallpaperDownloadService.addListener(activity, mResource, this);
}

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void setWallpaperResource(WallpaperResource wallpaperResource) {
        mResource = wallpaperResource;
    }

    /**
     * A false value is ignored, so there is no path back to the buy state. Before onCreateView the
     * call does nothing, and onActivityCreated picks the purchase up from PromoUtils instead.
     */
    public void purchased(boolean isPurchased) {
        if (isPurchased && mWallpaperState != null) {
            mWallpaperState.purchased();
        }
    }

    /**
     * The cast means the fragment can buy only when hosted by WallpaperPreviewActivity.
     */
    public void onBuy(WallpaperState state, WallpaperResource resource) {
        ((WallpaperPreviewActivity) getActivity()).buy(resource);

        WallpaperTracker.trackEvent(getActivity(), "wallpaper_action",
                "buy_press", resource.getId());
    }

    /**
     * Only OK interrupts the service download and resets the control to its download state; cancel
     * leaves the download running.
     */
    private void interruptDownloading() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage(R.string.interrupt_downloading);
        alertDialogBuilder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WallpaperDownloadService.interrupt(getActivity(), mResource);
                        mWallpaperState.downloadInterrupted();
                    }
                });
        alertDialogBuilder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void showDownloadErrorAlert() {
        // Only a visible fragment shows the alert. Off-screen pages just reset their control.
        if (isVisible()) {
            Utils.showAlert(getActivity(), null, getString(R.string.downloading_error));
        }
    }

    public void onDownload(WallpaperState state, WallpaperResource resource) {
        // With no connection nothing is started, but the press is still tracked below.
        if (Utils.checkConnection(state.getContext())) {
            WallpaperDownloadService.download(getActivity(), resource,
                    WallpaperResourceResolver.get(getActivity()).getExternalAnimalsUrl());
        }
        WallpaperTracker.trackEvent(getActivity(), "wallpaper_action",
                "download_press", resource.getId());
    }

    public void onDownloading(WallpaperState state, WallpaperResource resource) {
        HalloweenLog.d("interruptingdbg", "resourceId: " + resource.getId());
        interruptDownloading();
    }

    public void onSetup(WallpaperState state, WallpaperResource resource) {
        // After selecting the resource, the settings-update broadcast lets local receivers reload.
        // The host is then finished with RESULT_OK, and tracking still runs because finish does
        // not end this method.
        WallpaperResourceResolver.get(getActivity()).select(resource);

        LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(getActivity());
        localBroadcastManager.sendBroadcast(new Intent("com.evtevio.update.settings"));

        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();

        WallpaperTracker.trackEvent(getActivity(), "wallpaper_action",
                "setup_press", resource.getId());
    }

    public void onStarted(String resourceId, Bundle options) {
        mWallpaperState.downloadStarted();
    }

    public void onProgress(String resourceId, int progress, Bundle options) {
        // The label text comes from the options bundle; the int progress argument is not used.
        mWallpaperState.downloadProgress(
                options.getString(WallpaperDownloadService.EXTRA_KEY_STATE_PROGRESS_STRING));
    }

    public void onCompleted(String resourceId, Bundle options) {
        mWallpaperState.downloadCompleted();
        // The status is cleared for this fragment's mResource, not for the reported resourceId.
        WallpaperDownloadService.clearStatus(getActivity(), mResource);
    }

    public void onInterrupted(String resourceId, Bundle options) {
        HalloweenLog.d("dbgwp", "onInterrupted: " + resourceId);
        mWallpaperState.downloadInterrupted();
        WallpaperDownloadService.clearStatus(getActivity(), mResource);
    }

    public void onError(String resourceId, Bundle options) {
        HalloweenLog.d("dbgwp", "onError: " + resourceId);
        showDownloadErrorAlert();
        mWallpaperState.downloadInterrupted();
        WallpaperDownloadService.clearStatus(getActivity(), mResource);
    }

}
