package com.meiqia.core.callback;

/**
 * STAND-IN for the Meiqia customer-service chat SDK's init callback (not served by any registry).
 */
public interface OnInitCallback {
    void onSuccess(String clientId);

    void onFailure(int code, String message);
}
