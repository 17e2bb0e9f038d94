/*
 * Downloads a wallpaper archive over HTTP into the app's external files directory, then unpacks it
 * into a sibling "_content" folder, running as an ActionService task keyed by the resource id. The
 * static helpers start, interrupt, observe and clear that task, passing the base URL in the params
 * bundle. doInBackground runs downloadArchive and then unzipArchive. Progress goes out through
 * sendProgress bundles tagged with a state code. Any failure removes both the archive and the
 * unpacked folder, and only non-interrupted failures are reported through sendError.
 */
package com.evtevio.HalloweenLibrary.network;

import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;

import com.evtevio.HalloweenLibrary.R;
import com.evtevio.HalloweenLibrary.core.DeviceInfo;
import com.evtevio.HalloweenLibrary.core.HalloweenLog;
import com.evtevio.HalloweenLibrary.core.Utils;
import com.evtevio.HalloweenLibrary.model.WallpaperResource;
import com.evtevio.actionservice.ActionListener;
import com.evtevio.actionservice.ActionService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class WallpaperDownloadService extends ActionService {


    /**
     * Carries a message and whether the cause was an InterruptedIOException, so doInBackground can
     * tell a cancellation from a real failure.
     */
    private class WallpaperDownloadException extends Throwable {

        private final String mMessage;
        private final boolean mIsInterrupted;

        public WallpaperDownloadException(String message, boolean isInterrupted) {
            mMessage = message;
            mIsInterrupted = isInterrupted;
        }

        @Override
        public String getMessage() {
            return mMessage;
        }

        public boolean isInterrupted() {
            return mIsInterrupted;
        }
    }

    /**
     * Distinct codes stored under EXTRA_KEY_STATE in progress bundles, so a listener can tell
     * download progress from the start of unpacking.
     */
    public static final int STATE_DOWNLOADING_PROGRESS      = 0x03ea;
    public static final int STATE_UNPACKING_STARTED         = 0x03ec;

    /**
     * download() writes the base URL under this key, and doInBackground reads it back.
     */
    public static final String EXTRA_KEY_BASE_URI = "EXTRA_KEY_BASE_URI";
    public static final String EXTRA_KEY_STATE = "EXTRA_KEY_STATE";
    public static final String EXTRA_KEY_STATE_PROGRESS_STRING = "EXTRA_KEY_STATE_PROGRESS_STRING";

    /**
     * Unzipping must follow the download because it reads the file the download wrote. buildUrl
     * runs outside the try, so a RuntimeException from a malformed URL is not handled here.
     * Interrupted failures still clean up files but skip error(), so a user stop is not reported
     * as an error.
     */
    @Override
    protected void doInBackground(String resourceId, Bundle params) {
        final String baseUri = params.getString(WallpaperDownloadService.EXTRA_KEY_BASE_URI);
        final URL downloadUrl = buildUrl(baseUri, resourceId);

        try {
            downloadArchive(resourceId, downloadUrl);
            unzipArchive(resourceId);
        } catch (WallpaperDownloadException e) {
            deleteAllFiles(resourceId);
            if (!e.isInterrupted()) {
                error(resourceId);
            }
        }
    }

    /**
     * Shared by the failure path and onCancelled. It removes the archive file and the unpacked
     * folder, and ignores a failure to delete the folder.
     */
    private void deleteAllFiles(String resourceId) {
        File downloadFile = getDownloadFile(resourceId);
        if (downloadFile.exists()) {
            downloadFile.delete();
        }
        File dst = getDestination(resourceId);
        if (dst.exists()) {
            try {
                FileUtils.deleteDirectory(dst);
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected void onPreExecute(String resourceId) {

    }

    @Override
    protected void onPostExecute(String resourceId) {

    }

    /**
     * A cancelled task may leave a partial archive or folder, so both are removed.
     */
    @Override
    protected void onCancelled(String resourceId) {
        deleteAllFiles(resourceId);
    }

    /**
     * The numeric progress passed is always 0; the readable text travels in the bundle instead.
     */
    private void downloadingProgress(String resourceId, String progress) {
        sendProgress(resourceId, 0, makeBundleWithStateAndProgress(STATE_DOWNLOADING_PROGRESS, progress));
    }

    private void unpackingStarted(String resourceId) {
        sendProgress(resourceId, 0, makeBundleWithStateAndProgress(STATE_UNPACKING_STARTED, getString(R.string.unpacking)));
    }

    private void error(String resourceId) {
        sendError(resourceId, null);
    }

    private Bundle makeBundleWithState(int state) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_KEY_STATE, state);
        return bundle;
    }

    private Bundle makeBundleWithStateAndProgress(int state, String progress) {
        Bundle bundle = makeBundleWithState(state);
        bundle.putString(EXTRA_KEY_STATE_PROGRESS_STRING, progress);
        return bundle;
    }


    /**
     * The partial wake lock keeps the CPU running during the transfer. It is released in finally
     * on every exit, including the non-200 throw.
     */
    private void downloadArchive(String resourceId,
                                 URL downloadUrl)
            throws WallpaperDownloadException {
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
        wl.acquire();

        OutputStream output = null;
        HttpURLConnection connection = null;
        InputStream input = null;
        try {
            HalloweenLog.d("dbgwp", "download: " + downloadUrl);
            connection = (HttpURLConnection) downloadUrl.openConnection();
            connection.connect();

            // A non-200 status counts as a real failure (interrupted is false), so the caller
            // reports an error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new WallpaperDownloadException("incorrect http connection code " + connection.getResponseCode() + ", " + connection.getResponseMessage(), false);
            }

            // getContentLength returns -1 when the server sends no length; in that case no
            // progress messages are sent, but the file is still written.
            int fileLength = connection.getContentLength();

            final File fileToDownload = getDownloadFile(resourceId);

            input = connection.getInputStream();
            output = new FileOutputStream(fileToDownload);

            byte data[] = new byte[4096];
            long total = 0;

            int count;
            // A progress message is sent for each chunk read. For example, a 10000-byte file read
            // as 4096, 4096 and 1808 bytes gives totals of 4096, 8192 and 10000 against 10000.
            while ((count = input.read(data)) != -1) {
                total += count;

                if (fileLength > 0) {
                    final String message = Utils.byteCountToDisplaySize(total) + " " + getString(R.string.of) + " " + Utils.byteCountToDisplaySize(fileLength);
                    downloadingProgress(resourceId, message);
                }

                output.write(data, 0, count);
            }
        } catch (IOException e) {
            HalloweenLog.d("dbgwp", "error: " + e);
            e.printStackTrace();
            // Only an InterruptedIOException marks the failure as interrupted. Every other I/O
            // error is reported.
            throw new WallpaperDownloadException(e.getMessage(), e instanceof InterruptedIOException);
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }
            if (connection != null)
                connection.disconnect();
            wl.release();
        }
    }

    private File getDownloadFile(final String resourceId) {
        return new File(getExternalFilesDir(null), resourceId);
    }

    /**
     * Any earlier destination, whether a folder or a stray file, is removed first so that old
     * files do not mix with the new content. The archive is deleted in finally whether or not
     * unpacking succeeds, so a retry downloads it again.
     */
    private void unzipArchive(final String resourceId) throws WallpaperDownloadException {
        ZipFile zipfile = null;
        // This is the same path as getDownloadFile, so it points at the file that downloadArchive
        // just wrote.
        final File archive = new File(getExternalFilesDir(null), resourceId);
        unpackingStarted(resourceId);
        final File dst = getDestination(resourceId);

        if (dst.exists()) {
            if (dst.isDirectory()) {
                try {
                    FileUtils.deleteDirectory(dst);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                dst.delete();
            }
        }

        try {

            zipfile = new ZipFile(archive);
            for (Enumeration<? extends ZipEntry> e = zipfile.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                unzipEntry(zipfile, entry, dst.getAbsolutePath());
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A partly unpacked folder is removed before the failure is rethrown as a
            // WallpaperDownloadException.
            try {
                FileUtils.deleteDirectory(dst);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            throw new WallpaperDownloadException(e.getMessage(), e instanceof InterruptedIOException);
        } finally {
            archive.delete();
        }
    }

    /**
     * The folder sits next to the archive. For example, resource "w1" is downloaded as "w1" and
     * unpacked into "w1_content".
     */
    private File getDestination(String resourceId) {
        return new File(getExternalFilesDir(null), resourceId + "_content");
    }

    private void unzipEntry(ZipFile zipfile, ZipEntry entry, String outputDir) throws IOException {
        // reject entries that would be written outside of the output directory
        String entryPath = new File(outputDir, entry.getName()).getCanonicalPath();
        if (!entryPath.startsWith(new File(outputDir).getCanonicalPath() + File.separator)) {
            throw new IOException("Entry is outside of the target dir: " + entry.getName());
        }
        // Directory entries only create the folder and write no data.
        if (entry.isDirectory()) {
            createDir(new File(outputDir, entry.getName()));
            return;
        }
        File outputFile = new File(outputDir, entry.getName());
        // Parents are created on demand because an archive may list a file before its directory,
        // or may have no directory entry at all.
        if (!outputFile.getParentFile().exists()) {
            createDir(outputFile.getParentFile());
        }
        BufferedInputStream inputstream = new BufferedInputStream(zipfile.getInputStream(entry));
        BufferedOutputStream outputstream;
        // If the output file cannot be opened, the already-open entry stream is closed before the
        // exception is rethrown.
        try {
            outputstream = new BufferedOutputStream(new FileOutputStream(outputFile));
        } catch (IOException e) {
            inputstream.close();
            throw e;
        }
        try {
            IOUtils.copy(inputstream, outputstream);
        } finally {
            outputstream.flush();
            outputstream.close();
            inputstream.close();
        }
    }

    private void createDir(File dir) {
        // A directory that already exists is kept. Throws an unchecked exception when it can't be
        // made.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new RuntimeException("Can not create dir " + dir);
    }

    /**
     * The URL is the base URI, then the device-specific path from DeviceInfo, then the id and
     * ".zip". A malformed result becomes an unchecked exception that quotes the whole string.
     */
    private URL buildUrl(String baseUri, String resourceId) {
        try {
            return new URL(baseUri + DeviceInfo.get(this).resolveResourcePath() + resourceId + ".zip");
        } catch (MalformedURLException e) {
            throw new RuntimeException("malformed url: [" + baseUri + DeviceInfo.get(this).resolveResourcePath() + resourceId + ".zip" + "]");
        }
    }

    /**
     * Each static helper identifies the task by resource.getId(), so one resource maps to one
     * task.
     */
    public static void interrupt(Context context, WallpaperResource resource) {
        interrupt(context, WallpaperDownloadService.class, resource.getId());
    }

    public static void addListener(Context context, final WallpaperResource resource, final ActionListener listener) {
        addListener(context, WallpaperDownloadService.class, resource.getId(), listener);
    }

    /**
     * The base URI goes into the params bundle, where doInBackground reads it.
     */
    public static void download(Context context, WallpaperResource resource, String baseUri) {
        Bundle params = new Bundle();
        params.putString(WallpaperDownloadService.EXTRA_KEY_BASE_URI, baseUri);
        execute(context, WallpaperDownloadService.class, resource.getId(), params);
    }

    public static void clearStatus(Context context, WallpaperResource resource) {
        clearStatus(context, WallpaperDownloadService.class, resource.getId());
    }
}
