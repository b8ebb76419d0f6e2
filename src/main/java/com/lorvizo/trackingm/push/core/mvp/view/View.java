package com.lorvizo.trackingm.push.core.mvp.view;

/**
 * Base contract for every push screen: it only receives errors.
 */
public interface View {
    void showError(String error);
}
