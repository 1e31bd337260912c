/*
 * Callback that receives a BillingResult together with a list of SkuDetails.
 */
package com.android.billingclient.api;

import java.util.List;

public interface Bjq9Y8kmgY1 {
    void oyuyvXAEUEBw7rm(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
