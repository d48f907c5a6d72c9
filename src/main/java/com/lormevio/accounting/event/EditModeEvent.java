package com.lormevio.accounting.event;

/**
 * 进入编辑模式
 */
public class EditModeEvent {
}
