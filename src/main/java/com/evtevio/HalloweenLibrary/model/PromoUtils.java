/*
 * Keeps two persisted lists of item ids, purchased skus and promo-unlocked items, as comma-joined
 * strings in a private preferences file. The constructor loads both lists into memory, and each
 * add or unlock updates a list and writes it back synchronously. hasItem reloads from storage
 * before every check and matches ids case-insensitively against either list.
 */
package com.evtevio.HalloweenLibrary.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evtevio.HalloweenLibrary.core.BaseApplication;
import com.evtevio.HalloweenLibrary.core.HalloweenLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PromoUtils {
    private static final String KEY_PURCHASED_ITEMS = "purchasedItems";
    private static final String KEY_PROMO_ITEMS = "promoItems";

    private ArrayList<String> mPurchasedItems = new ArrayList<>();
    private ArrayList<String> mPromoItems = new ArrayList<>();

    private final SharedPreferences mSharedPreferences;


    /**
     * Returns the single instance held by the application object, which must be a BaseApplication.
     */
    public static PromoUtils get(Context context) {
        return ((BaseApplication) context.getApplicationContext()).getPromoutils();
    }

    public PromoUtils(Context context) {
        mSharedPreferences = context.getSharedPreferences("promo", Context.MODE_PRIVATE);

        load();
    }

    /**
     * Clearing first keeps a reload from duplicating entries already in memory.
     */
    private void load() {
        mPurchasedItems.clear();
        mPromoItems.clear();
        mPurchasedItems.addAll(loadStringList(mSharedPreferences, KEY_PURCHASED_ITEMS));
        mPromoItems.addAll(loadStringList(mSharedPreferences, KEY_PROMO_ITEMS));

        HalloweenLog.d("newui", "load items:");
        for (String item : mPurchasedItems) {
            HalloweenLog.d("newui", "item:" + item);
        }
        for (String item : mPromoItems) {
            HalloweenLog.d("newui", "item:" + item);
        }
    }

    private static ArrayList<String> loadStringList(SharedPreferences sharedPreferences, String key) {
        // A missing key gives an empty list, and an empty stored string also yields no items;
        // "a,b" becomes [a, b].
        String stringValue = sharedPreferences.getString(key, null);
        HalloweenLog.d("dbgwp", "loadStringList ["+key+"]: " + stringValue);
        ArrayList<String> out = new ArrayList<>();
        if (stringValue != null) {
            String[] items = TextUtils.split(stringValue, ",");
            out.addAll(Arrays.asList(items));
        }
        return out;
    }

    private static void saveStringList(SharedPreferences sharedPreferences,  String key, ArrayList<String> stringList) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        String stringValue = TextUtils.join(",", stringList);
        HalloweenLog.d("newui", "saveStringList ["+key+"]: " + stringValue);
        editor.putString(key, stringValue);

        // commit writes synchronously and blocks until stored, so a following load in hasItem sees
        // the change.
        editor.commit();
    }

    public void addPurchasedItems(List<String> skus) {
        // A null list is ignored without writing; duplicates are skipped with an exact,
        // case-sensitive match, unlike the case-insensitive checks in unlock and hasItem.
        if(skus != null) {
            for(String item: skus) {
                if(!mPurchasedItems.contains(item)) {
                mPurchasedItems.add(item);
              }
            }
            saveStringList(mSharedPreferences, KEY_PURCHASED_ITEMS, mPurchasedItems);
        }
    }

    public void addPurchasedItem(String sku) {
        if(!mPurchasedItems.contains(sku)) {
            HalloweenLog.d("newui", "addPurchasedItem: " + sku);
            mPurchasedItems.add(sku);
        }
        // Writes even when the sku was already present.
        saveStringList(mSharedPreferences, KEY_PURCHASED_ITEMS, mPurchasedItems);
    }

    public void unlock(String itemId) {
        boolean found = false;
        // Matching ignores case, so unlocking "Cat" after "cat" adds nothing and skips the write.
        for(String unlocked: mPromoItems) {
            if(unlocked.equalsIgnoreCase(itemId)) {
                found = true;
                break;
            }
        }

        if(!found) {
            mPromoItems.add(itemId);
            saveStringList(mSharedPreferences, KEY_PROMO_ITEMS, mPromoItems);
        }
    }

    public boolean hasItem(String itemId) {
        // Reloading picks up lists saved since construction, for example by another PromoUtils on
        // the same preferences file.
        load(); // reload stored items
        // first check in purchased items
        boolean foundInPurchase = false;
        boolean foundInGift = false;
        for(String item: mPurchasedItems) {
            if(itemId.equalsIgnoreCase(item)) {
                foundInPurchase = true;
            }
        }

        // A purchase counts as owned on its own; the promo list is only searched when no purchase
        // matched.
        if(foundInPurchase) {
            foundInGift = true;
        } else {
            for(String item: mPromoItems) {
                if(itemId.equalsIgnoreCase(item)) {
                    foundInGift = true;
                }
            }
        }

        return foundInGift;
    }
}
