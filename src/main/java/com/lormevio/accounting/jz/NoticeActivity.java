/*
 * Uses MessageListActivity's loading and list unchanged, only setting the title to 公告 after the
 * parent's setup.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;

/**
 * 公告列表，与消息列表相同的加载方式（ANNOUNCEMENT_URL 分页，断网时读缓存）
 */
public class NoticeActivity extends MessageListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("公告");
    }
}
