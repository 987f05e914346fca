package com.google.billing.util;

import java.util.HashMap;
import java.util.Map;

/*
 * Stand-in for the Google Play in-app billing helper: the purchases owned, by SKU. The stand-in
 * helper always hands out an empty one; there is no store to describe products.
 */
public class Inventory {
    private final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return null;
    }

    /**
     * Test door: only a test's own call puts a purchase here; nothing in the app or the stand-in
     * helper calls it.
     */
    public void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }

    @Override
    public String toString() {
        return "Inventory" + purchaseMap.keySet();
    }
}
