package com.lormevio.accounting.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Extra entries put into the skin manager's skin map at start (JZApp.initSkin). The app ships no
 * extra entries, so the map is empty.
 */
public final class SkinConfig {

    private SkinConfig() {
    }

    public static Map<String, String> getSkinMap() {
        return new HashMap<>();
    }
}
