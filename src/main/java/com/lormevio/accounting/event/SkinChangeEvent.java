package com.lormevio.accounting.event;

import com.lormevio.accounting.data.SkinDetailData;

import java.util.List;

/**
 * 皮肤列表的变化
 */
public class SkinChangeEvent {
    public final List<SkinDetailData> skins;

    public SkinChangeEvent(List<SkinDetailData> skins) {
        this.skins = skins;
    }
}
