package com.android.billingclient.api;

import java.util.List;

public interface Bjq9Y8kmgY1 {
    /**
     * Delivers the result together with the SKU details list in one call.
     */
    void oyuyvXAEUEBw7rm(jDlV1baOM1L2ev9xwFk billingResult, List<na0XduEsKQf9L3H1V89i9T> skuDetailsList);
}
