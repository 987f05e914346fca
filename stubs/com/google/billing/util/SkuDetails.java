package com.google.billing.util;

/*
 * Stand-in for the Google Play in-app billing helper: a product's store listing, a type only (there
 * is no store here to describe products).
 */
public class SkuDetails {
}
