/*
 * Drives the gallery and preview screens under Robolectric and checks what they show, which
 * activities and intents they start, what they store and broadcast, and which tracking hits they
 * log. The static helpers build on one another: a preview is built at a page, its pager is moved
 * to a page, and that page's fragment view is reduced to one comparable string. Tests idle the
 * main looper after actions whose effects are posted to it. The executor override must be in place
 * before any activity is built.
 */
package com.evtevio.HalloweenLibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.evtevio.HalloweenLibrary.R;
import com.evtevio.HalloweenLibrary.model.WallpaperResourceResolver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Replaces the AsyncTask executor before every test, so background work runs synchronously on
     * the calling thread; results posted back to the main looper still need an idle to run.
     */
    @Before
    public void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    /**
     * The position goes in as the resourceId extra, the same value the gallery sends for a tapped
     * grid position; setup() takes the activity through create, start and resume, so its views
     * exist on return.
     */
    public static ActivityController<WallpaperPreviewActivity> preview(int position) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WallpaperPreviewActivity.class);
        intent.putExtra("resourceId", position);
        return Robolectric.buildActivity(WallpaperPreviewActivity.class, intent).setup();
    }

    public static View page(Activity preview, int position) {
        ViewPager pager = (ViewPager) preview.findViewById(R.id.pager);
        pager.setCurrentItem(position);
        // Idling after setCurrentItem lets the pager create and attach the fragment for that page
        // before its view is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((WallpaperPageAdapter) pager.getAdapter()).getFragment(position).getView();
    }

    /** The page's copyright and its button: the button's text, or "active". */
    public static String pageState(View page) {
        Button action = (Button) page.findViewById(R.id.actionButton);
        String state = action.getVisibility() == View.VISIBLE ? action.getText().toString()
                : page.findViewById(R.id.activeImage).getVisibility() == View.VISIBLE ? "active" : "none";
        return ((TextView) page.findViewById(R.id.tvCopyright)).getText() + ": " + state;
    }

    static List<String> tracked() {
        List<String> out = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EasyTracker")) {
            // The tracker logs each hit as "send " plus its field map in insertion order, and the
            // regex removes the fixed type-and-category prefix and the trailing null value: "send
            // {&t=event, &ec=wallpaper_action, &ea=setup_press, &el=owl, &ev=null}" becomes "send
            // {&ea=setup_press, &el=owl}".
            out.add(item.msg.replaceAll("&t=event, &ec=wallpaper_action, |, &ev=null", ""));
        }
        return out;
    }

    @Test
    public void galleryListsEveryWallpaperWithItsMarkersAndATapOpensItsPreview() {
        Activity gallery = Robolectric.buildActivity(WallpaperGalleryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = (GridView) gallery.findViewById(R.id.grid);
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            items.append(i).append(item.findViewById(R.id.ivActiveMarker).getVisibility() == View.VISIBLE ? " active" : "")
                    .append(item.findViewById(R.id.tvNewMarker).getVisibility() == View.VISIBLE ? " new" : "")
                    .append(((android.widget.ImageView) item.findViewById(R.id.image)).getDrawable() != null ? " shown;" : ";");
        }
        // Only the views the grid has laid out are read; the first wallpaper is the current
        // choice, the third is marked new, and all four have a drawable.
        assertEquals("0 active shown;1 shown;2 new shown;3 shown;", items.toString());

        // The gallery starts the preview for a result and passes the tapped index on as
        // resourceId.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        Intent started = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(WallpaperPreviewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("resourceId", -1));
    }

    @Test
    public void previewPagesShowCopyrightAndTheStateOfEachKindAndSurviveARecreate() {
        ActivityController<WallpaperPreviewActivity> controller = preview(0);
        // One page per kind of state: the current choice shows the active image, an on-disk
        // wallpaper offers Set, one not yet downloaded offers Download, and a paid one offers Buy.
        String[] expected = {"© Evtevio, fox: active", "© Evtevio, owl: Set this wallpaper",
                "© Evtevio, wolf: Download", "© Evtevio, bear: Buy"};
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i], pageState(page(controller.get(), i)));
        }
        // Walking pages 0 to 3 left the pager on page 3, so this checks that the recreated pager
        // keeps that page rather than going back to the intent's page 0.
        controller.recreate();
        ViewPager pager = (ViewPager) controller.get().findViewById(R.id.pager);
        assertEquals(3, pager.getCurrentItem());
        assertEquals("© Evtevio, bear: Buy", pageState(page(controller.get(), 3)));
    }

    @Test
    public void setStoresTheChoiceBroadcastsItAndClosesThePreviewAndTheGallery() {
        Context app = RuntimeEnvironment.getApplication();
        final List<String> received = new ArrayList<String>();
        // Registered before the tap, so the single broadcast sent on Set is caught.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, new IntentFilter("com.evtevio.update.settings"));
        Activity gallery = Robolectric.buildActivity(WallpaperGalleryActivity.class).setup().get();
        GridView grid = (GridView) gallery.findViewById(R.id.grid);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent intent = shadowOf(gallery).getNextStartedActivityForResult().intent;
        // The preview is built from the very intent the gallery started for the owl.
        Activity preview = Robolectric.buildActivity(WallpaperPreviewActivity.class, intent).setup().get();

        // Page 1 is the owl, whose button offers Set; the idle runs what the click posts before
        // the stored choice is read.
        page(preview, 1).findViewById(R.id.actionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("owl", WallpaperResourceResolver.get(app).getCurrentResource());
        assertEquals("[com.evtevio.update.settings]", received.toString());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        assertTrue(preview.isFinishing());
        // Robolectric does not pass the preview's result back by itself, so it is handed to the
        // gallery here; an OK result makes the gallery finish too.
        shadowOf(gallery).receiveResult(intent, Activity.RESULT_OK, null);
        assertTrue(gallery.isFinishing());
        assertTrue(tracked().contains("send {&ea=setup_press, &el=owl}"));
    }

    @Test
    public void menuOpensTheFeedbackAndStorePagesEachPressIsTrackedAndUpCloses() throws Exception {
        WallpaperPreviewActivity preview = preview(0).get();
        preview.findViewById(R.id.menuButton).performClick();
        // The popup is held in a private field and read by reflection, so renaming that field
        // breaks this test.
        java.lang.reflect.Field popupField = WallpaperPreviewActivity.class.getDeclaredField("mPopupMenu");
        popupField.setAccessible(true);
        PopupMenu popup = (PopupMenu) popupField.get(preview);
        assertTrue(!popup.getMenu().findItem(R.id.menu_settings).isVisible());

        // Menu clicks go straight to the activity's handler with the popup's items, without the
        // popup being shown.
        preview.onMenuItemClick(popup.getMenu().findItem(R.id.menu_contact_us));
        Intent feedback = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, feedback.getAction());
        assertEquals(preview.getString(R.string.user_voice_url), feedback.getDataString());
        preview.onMenuItemClick(popup.getMenu().findItem(R.id.menu_rate_us));
        assertEquals("market://details?id=com.evtevio.animals", shadowOf(preview).getNextStartedActivity().getDataString());

        // The exact list relies on the log holding only this test's entries: the selection hit on
        // creation, the activity start, then one hit per press, each labelled with the page's
        // wallpaper.
        assertEquals("[send {&ea=animal_selected, &el=fox}, activityStart " + WallpaperPreviewActivity.class.getName()
                + ", send {&ea=contact_us_pressed, &el=fox}, send {&ea=rate_us_pressed, &el=fox}]", tracked().toString());
        preview.findViewById(R.id.upButton).performClick();
        assertTrue(preview.isFinishing());
    }

    @Test
    public void previewWithoutAWallpaperShowsAnErrorAndCloses() {
        // Without the resourceId extra the preview has no wallpaper to show, so it toasts and
        // finishes during setup.
        Activity preview = Robolectric.buildActivity(WallpaperPreviewActivity.class).setup().get();
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        assertTrue(preview.isFinishing());
    }
}
