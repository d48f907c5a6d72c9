/*
 * Handles the reminder alarm broadcast by taking the reminder id from the data URI's fragment and
 * passing it to AccountRemindService.startShowRemind. A missing or empty id is only logged, and
 * the call still goes ahead with it, possibly as null. Broadcasts with other actions are ignored.
 */
package com.lormevio.accounting.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.ServerConfig;

public class RemindAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ServerConfig.REMIND_ALARM_ACTION.equals(intent.getAction())) {
            Uri data = intent.getData();
            String remindId = data == null ? null : data.getFragment();

            Logger logger = new Logger("RemindAlarmReceiver");
            if(TextUtils.isEmpty(remindId)){
                logger.error("receive remind null remind id");
            }else{
                logger.info("receive remind id->" + remindId);
            }

            AccountRemindService.startShowRemind(context, remindId);
        }
    }
}
