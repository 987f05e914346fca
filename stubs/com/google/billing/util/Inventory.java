package com.google.billing.util;

/*
 * Stand-in for the Google Play in-app billing helper: the purchases owned. There is no store here,
 * so the inventory owns nothing and describes no product.
 */
public class Inventory {

    /**
     * Always null here; the real helper's Inventory returns the purchase it holds for the SKU.
     */
    public Purchase getPurchase(String sku) {
        return null;
    }

    public SkuDetails getSkuDetails(String sku) {
        return null;
    }

    @Override
    public String toString() {
        return "Inventory[]";
    }
}
