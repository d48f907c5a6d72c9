/*
 * Checks the reminder screen and the path from switching a reminder on to the alarm that gets
 * scheduled. The stored default reminder is moved to a start time that has already passed today.
 * The test then loads the list, turns on the row's switch, and waits for both the database state
 * and the started AccountRemindService. It runs that service by hand and reads the alarm it sets
 * from the shadow AlarmManager.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Switch;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.sync.AccountRemindService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RemindTest {

    /** Waits without running the started services, so they can be looked at. */
    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        // It polls at most 250 times with a 20 ms sleep each, about five seconds in all, and idles
        // the main looper each round. It then idles once more even if the condition never held, so
        // a timeout shows up as a failing assertion afterwards.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void reminderListShowsTheDefaultReminderAndItsSwitchStartsTheReminderCheck() throws Exception {
        User user = JZApp.getCurrentUser();
        // the default reminder rings at 08:00; this one is moved to half an hour before now, so its time today has passed
        Remind preset = DBHelper.getInstance(AppHost.app()).getRemindDao().queryForEq("cuserid", user.getUserId()).get(0);
        Calendar start = Calendar.getInstance();
        start.setTime(preset.getStartDate());
        assertEquals(8, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, start.get(Calendar.MINUTE));
        long now = System.currentTimeMillis();
        // The new start is two days and thirty minutes before now. Its time of day is half an hour
        // ago, so today's ring has passed. For example, at 10:00 the reminder rings at 09:30.
        preset.setStartDate(new Date(now - 2 * 86400000L - 30 * 60000L));
        DBHelper.getInstance(AppHost.app()).getRemindDao().update(preset);
        RemindActivity remind = Robolectric.buildActivity(RemindActivity.class).setup().get();
        ListView list = (ListView) remind.findViewById(R.id.remind_list);
        idleUntil(() -> list.getAdapter().getCount() > 0);
        List<Remind> stored = DBHelper.getInstance(AppHost.app()).getRemindDao().queryForEq("cuserid", user.getUserId());
        // The adapter must show one row per reminder stored for this user, and the first row must
        // show the first stored reminder's name.
        assertEquals(stored.size(), list.getAdapter().getCount());
        // A ListView makes no child rows until it is measured and laid out, so the first row can
        // only be read after this.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        View row = list.getChildAt(0);
        assertEquals(stored.get(0).getName(), ((TextView) row.findViewById(R.id.remind_title)).getText().toString());
        Switch sw = (Switch) row.findViewById(R.id.remind_switch);
        assertFalse(sw.isChecked());
        // Earlier started services are cleared so that the next one seen is the one caused by the
        // switch.
        shadowOf(AppHost.app()).clearStartedServices();

        sw.setChecked(true);
        final String id = stored.get(0).getRemindId();
        // Both conditions are awaited: the stored state becomes 1 and a service is started, so
        // neither assertion below depends on which of them finishes first.
        idleUntil(() -> DBHelper.getInstance(AppHost.app()).getRemindDao().queryForId(id).getState() == 1
                && shadowOf(AppHost.app()).peekNextStartedService() != null);
        assertEquals(1, DBHelper.getInstance(AppHost.app()).getRemindDao().queryForId(id).getState());
        Intent started = shadowOf(AppHost.app()).getNextStartedService();
        assertNotNull(started);
        assertEquals(AccountRemindService.class.getName(), started.getComponent().getClassName());
        // the system runs the check: the alarm is set for the reminder's time tomorrow
        Robolectric.buildIntentService(AccountRemindService.class, started).create().handleIntent();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertNotNull(alarm);
        // The expected trigger is now minus 30 minutes plus one day, give or take 1000 ms. In the
        // 10:00 example that is 09:30 tomorrow.
        assertEquals(now - 30 * 60000L + 86400000L, alarm.triggerAtTime, 1000);
    }
}
