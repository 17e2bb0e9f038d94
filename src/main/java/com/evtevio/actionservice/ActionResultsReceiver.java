/*
 * Turns status codes sent by the service into calls on an ActionListener. onReceiveResult reads
 * the id from the sent bundle and then dispatches on the code. It runs on the thread of the
 * Handler given to the constructor.
 */
package com.evtevio.actionservice;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class ActionResultsReceiver extends ResultReceiver {
    /**
     * These are the result codes sent by ActionService.sendStatus; onReceiveResult ignores any
     * other value.
     */
    public static final int CODE_STARTED = 1001;
    public static final int CODE_COMPLETED = 1002;
    public static final int CODE_PROGRESS = 1003;
    public static final int CODE_INTERRUPTED = 1004;
    public static final int CODE_ERROR = 1005;

    public static final String EXTRA_ACTION = "EXTRA_ACTION";
    public static final String EXTRA_ID = "EXTRA_ID";
    public static final String EXTRA_PROGRESS = "EXTRA_PROGRESS";

    /**
     * This is set after construction; while it is null, every received result is dropped.
     */
    private ActionListener mListener;

    public void setReceiver(ActionListener receiver) {
        mListener = receiver;
    }

    public ActionResultsReceiver(Handler handler) {
        super(handler);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (mListener != null) {
            // The key string matches the service's private EXTRA_ID, so the id put by
            // bundleWithActionAndId is found; a bundle without that key yields null.
            String id = resultData.getString(EXTRA_ID);
            switch (resultCode) {
                case CODE_INTERRUPTED:
                    mListener.onInterrupted(id, resultData);
                    break;
                case CODE_PROGRESS:
                    // This defaults to 0 when the bundle has no progress value.
                    int progress = resultData.getInt(EXTRA_PROGRESS, 0);
                    mListener.onProgress(id, progress, resultData);
                    break;
                case CODE_COMPLETED:
                    mListener.onCompleted(id, resultData);
                    break;
                case CODE_STARTED:
                    mListener.onStarted(id, resultData);
                    break;
                case CODE_ERROR:
                    mListener.onError(id, resultData);
                    break;
            }
        }
    }
}
