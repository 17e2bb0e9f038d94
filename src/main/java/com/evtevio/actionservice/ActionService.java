/*
 * Runs id-keyed background jobs in a started service and reports their status to listeners
 * registered per id. The static client methods pack an action code and id into an Intent;
 * onStartCommand unpacks it and handleAction dispatches it. Each execute creates an ActionTask
 * that calls the subclass hooks in AsyncTask order. Every status goes through sendStatus, which
 * forwards it to the id's receiver and keeps it as that id's latest status, so a listener added
 * later is replayed the current state.
 */
package com.evtevio.actionservice;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public abstract class ActionService extends Service {
    private static final String EXTRA_RESULT_RECEIVER = "EXTRA_RESULT_RECEIVER";
    private static final String EXTRA_ACTION = "EXTRA_ACTION";
    private static final String EXTRA_ID = "EXTRA_ID";

    private static final int ACTION_EXECUTE = 1001;
    private static final int ACTION_INTERRUPT = 1002;
    private static final int ACTION_ADD_LISTENER = 1004;
    private static final int ACTION_REMOVE_LISTENER = 1005;
    private static final int ACTION_CLEAR_STATUS = 1006;

    /**
     * Holds running tasks by id and is only touched from onStartCommand and the tasks' main-thread
     * callbacks. A second execute with the same id replaces the entry, and whichever of the two
     * finishes first removes it.
     */
    private final HashMap<String, ActionTask> mTaskMap = new HashMap<String, ActionTask>();
    /**
     * This map is synchronized because sendProgress and sendError may reach it from doInBackground
     * on a worker thread.
     */
    private final Map<String, ResultReceiver> mReceiverMap = Collections.synchronizedMap(new HashMap<String, ResultReceiver>());
    /**
     * Keeps the last status sent for each id until clearStatus, so a listener added after
     * completion still sees the result.
     */
    private final Map<String, SavedStatus> mSavedStatusMap = Collections.synchronizedMap(new HashMap<String, SavedStatus>());

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; all communication goes through startService intents and
        // ResultReceiver callbacks.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        ResultReceiver resultsReceiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
        int action = intent.getIntExtra(EXTRA_ACTION, 0);
        String id = intent.getStringExtra(EXTRA_ID);
        // The whole extras bundle, including the action code, id and any receiver, is passed on
        // and later reaches doInBackground as its data.
        Bundle bundle = intent.getExtras();
        handleAction(action, id, resultsReceiver, bundle);
        return START_NOT_STICKY;
    }

    /**
     * A missing action extra reads as 0 and, like any unknown code, is ignored.
     */
    private void handleAction(int action, String id, ResultReceiver resultsReceiver, Bundle bundle) {
        if (action == ACTION_EXECUTE) {
            execute(action, id, bundle);
        } else if (action == ACTION_INTERRUPT) {
            interrupt(action, id);
        } else if (action == ACTION_ADD_LISTENER) {
            addListener(action, id, resultsReceiver);
        } else if (action == ACTION_REMOVE_LISTENER) {
            removeListener(action, id);
        } else if (action == ACTION_CLEAR_STATUS) {
            clearStatus(action, id);
        }
    }

    private void clearStatus(int action, String id) {
        mSavedStatusMap.remove(id);
    }

    private void addListener(int action, String id, ResultReceiver resultsReceiver) {
        mReceiverMap.put(id, resultsReceiver);
        // Replays the latest saved status to the new receiver. For example, after STARTED and then
        // progress 40, the new listener gets onProgress with 40 at once.
        SavedStatus savedStatus = mSavedStatusMap.get(id);
        if (savedStatus != null) {
            sendStatus(id, savedStatus);
        }
    }

    private void removeListener(int action, String id) {
        mReceiverMap.remove(id);
    }

    private void interrupt(int action, String id) {
        ActionTask task = mTaskMap.get(id);
        if (task != null) {
            // This interrupts the worker thread, and AsyncTask then runs onCancelled instead of
            // onPostExecute; that path sends INTERRUPTED.
            task.cancel(true);
        } else {
            // With no running task, the hook and the INTERRUPTED status still fire, so an unknown
            // or finished id reports interrupted. The bundle then carries ACTION_INTERRUPT rather
            // than ACTION_EXECUTE.
            onCancelled(id);
            sendStatus(id, ActionResultsReceiver.CODE_INTERRUPTED, bundleWithActionAndId(action, id));
        }
    }

    private void execute(int action, String id, Bundle bundle) {
        // From Honeycomb on, plain execute() runs tasks one at a time, so the thread pool lets
        // tasks for different ids run concurrently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnThreadPool(action, id, bundle);
        } else {
            new ActionTask(action, id, bundle).execute();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void executeOnThreadPool(int action, String id, Bundle bundle) {
        new ActionTask(action, id, bundle).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    private Bundle bundleWithActionAndId(int action, String id) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_ACTION, action);
        bundle.putString(EXTRA_ID, id);
        return bundle;
    }

    /**
     * This must run on a thread with a Looper, because new Handler() binds the listener callbacks
     * to the calling thread. A receiver is attached only when a listener is given, which among the
     * public methods happens only in addListener.
     */
    private static void startAction(Context context, Class<?> serviceClass, int action, String id, ActionListener resultsReceiver, Bundle data) {
        ActionResultsReceiver actionResultsReceiver = new ActionResultsReceiver(new Handler());
        actionResultsReceiver.setReceiver(resultsReceiver);
        Intent intent = new Intent(context, serviceClass);
        if (data != null) {
            intent.putExtras(data);
        }
        if (resultsReceiver != null) {
            intent.putExtra(EXTRA_RESULT_RECEIVER, actionResultsReceiver);
        }
        // These are written after data, so they override any same-named keys the caller put in
        // data.
        intent.putExtra(EXTRA_ACTION, action);
        intent.putExtra(EXTRA_ID, id);
        context.startService(intent);
    }

    public static void execute(Context context, Class<?> serviceClass, String id, Bundle data) {
        startAction(context, serviceClass, ACTION_EXECUTE, id, null, data);
    }

    public static void interrupt(Context context, Class<?> serviceClass, String id) {
        startAction(context, serviceClass, ACTION_INTERRUPT, id, null, null);
    }

    public static void addListener(Context context, Class<?> serviceClass, String id, ActionListener listener) {
        startAction(context, serviceClass, ACTION_ADD_LISTENER, id, listener, null);
    }

    public static void removeListener(Context context, Class<?> serviceClass, String id) {
        startAction(context, serviceClass, ACTION_REMOVE_LISTENER, id, null, null);
    }

    public static void clearStatus(Context context, Class<?> serviceClass, String id) {
        startAction(context, serviceClass, ACTION_CLEAR_STATUS, id, null, null);
    }

    /**
     * onPreExecute, onPostExecute and onCancelled run on the main thread, each before its matching
     * status is sent; doInBackground runs on a worker thread.
     */
    protected abstract void onPreExecute(String id);

    protected abstract void doInBackground(String id, Bundle data);

    protected abstract void onPostExecute(String id);

    protected abstract void onCancelled(String id);

    /**
     * Writes the progress value into the caller's own bundle before sending PROGRESS.
     */
    public void sendProgress(String id, int progress, Bundle extras) {
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putInt(ActionResultsReceiver.EXTRA_PROGRESS, progress);
        sendStatus(id, ActionResultsReceiver.CODE_PROGRESS, extras);
    }

    public void sendError(String id, Bundle extras) {
        if (extras == null) {
            extras = new Bundle();
        }
        sendStatus(id, ActionResultsReceiver.CODE_ERROR, extras);
    }

    private void sendStatus(String id, SavedStatus savedStatus) {
        sendStatus(id, savedStatus.code, savedStatus.bundle);
    }

    /**
     * The status is saved even when no receiver is registered, so a listener that attaches later
     * still receives it. The saved bundle is the same object that was sent.
     */
    private void sendStatus(String id, int code, Bundle extras) {
        ResultReceiver resultReceiver = mReceiverMap.get(id);
        if (resultReceiver != null) {
            resultReceiver.send(code, extras);
        }
        saveStatus(id, code, extras);
    }

    private void saveStatus(String id, int code, Bundle extras) {
        SavedStatus savedStatus = new SavedStatus(code, extras);
        mSavedStatusMap.put(id, savedStatus);
    }

    public class ActionTask extends AsyncTask<Void, Void, Void> {
        private final int mAction;
        private final String mId;
        private final Bundle mBundle;

        public ActionTask(int action, String id, Bundle bundle) {
            mAction = action;
            mId = id;
            mBundle = bundle;
        }

        @Override
        public void onPreExecute() {
            // The task is registered before STARTED is sent, so an interrupt handled after this
            // point finds it.
            mTaskMap.put(mId, this);
            ActionService.this.onPreExecute(mId);
            ActionService.this.sendStatus(mId, ActionResultsReceiver.CODE_STARTED, bundleWithActionAndId(mAction, mId));
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // The task is removed first, so a later interrupt for this id takes the no-task
            // branch.
            mTaskMap.remove(mId);
            ActionService.this.onPostExecute(mId);
            ActionService.this.sendStatus(mId, ActionResultsReceiver.CODE_COMPLETED, bundleWithActionAndId(mAction, mId));
        }

        @Override
        public void onCancelled() {
            mTaskMap.remove(mId);
            ActionService.this.onCancelled(mId);
            ActionService.this.sendStatus(mId, ActionResultsReceiver.CODE_INTERRUPTED, bundleWithActionAndId(mAction, mId));
        }

        @Override
        protected Void doInBackground(Void... params) {
            ActionService.this.doInBackground(mId, mBundle);
            return null;
        }

    }

    /**
     * Holds the code and bundle of one sent status, replayed to receivers added by addListener.
     */
    private class SavedStatus {
        public final int code;
        public final Bundle bundle;

        private SavedStatus(int code, Bundle bundle) {
            this.code = code;
            this.bundle = bundle;
        }
    }
}
