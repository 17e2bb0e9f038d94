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
import android.view.ViewGroup;
import android.widget.GridView;

import com.evtevio.HalloweenLibrary.R;
import com.evtevio.HalloweenLibrary.core.HalloweenWallpaperApplication;
import com.evtevio.HalloweenLibrary.model.WallpaperResourceResolver;
import com.evtevio.HalloweenLibrary.ui.WallpaperPageAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

/**
 * The start: does the host's part (Android's) and no more. It creates the app from the manifest,
 * starts the launcher activity, prints the gallery and saves a screenshot of it, then runs the
 * live wallpaper on the GL stand-in and prints what it draws, before and after a new choice is
 * set from the preview screen. Run it with: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity gallery = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        printGallery(gallery);
        screenshot(gallery, new File("target/gallery.png"));

        if (!GlStandIn.nativesLoad()) {
            System.out.println("live wallpaper: skipped, libGDX 0.9.9 has no natives for this machine");
            return;
        }
        final AnimalsWallpaperService service = Robolectric.buildService(AnimalsWallpaperService.class).create().get();
        GlStandIn gl = new GlStandIn(service, 1080, 1920);
        final HalloweenWallpaperApplication wallpaper = gl.run(new Callable<HalloweenWallpaperApplication>() {
            @Override
            public HalloweenWallpaperApplication call() {
                HalloweenWallpaperApplication wallpaper = new HalloweenWallpaperApplication(service);
                wallpaper.create();
                wallpaper.resize(1080, 1920);
                wallpaper.resume();
                wallpaper.offsetChange(0.5f, 0f, 0.25f, 0f, 0, 0);
                return wallpaper;
            }
        });
        System.out.println("live wallpaper, current choice " + WallpaperResourceResolver.get(app).getCurrentResource() + ":");
        render(gl, wallpaper);

        System.out.println("tap on the gallery's second item, then Set on the preview");
        GridView grid = (GridView) gallery.findViewById(R.id.grid);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent previewIntent = shadowOf(gallery).getNextStartedActivityForResult().intent;
        Activity preview = Robolectric.buildActivity(
                Class.forName(previewIntent.getComponent().getClassName()).asSubclass(Activity.class), previewIntent).setup().get();
        WallpaperPageAdapter pages = (WallpaperPageAdapter) ((android.support.v4.view.ViewPager) preview.findViewById(R.id.pager)).getAdapter();
        View action = pages.getFragment(1).getView().findViewById(R.id.actionButton);
        System.out.println("preview button: " + ((android.widget.Button) action).getText());
        action.performClick();
        shadowOf(gallery).receiveResult(previewIntent, shadowOf(preview).getResultCode(), null);
        System.out.println("preview finished: " + preview.isFinishing() + ", gallery finished: " + gallery.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("live wallpaper after the reload, current choice " + WallpaperResourceResolver.get(app).getCurrentResource() + ":");
        render(gl, wallpaper);
        gl.shutdown();
    }

    private static void render(GlStandIn gl, final HalloweenWallpaperApplication wallpaper) throws Exception {
        int drawCalls = gl.drawCalls;
        for (int i = 0; i < 6; i++) {
            gl.frame(new Runnable() {
                @Override
                public void run() {
                    wallpaper.render();
                }
            });
        }
        for (String layer : gl.layers(wallpaper)) {
            System.out.println("  layer " + layer);
        }
        System.out.println("  6 frames: " + (gl.drawCalls - drawCalls) + " draw calls reached GL, "
                + gl.drawnTextures.size() + " in the last frame; " + gl.uploads + " textures uploaded so far");
    }

    private static void printGallery(Activity gallery) {
        GridView grid = (GridView) gallery.findViewById(R.id.grid);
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
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        OutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: " + file + " (" + root.getWidth() + "x" + root.getHeight() + ")");
    }
}
