/*
 * Robolectric tests that run the animals live wallpaper through GlStandIn on a 1080x1920 surface.
 * Each test is skipped when the GL natives can't load. Otherwise setUp builds the service and
 * starts the wallpaper. Frames are advanced through mGl, and per-layer tile counts are read back
 * as strings. Anything that touches the wallpaper or GL objects directly is wrapped in mGl.run.
 * The tests check tile loading across frames, reloading after a new choice is broadcast, row
 * placement in BigTexture, offset handling in preview, and the bat's flight path.
 */
package com.evtevio.HalloweenLibrary.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.evtevio.HalloweenLibrary.graphics.BatAnimation;
import com.evtevio.HalloweenLibrary.graphics.BigTexture;
import com.evtevio.HalloweenLibrary.model.WallpaperResourceResolver;
import com.evtevio.animals.AnimalsWallpaperService;
import com.evtevio.animals.GlStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    private AnimalsWallpaperService mService;
    private GlStandIn mGl;
    private HalloweenWallpaperApplication mWallpaper;

    @Before
    public void setUp() throws Exception {
        // A failed assumption marks the test as skipped rather than failed, and tearDown still
        // runs afterwards.
        assumeTrue("libGDX 0.9.9 ships no natives for this machine (" + System.getProperty("os.arch") + ")",
                GlStandIn.nativesLoad());
        // Mounted external storage lets getExternalFilesDir return a directory, which the
        // downloaded-content test writes into.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mService = Robolectric.buildService(AnimalsWallpaperService.class).create().get();
        mGl = new GlStandIn(mService, 1080, 1920);
        mWallpaper = mGl.startWallpaper(mService, 0f);
    }

    @After
    public void tearDown() {
        // mGl is still null when setUp stopped at the assumption.
        if (mGl != null) mGl.shutdown();
    }

    private void frames(int count) throws Exception {
        mGl.frames(mWallpaper, count);
    }

    private void choose(String id) {
        WallpaperResourceResolver resolver = WallpaperResourceResolver.get(mService);
        resolver.select(resolver.findResourceById(id));
        // Sends the settings-update broadcast after changing the selection. Idling the main looper
        // delivers it before the next frames are drawn.
        LocalBroadcastManager.getInstance(mService).sendBroadcast(new Intent("com.evtevio.update.settings"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void framesLoadAndDrawTheDefaultsTilesFromAssetsAndNothingWhileHidden() throws Exception {
        frames(1);
        // After one frame, each layer has 6 tiles loaded and 1 drawn. After five more frames, the
        // background has 25 tiles and the foreground 21. Together that is 25 + 21 = 46, matching
        // the upload count, so no tile is uploaded twice.
        assertEquals("[NORMAL/xxhdpi/img_fox_bg/img_fox_bg loaded 6 drawn 1,"
                + " NORMAL/xxhdpi/img_fox_fg/img_fox_fg loaded 6 drawn 1]", mGl.layers(mWallpaper).toString());
        frames(5);
        assertEquals("[NORMAL/xxhdpi/img_fox_bg/img_fox_bg loaded 25 drawn 25,"
                + " NORMAL/xxhdpi/img_fox_fg/img_fox_fg loaded 21 drawn 21]", mGl.layers(mWallpaper).toString());
        assertEquals(46, mGl.uploads);

        // Pauses on the GL side; the two frames after the pause must add no draw calls.
        mGl.run(() -> {
            mWallpaper.pause();
            return null;
        });
        int drawCalls = mGl.drawCalls;
        frames(2);
        assertEquals(drawCalls, mGl.drawCalls);
    }

    @Test
    public void newChoiceIsReloadedAndADownloadedOneIsDrawnFromExternalFiles() throws Exception {
        frames(1);
        choose("owl");
        frames(6);
        assertEquals("[NORMAL/xxhdpi/img_owl_bg/img_owl_bg loaded 25 drawn 25,"
                + " NORMAL/xxhdpi/img_owl_fg/img_owl_fg loaded 21 drawn 21]", mGl.layers(mWallpaper).toString());

        File content = new File(mService.getExternalFilesDir(null), "wolf_content");
        // Unpacks the stub archive into <externalFiles>/wolf_content, the same place a finished
        // download leaves its files.
        ZipFile zip = new ZipFile(new File("stubs/content/animals/NORMAL/xxhdpi/wolf.zip"));
        for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
            if (!entry.isDirectory()) {
                FileUtils.copyInputStreamToFile(zip.getInputStream(entry), new File(content, entry.getName()));
            }
        }
        zip.close();
        choose("wolf");
        frames(6);
        // These layer names have no NORMAL/xxhdpi/ asset prefix, which shows the tiles came from
        // the external files rather than from assets.
        assertEquals("[img_wolf_bg loaded 25 drawn 25, img_wolf_fg loaded 21 drawn 21]", mGl.layers(mWallpaper).toString());
    }

    @Test
    public void aBaseYMovesEveryTileRowByItOnce() throws Exception {
        final TreeSet<Integer> rows = new TreeSet<Integer>();
        final List<Integer> shifted = new ArrayList<Integer>();
        mGl.run(() -> {
            // Overrides only the texture draw so each call records its y, truncated to an int,
            // without rendering anything.
            SpriteBatch batch = new SpriteBatch() {
                @Override
                public void draw(Texture texture, float x, float y, float width, float height) {
                    rows.add((int) y);
                }
            };
            BigTexture texture = new BigTexture(Gdx.files.internal(""), "NORMAL/xxhdpi/img_fox_bg/img_fox_bg", "fox", 5, BigTexture.JPEG, true);
            texture.prepare(1080, 1920);
            // Six draws at base y 0 gather every row's y into the sorted set. Adding 10 to each
            // gives the rows expected from one draw at base y 10.
            for (int i = 0; i < 6; i++) texture.draw(batch, 0, 0, 0, 0);
            for (int y : rows) shifted.add(y + 10);
            rows.clear();
            texture.draw(batch, 0, 10, 0, 0);
            return null;
        });
        // Five distinct rows are expected. A draw that skipped a row, or added the base more than
        // once, would not equal the shifted list.
        assertEquals(5, shifted.size());
        assertEquals(shifted, new ArrayList<Integer>(rows));
    }

    @Test
    public void previewPinsTheOffsetAtTheCentre() throws Exception {
        mGl.run(() -> {
            // Outside preview, the first argument becomes mOffset.
            mWallpaper.offsetChange(0.75f, 0f, 0.25f, 0f, 0, 0);
            return null;
        });
        assertEquals(0.75f, (Float) GlStandIn.field(mWallpaper, "mOffset"), 0f);
        mGl.run(() -> {
            mWallpaper.previewStateChange(true);
            mWallpaper.offsetChange(0.25f, 0f, 0.25f, 0f, 0, 0);
            return null;
        });
        // In preview state the same call leaves mOffset pinned at 0.5 instead of 0.25.
        assertEquals(0.5f, (Float) GlStandIn.field(mWallpaper, "mOffset"), 0f);
    }

    @Test
    public void batFliesFromTheBottomCentreToTheTopAndHidesWhenItsTimeRunsOut() throws Exception {
        final List<String> drawn = new ArrayList<String>();
        mGl.run(() -> {
            SpriteBatch batch = new SpriteBatch() {
                @Override
                public void draw(TextureRegion region, float x, float y) {
                    drawn.add(region.getRegionWidth() + "x" + region.getRegionHeight() + " at " + (int) x + "," + (int) y);
                }
            };
            // Seeded with 7 so the test can repeat the same first nextInt(200) when it builds the
            // expected target x.
            BatAnimation bat = new BatAnimation(new Random(7), new Texture(new Pixmap(20, 120, Pixmap.Format.RGBA8888)));
            bat.initMovement(200, 400, 1f);
            // Each draw advances by 0.25 s, so with a 1 s flight the fourth draw reaches the top
            // and the fifth draws nothing.
            mGl.deltaTime = 0.25f;
            for (int i = 0; i < 5; i++) bat.draw(batch);
            return null;
        });
        int targetX = new Random(7).nextInt(200);
        // The start x is the centre of the 200-wide area minus half of the 10-pixel frame: 100 - 5
        // = 95.
        int startX = 100 - 5;
        List<String> expected = new ArrayList<String>();
        for (int i = 1; i <= 4; i++) {
            // Step i interpolates linearly and truncates x. For example, a targetX of 135 gives 95
            // + 40 * 1 / 4 = 105 at step 1, with y = 100.
            expected.add("10x10 at " + (startX + (int) ((targetX - startX) * i / 4f)) + "," + 100 * i);
        }
        assertEquals(expected, drawn);
    }
}
