/*
 * Checks the wallpaper catalogue the resolver builds for this app and how its current choice is
 * read back, including the fallback to the first wallpaper.
 */
package com.evtevio.animals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evtevio.HalloweenLibrary.model.WallpaperResource;
import com.evtevio.HalloweenLibrary.model.WallpaperResourceResolver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    @Test
    public void resolverListsInternalThenExternalWallpapersWithTheirFlags() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AnimalsApplication);

        List<WallpaperResource> resources = WallpaperResourceResolver.get(app).asArray();
        StringBuilder listed = new StringBuilder();
        for (WallpaperResource r : resources) {
            listed.append(r.getId()).append(r.isPaid() ? ":paid" : "").append(r.isNew() ? ":new" : "")
                    .append(r.isOnDisk() ? ":disk" : "").append(' ');
        }
        // Internal wallpapers come first and are on disk; external ones are not until downloaded,
        // with wolf flagged new and bear paid, and bear is also the promo.
        assertEquals("fox:disk owl:disk wolf:new bear:paid ", listed.toString());
        assertEquals("© Evtevio, wolf", resources.get(2).getCopyright());
        assertEquals("bear", WallpaperResourceResolver.get(app).getPromoId());
    }

    @Test
    public void unknownOrMissingChoiceFallsBackToTheFirstInternalWallpaper() {
        Context app = RuntimeEnvironment.getApplication();
        WallpaperResourceResolver resolver = WallpaperResourceResolver.get(app);
        assertEquals("fox", resolver.getCurrentResource());

        resolver.select(resolver.findResourceById("owl"));
        assertEquals("owl", resolver.getCurrentResource());

        // Writes an unknown id straight into the stored preferences; the next read falls back to
        // fox, so the choice is reread on each call.
        app.getSharedPreferences("halloween", Context.MODE_PRIVATE).edit().putString("currentAnimal", "unicorn").commit();
        assertEquals("fox", resolver.getCurrentResource());

        WallpaperResource wolf = resolver.findResourceById("wolf");
        resolver.select(wolf);
        assertFalse(wolf.isOnDisk());
        // The wolf is not on disk, so the choice stays fox.
        assertEquals("fox", resolver.getCurrentResource());

        // Creating the wolf folder under the external files directory puts it on disk, yet the
        // choice stays fox, which shows the earlier select stored nothing; only selecting again
        // makes it wolf.
        assertTrue(new File(app.getExternalFilesDir(null), "wolf_content/wolf").mkdirs());
        assertEquals("fox", resolver.getCurrentResource());
        resolver.select(wolf);
        assertEquals("wolf", resolver.getCurrentResource());
    }
}
