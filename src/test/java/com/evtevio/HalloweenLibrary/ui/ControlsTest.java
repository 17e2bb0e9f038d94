/*
 * Robolectric tests of two custom views and an image helper, all run on a plain Activity brought
 * up with setup(). Native graphics mode makes bitmap decoding return real sizes. The first test
 * checks that Banner forwards taps to its listener and that its close button hides it, also for
 * later banners. The second walks ProgressButton through its labels and checks which listener
 * method each click calls for the wallpaper's state. The third checks the size of ImageScaler's
 * saved copy and when it is rewritten.
 */
package com.evtevio.HalloweenLibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.evtevio.HalloweenLibrary.R;
import com.evtevio.HalloweenLibrary.graphics.ImageScaler;
import com.evtevio.HalloweenLibrary.model.WallpaperResource;
import com.evtevio.HalloweenLibrary.model.WallpaperResourceResolver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlsTest {
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void bannerHidesOnCloseForGoodAndPassesBannerTapsToItsListener() {
        Banner banner = new Banner(mActivity, null);
        View.OnClickListener listener = mock(View.OnClickListener.class);
        banner.setOnClickListener(listener);
        banner.findViewById(R.id.banner).performClick();
        // The listener receives the Banner itself as the view, not the inner view that was tapped.
        verify(listener).onClick(banner);

        banner.findViewById(R.id.close_banner).performClick();
        // The close tap is not passed on to the listener.
        verifyNoMoreInteractions(listener);
        assertEquals(View.INVISIBLE, banner.getVisibility());
        // A new Banner also starts invisible, so closing is remembered beyond a single instance.
        assertEquals(View.INVISIBLE, new Banner(mActivity, null).getVisibility());
    }

    /**
     * Names the visible part of the button. If neither set-up view is visible, the first segment's
     * text is the label.
     */
    private static String label(ProgressButton button) {
        if (button.findViewById(R.id.set_up_button_active).getVisibility() == View.VISIBLE) return "active";
        if (button.findViewById(R.id.set_up_button).getVisibility() == View.VISIBLE) return "set up";
        return ((TextView) button.findViewById(R.id.segment1_button)).getText().toString();
    }

    @Test
    public void progressButtonShowsTheStateOfItsWallpaperAndCallsTheListenerByState() {
        WallpaperResourceResolver resolver = WallpaperResourceResolver.get(mActivity);
        ProgressButton.ProgressButtonListener listener = mock(ProgressButton.ProgressButtonListener.class);
        ProgressButton button = new ProgressButton(mActivity, null);
        View segment = button.findViewById(R.id.segment1_button);

        WallpaperResource bear = resolver.findResourceById("bear");
        button.init(bear, listener);
        // bear starts unpaid, so the segment offers Buy and a click calls onBuy. After
        // purchased(), it offers Download.
        assertEquals("Buy", label(button));
        segment.performClick();
        verify(listener).onBuy(button, bear);
        button.purchased();
        assertEquals("Download", label(button));

        WallpaperResource wolf = resolver.findResourceById("wolf");
        button.init(wolf, listener);
        segment.performClick();
        verify(listener).onDownload(button, wolf);
        // Once a download has started, the segment shows the progress text, and clicking it calls
        // onStopDownloading.
        button.downloadStarted();
        button.downloading("1 KB of 2 KB");
        assertEquals("1 KB of 2 KB", label(button));
        segment.performClick();
        verify(listener).onStopDownloading(button, wolf);
        // After downloadError, a late progress text is ignored and the label stays at Download.
        button.downloadError();
        button.downloading("2 KB of 2 KB");
        assertEquals("Download", label(button));

        button.init(resolver.findResourceById("owl"), listener);
        // owl shows the set-up button and fox the active one, so the two set-up views separate the
        // chosen wallpaper from the others.
        assertEquals("set up", label(button));
        button.findViewById(R.id.set_up_button).performClick();
        verify(listener).onSetUp(button, resolver.findResourceById("owl"));
        button.init(resolver.findResourceById("fox"), listener);
        assertEquals("active", label(button));
    }

    @Test
    public void scaleAssetSavesAHalvedCopyAt1point2DisplayHeightsOnce() throws Exception {
        String asset = "NORMAL/xxhdpi/preview/img_fox_preview.jpg";
        File file = ImageScaler.scaleAsset(mActivity, asset, "fox.png", false);
        assertEquals(new File(mActivity.getExternalFilesDir(null), "fox.png"), file);
        DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
        // The target height is 1.2 display heights; for example, 1920 + 384 = 2304, and the saved
        // copy is half of that, 1152.
        int height = dm.heightPixels + (int) (dm.heightPixels * 0.2);
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        assertEquals(height / 2, saved.getHeight());
        // The width keeps a 360:640 ratio before halving: 2304 * 360 / 640 = 1296, which becomes
        // 648.
        assertEquals((int) (height * 360f / 640) / 2, saved.getWidth());

        // Overwrites the file with one byte. Without the force flag, the existing file is returned
        // unchanged; with it, the image is written again.
        Files.write(file.toPath(), new byte[]{1});
        assertEquals(1, ImageScaler.scaleAsset(mActivity, asset, "fox.png", false).length());
        ImageScaler.scaleAsset(mActivity, asset, "fox.png", true);
        assertTrue(file.length() > 1);
    }
}
