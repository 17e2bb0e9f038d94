/*
 * Walks the app end to end under Robolectric as a user would, printing each step rather than
 * asserting. The resolver's current choice is the state shared across the steps: it is printed
 * with the first render, changed by the Set tap on the preview, and printed again with the render
 * after the reload. The order matters: storage state and the AsyncTask executor are set first,
 * GlStandIn exists before the wallpaper is started, and the preview's result reaches the gallery
 * only after the preview has set it.
 */
package com.evtevio.animals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.GridView;

import com.evtevio.HalloweenLibrary.R;
import com.evtevio.HalloweenLibrary.core.HalloweenWallpaperApplication;
import com.evtevio.HalloweenLibrary.model.WallpaperResourceResolver;
import com.evtevio.HalloweenLibrary.network.PostingResultReceiver;
import com.evtevio.HalloweenLibrary.network.WallpaperDownloadService;
import com.evtevio.HalloweenLibrary.ui.WallpaperPageAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: does the host's part (Android's) and no more. It creates the app from the manifest,
 * starts the launcher activity, prints the gallery and saves a screenshot of it, runs the live
 * wallpaper on the GL stand-in and prints what it draws, downloads the wolf from the preview
 * (from the content server at the app's external_server_url), sets it (or the owl, when the
 * download fails) and prints what the wallpaper draws after the reload.
 * Run it with: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PostingResultReceiver.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Code that checks the external storage state sees it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Background work then runs inline on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher: " + launch.getComponent().getClassName());
        // The launcher is loaded by name from the manifest's launch intent, so the walk starts
        // wherever the manifest points.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity gallery = Robolectric.buildActivity(launcher, launch).setup().get();
        // Lets work posted during setup run before the gallery is printed and drawn.
        shadowOf(Looper.getMainLooper()).idle();
        printGallery(gallery);
        screenshot(gallery, new File("target/gallery.png"));

        // Both stay null when the natives fail to load; the null check on gl at the end then skips
        // the second render and the shutdown.
        GlStandIn gl = null;
        HalloweenWallpaperApplication wallpaper = null;
        if (GlStandIn.nativesLoad()) {
            // The service is only created, not bound; it serves as the Context the wallpaper is
            // built on.
            AnimalsWallpaperService service = Robolectric.buildService(AnimalsWallpaperService.class).create().get();
            gl = new GlStandIn(service, 1080, 1920);
            wallpaper = gl.startWallpaper(service, 0.5f);
            System.out.println("live wallpaper, current choice " + WallpaperResourceResolver.get(app).getCurrentResource() + ":");
            render(gl, wallpaper);
        } else {
            System.out.println("live wallpaper: skipped, libGDX 0.9.9 has no natives for " + System.getProperty("os.arch"));
        }

        System.out.println("tap on the gallery's wolf, then Download on the preview (content server: "
                + WallpaperResourceResolver.get(app).getExternalAnimalsUrl() + ")");
        GridView grid = (GridView) gallery.findViewById(R.id.grid);
        // Position 2 is the wolf, the third wallpaper in the resolver's order.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        Intent previewIntent = shadowOf(gallery).getNextStartedActivityForResult().intent;
        Activity preview = Robolectric.buildActivity(
                Class.forName(previewIntent.getComponent().getClassName()).asSubclass(Activity.class), previewIntent).setup().get();
        WallpaperPageAdapter pages = (WallpaperPageAdapter) ((ViewPager) preview.findViewById(R.id.pager)).getAdapter();
        // Page 2's button, taken from the adapter's fragment, is the one whose text the download
        // changes.
        Button action = (Button) pages.getFragment(2).getView().findViewById(R.id.actionButton);
        System.out.println("  button: " + action.getText());
        // Prints every later change of the button's text, so the download's progress shows in the
        // output.
        action.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(android.text.Editable s) {
                System.out.println("  button: " + s);
            }
        });
        action.performClick();
        // Robolectric records started services instead of running them, so the download service is
        // built once here, and each recorded start intent is handed to its onStartCommand with the
        // round number as the start id.
        WallpaperDownloadService downloads = Robolectric.buildService(WallpaperDownloadService.class).create().get();
        // Stops as soon as the button offers Set (download done) or an alert appears (download
        // failed); 500 rounds with a 20 ms sleep each wait at least 10 seconds before giving up.
        for (int i = 0; i < 500 && !action.getText().toString().equals("Set this wallpaper")
                && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Intent started;
            // Drains every service start queued since the last round.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                downloads.onStartCommand(started, 0, i);
            }
            // Runs what was posted to the main looper, so the button text and any alert can change
            // before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // After a failed download the wolf cannot be set, so the pager moves to the owl, and that
        // page's button is taken once an idle has built it.
        if (ShadowAlertDialog.getLatestAlertDialog() != null) {
            System.out.println("  alert: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()
                    + "; button: " + action.getText() + "; so Set on the owl instead");
            ((ViewPager) preview.findViewById(R.id.pager)).setCurrentItem(1);
            shadowOf(Looper.getMainLooper()).idle();
            action = (Button) pages.getFragment(1).getView().findViewById(R.id.actionButton);
        }
        System.out.println("tap on " + action.getText());
        action.performClick();
        // The preview's result code is passed to the gallery by hand, because Robolectric does not
        // deliver results between activities.
        shadowOf(gallery).receiveResult(previewIntent, shadowOf(preview).getResultCode(), null);
        System.out.println("preview finished: " + preview.isFinishing() + ", gallery finished: " + gallery.isFinishing());
        // Work posted by the set and by the result runs here, before the second render.
        shadowOf(Looper.getMainLooper()).idle();
        if (gl != null) {
            System.out.println("live wallpaper after the reload, current choice " + WallpaperResourceResolver.get(app).getCurrentResource() + ":");
            render(gl, wallpaper);
            gl.shutdown();
        }
    }

    /**
     * drawCalls is cumulative, so it is read first and the difference covers only these six
     * frames; for example, 40 before and 64 after prints 24. drawnTextures is cleared at the start
     * of each frame, so it counts only the last frame, while uploads covers the whole run.
     */
    private static void render(GlStandIn gl, HalloweenWallpaperApplication wallpaper) throws Exception {
        int drawCalls = gl.drawCalls;
        gl.frames(wallpaper, 6);
        for (String layer : gl.layers(wallpaper)) {
            System.out.println("  layer " + layer);
        }
        System.out.println("  6 frames: " + (gl.drawCalls - drawCalls) + " draw calls reached GL, "
                + gl.drawnTextures.size() + " in the last frame; " + gl.uploads + " textures uploaded so far");
    }

    private static void printGallery(Activity gallery) {
        GridView grid = (GridView) gallery.findViewById(R.id.grid);
        // getCount is the adapter's total, but only laid-out children are printed, and child i is
        // named by wallpaper number i, which holds while the grid shows from its first item.
        System.out.println("gallery (" + gallery.getClass().getSimpleName() + "), " + grid.getCount() + " wallpapers:");
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            android.widget.ImageView image = (android.widget.ImageView) item.findViewById(R.id.image);
            System.out.println("  " + i + ": " + WallpaperResourceResolver.get(gallery).getIdByNumber(i)
                    + (image.getDrawable() != null ? ", preview shown" : ", no preview")
                    + (visible(item, R.id.ivActiveMarker) ? ", ACTIVE" : "")
                    + (visible(item, R.id.tvNewMarker) ? ", NEW" : ""));
        }
    }

    private static boolean visible(View item, int id) {
        return item.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so a zero width or height would make
        // createBitmap throw; the class's native graphics mode is what gives the canvas real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        OutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: " + file + " (" + root.getWidth() + "x" + root.getHeight() + ")");
    }
}
