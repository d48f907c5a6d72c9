/*
 * Immutable event for a change to the skin list; the only constructor carries one removed skin and
 * always leaves skins null.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.data.SkinDetailData;

import java.util.List;

/**
 * 皮肤列表的变化：skin是被删除的皮肤；skins是新的完整列表，只删除一个皮肤时为null
 */
public class SkinChangeEvent {
    public final SkinDetailData skin;
    public final List<SkinDetailData> skins;

    public SkinChangeEvent(SkinDetailData skin) {
        this.skin = skin;
        this.skins = null;
    }
}
