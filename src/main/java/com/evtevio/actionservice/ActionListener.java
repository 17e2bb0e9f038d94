/*
 * Callbacks for a background action's lifecycle, each receiving the action id and the status
 * bundle sent with it.
 */
package com.evtevio.actionservice;

import android.os.Bundle;

public interface ActionListener {
    void onStarted(String id, Bundle state);
    void onInterrupted(String id, Bundle state);
    void onProgress(String id, int progress, Bundle state);
    void onCompleted(String id, Bundle state);
    void onError(String id, Bundle state);
}
