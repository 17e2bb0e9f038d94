/*
 * Shows a swipeable set of wallpaper previews, starting at the position passed in the launching
 * intent, and connects each page to in-app billing. The current resource and its fragment are kept
 * in step with the selected page. Billing callbacks record purchases through PromoUtils and tell
 * the current fragment to leave its buy state. onCreate must build the adapter before calling
 * updateResourceAndFragment, since that reads fragments from it. Saved state holds only the
 * current resource id, which overrides the intent position when the activity is recreated.
 */
package com.evtevio.HalloweenLibrary.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.evtevio.HalloweenLibrary.R;
import com.evtevio.HalloweenLibrary.core.BaseApplication;
import com.evtevio.HalloweenLibrary.core.HalloweenLog;
import com.evtevio.HalloweenLibrary.core.Utils;
import com.evtevio.HalloweenLibrary.model.PromoUtils;
import com.evtevio.HalloweenLibrary.model.WallpaperResource;
import com.evtevio.HalloweenLibrary.model.WallpaperResourceResolver;
import com.evtevio.HalloweenLibrary.network.WallpaperTracker;

import java.util.List;

public class WallpaperPreviewActivity extends ActionBarActivity implements
        BillingProcessor.IBillingHandler, ViewPager.OnPageChangeListener,
        PopupMenu.OnMenuItemClickListener {
    private static final String RESOURCE_ID = "RESOURCE_ID";
    /**
     * Error code that onBillingError handles by marking the current page's resource as purchased.
     */
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    /**
     * Resource of the selected page. It is replaced on every page change and used as the id for
     * tracking and for matching purchases.
     */
    private WallpaperResource mWallpaperResource;
    private BillingProcessor mBillingProcessor;
    private WallpaperPageAdapter mPagerAdapter;
    /**
     * Fragment of the selected page, fetched from the adapter. Billing callbacks update only this
     * fragment; other pages check PromoUtils themselves when their views are created.
     */
    private WallpaperPreviewFragment mPreviewFragment;
    private PopupMenu mPopupMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wallpaper_preview);
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();

        // Without a "resourceId" extra, the activity shows a toast and finishes without creating
        // the adapter or the billing processor, which is why onDestroy and onActivityResult
        // null-check it.
        if (getIntent() != null && getIntent().hasExtra("resourceId")) {
            int resourcePosition = getIntent().getIntExtra("resourceId", 0);
            mWallpaperResource = WallpaperResourceResolver.get(this)
                    .getResourceByNumber(resourcePosition);
            // On recreation the saved id takes precedence over the intent. For example, if the
            // activity was launched at position 2 and then swiped to 5 and rotated, the pager
            // reopens at 5, because the position is looked up from the saved id.
            if (savedInstanceState != null) {
                HalloweenLog.d("newui", "load: " + savedInstanceState.getString(RESOURCE_ID));
                String savedResourceId = savedInstanceState.getString(RESOURCE_ID);
                mWallpaperResource = WallpaperResourceResolver.get(this)
                        .findResourceById(savedResourceId);
                resourcePosition = WallpaperResourceResolver.get(this).getNumberById(savedResourceId);
            }

            ViewPager pager = (ViewPager)findViewById(R.id.pager);

            mPagerAdapter = new WallpaperPageAdapter(this, getSupportFragmentManager());
            pager.setAdapter(mPagerAdapter);
            // The current item is set before this activity becomes the page listener, so the
            // initial selection is not reported through onPageSelected. The explicit
            // updateResourceAndFragment call below handles it instead.
            pager.setCurrentItem(resourcePosition);
            pager.setOnPageChangeListener(this);

            updateResourceAndFragment(resourcePosition);

            HalloweenLog.d("newui", "WallpaperPreviewActivity.onCreate: new BillingProcessor");
            mBillingProcessor = new BillingProcessor(this, ((BaseApplication)getApplicationContext())
                    .getLicenceKey(), this);
            // The owned list is read in onBillingInitialized and onPurchaseHistoryRestored and
            // merged into PromoUtils by update.
            mBillingProcessor.loadOwnedPurchasesFromGoogle();

            WallpaperTracker.trackEvent(this, "wallpaper_action",
                    "animal_selected", mWallpaperResource.getId());

            initMenu(R.id.menuButton);
        } else {
            Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        HalloweenLog.d("newui", "save: " + mWallpaperResource.getId());
        // Only the id is stored; onCreate derives both the resource and the pager position from
        // it.
        outState.putString(RESOURCE_ID, mWallpaperResource.getId());
    }

    /**
     * Builds the popup from the same menu resource as the options menu, anchored to the given
     * view, with clicks handled in onMenuItemClick.
     */
    private void initMenu(int anchorButton) {
        View actionButton = findViewById(anchorButton);

        mPopupMenu = new PopupMenu(this, actionButton);
        MenuInflater menuInflater = mPopupMenu.getMenuInflater();
        Menu menu = mPopupMenu.getMenu();
        menuInflater.inflate(R.menu.menu_wallpaper_preview, menu);
        mPopupMenu.setOnMenuItemClickListener(this);
    }

    @Override
    public void onDestroy() {
        if (mBillingProcessor != null) {
            mBillingProcessor.release();
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        WallpaperTracker.trackActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        WallpaperTracker.trackActivityStop(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_wallpaper_preview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is consumed with no action; ids that match nothing fall through to the
        // superclass.
        boolean processed = true;
        int itemId = item.getItemId();
        if (itemId == R.id.menu_settings) {
            // settings item is ignored
        } else if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.menu_contact_us) {
            Utils.startUserVoice(this);
            WallpaperTracker.trackEvent(this, "wallpaper_action",
                    "contact_us_pressed", mWallpaperResource.getId());
        } else if (itemId == R.id.menu_rate_us) {
            Utils.openGooglePlay(this);
            WallpaperTracker.trackEvent(this, "wallpaper_action",
                    "rate_us_pressed", mWallpaperResource.getId());
        } else {
            processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        boolean processed = true;
        int itemId = menuItem.getItemId();
        if (itemId == R.id.menu_settings) {
            // settings item is ignored
        } else if (itemId == R.id.menu_contact_us) {
            Utils.startUserVoice(this);
            WallpaperTracker.trackEvent(this, "wallpaper_action",
                    "contact_us_pressed", mWallpaperResource.getId());
        } else if (itemId == R.id.menu_rate_us) {
            Utils.openGooglePlay(this);
            WallpaperTracker.trackEvent(this, "wallpaper_action",
                    "rate_us_pressed", mWallpaperResource.getId());
        } else {
            processed = false;
        }
        return processed;
    }

    /**
     * The popup exists only after onCreate has run initMenu.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.upButton) {
            finish();
        } else if (view.getId() == R.id.menuButton) {
            mPopupMenu.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing gets the first chance at each result. The superclass sees only results billing
        // did not handle, or all results when billing was never created.
        if (mBillingProcessor == null ||
                !mBillingProcessor.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails transactionDetails) {
        HalloweenLog.d("newui", "WallpaperPreviewActivity.onProductPurchased");
        // Every purchased id is recorded, but only a match with the current page's resource
        // updates the visible fragment.
        PromoUtils.get(this).addPurchasedItem(productId);

        if (productId.equals(mWallpaperResource.getId())) {
            updateFragment(true);
        }

        WallpaperTracker.trackEvent(this, "wallpaper_action", "product_purchased",
                productId);
    }

    @Override
    public void onPurchaseHistoryRestored() {
        HalloweenLog.d("newui", "WallpaperPreviewActivity.onPurchaseHistoryRestored");
        List<String> purchasedItems = mBillingProcessor.listOwnedProducts();
        update(purchasedItems);
    }

    @Override
    public void onBillingError(int errorCode, Throwable throwable) {
        // An already-owned error is applied to the current page's resource, not to an id taken
        // from the error.
        if (errorCode == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
            // already owned: treat as purchased
            PromoUtils.get(this).addPurchasedItem(mWallpaperResource.getId());
            updateFragment(true);
        }
    }

    @Override
    public void onBillingInitialized() {
        HalloweenLog.d("newui", "WallpaperPreviewActivity.onBillingInitialized");
        List<String> purchasedItems = mBillingProcessor.listOwnedProducts();
        update(purchasedItems);
    }

    /**
     * Merges owned product ids into PromoUtils, skipping a null list. The current fragment is then
     * unlocked if its resource is recorded as owned, including from earlier sessions.
     */
    private void update(List<String> purchasedItems) {
        PromoUtils promoUtils = PromoUtils.get(this);

        if (purchasedItems != null) {
            promoUtils.addPurchasedItems(purchasedItems);
        }

        if (promoUtils.hasItem(mWallpaperResource.getId())) {
            updateFragment(true);
        }
    }

    private void updateFragment(boolean purchased) {
        if (mPreviewFragment != null) {
            mPreviewFragment.purchased(purchased);
        }
    }

    /**
     * The outcome is handled by onProductPurchased or onBillingError.
     */
    public void buy(WallpaperResource wallpaperResource) {
        mBillingProcessor.purchase(this, wallpaperResource.getId());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        updateResourceAndFragment(position);
    }

    /**
     * getFragment creates and caches a new fragment if the adapter dropped this position.
     */
    private void updateResourceAndFragment(int position) {
        mWallpaperResource = WallpaperResourceResolver.get(this).getResourceByNumber(position);

        mPreviewFragment = mPagerAdapter.getFragment(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
