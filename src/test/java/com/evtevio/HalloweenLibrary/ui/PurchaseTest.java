package com.evtevio.HalloweenLibrary.ui;

import static com.evtevio.HalloweenLibrary.ui.ScreensTest.page;
import static com.evtevio.HalloweenLibrary.ui.ScreensTest.pageState;
import static com.evtevio.HalloweenLibrary.ui.ScreensTest.preview;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;

import android.content.Context;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.evtevio.HalloweenLibrary.model.PromoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private final Context mApp = RuntimeEnvironment.getApplication();

    @Test
    public void buyAsksTheBillingProcessorWhichAnswersUnpaidSoTheButtonStaysBuy() throws Exception {
        WallpaperPreviewActivity preview = preview(3).get();
        // Reflection swaps the activity's processor for a Mockito spy. The purchase call can then
        // be verified while the real processor still handles it.
        Field field = WallpaperPreviewActivity.class.getDeclaredField("mBillingProcessor");
        field.setAccessible(true);
        BillingProcessor billing = spy((BillingProcessor) field.get(preview));
        field.set(preview, billing);

        page(preview, 3).findViewById(com.evtevio.HalloweenLibrary.R.id.actionButton).performClick();
        verify(billing).purchase(preview, "bear");
        assertEquals("© Evtevio, bear: Buy", pageState(page(preview, 3)));
        assertFalse(PromoUtils.get(mApp).hasItem("bear"));
    }

    @Test
    public void aPromoUnlockedWallpaperShowsDownload() {
        PromoUtils.get(mApp).unlock("BEAR");
        assertEquals("© Evtevio, bear: Download", pageState(page(preview(3).get(), 3)));
    }

    @Test
    public void alreadyOwnedErrorAndAPurchaseRecordTheProductAndTurnThePageToDownload() {
        WallpaperPreviewActivity preview = preview(3).get();
        // Code 6 leaves the page at Buy, while code 7 records bear as owned and switches the page
        // to Download.
        preview.onBillingError(6, null);
        assertEquals("© Evtevio, bear: Buy", pageState(page(preview, 3)));
        preview.onBillingError(7, null);
        assertTrue(PromoUtils.get(mApp).hasItem("bear"));
        assertEquals("© Evtevio, bear: Download", pageState(page(preview, 3)));

        preview.onProductPurchased("wolf", null);
        // A new PromoUtils finds "Wolf", so purchases persist and match ignoring case.
        assertTrue(new PromoUtils(mApp).hasItem("Wolf"));
    }

    @Test
    public void promoItemsSurviveANewInstanceMatchIgnoringCaseAndAreNotAddedTwice() {
        PromoUtils promo = new PromoUtils(mApp);
        promo.addPurchasedItems(Arrays.asList("wolf", "owl"));
        promo.unlock("bear");
        // An unlock that differs only in case is not stored twice, and promoItems stays "bear".
        promo.unlock("Bear");

        PromoUtils again = new PromoUtils(mApp);
        assertTrue(again.hasItem("WOLF"));
        assertTrue(again.hasItem("bEAR"));
        assertFalse(again.hasItem("fox"));
        assertEquals("bear", mApp.getSharedPreferences("promo", Context.MODE_PRIVATE).getString("promoItems", null));
        // Purchased ids are stored comma-joined in insertion order, under a key separate from
        // promo unlocks.
        assertEquals("wolf,owl", mApp.getSharedPreferences("promo", Context.MODE_PRIVATE).getString("purchasedItems", null));
    }
}
