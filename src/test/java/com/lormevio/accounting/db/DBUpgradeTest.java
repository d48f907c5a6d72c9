package com.lormevio.accounting.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

/** DBHelper.onUpgrade: the steps of an older database, and a database whose upgrade fails twice. */
@RunWith(RobolectricTestRunner.class)
public class DBUpgradeTest {

    @Test
    public void olderDatabaseIsUpgradedAndOneThatFailsTwiceIsRebuilt() throws Exception {
        Context context = AppHost.app();
        String userId = JZApp.getCurrentUser().getUserId();
        AppHost.settle(0);

        // a version-12 database: the fund accounts have no colour columns yet, and 支付宝 is still under parent 7
        DBHelper.getInstance(context).getFundAccountDao().create(GenerateDefaultUserData.generateFundAccountMoney(userId + "-99",
                JZApp.getCurrentUser(), "7", "支付宝", "#2793cb", "ft_zhifubao", new Date(), 1, "", 9, 1));
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
        db.execSQL("alter table bk_fund_info drop column cstartcolor");
        db.execSQL("alter table bk_fund_info drop column cendcolor");
        db.setVersion(12);
        List<FundAccount> accounts = reopen(context).getFundAccountDao().queryBuilder().where()
                .eq("cuserid", userId).and().isNotNull("cparent").query();
        assertTrue(accounts.size() > 0);
        for (FundAccount account : accounts) {
            assertNotNull(account.getStartColor());
        }
        assertNotNull(DBHelper.getInstance(context).getFundAccountDao().queryForId("13"));
        assertEquals("13", DBHelper.getInstance(context).getFundAccountDao().queryForId(userId + "-99").getParent().getFundId());

        // the same steps on a database that already has them fail: the first time the app stops, the second rebuilds
        DBHelper.getInstance(context).getWritableDatabase().setVersion(12);
        DBHelper helper = reopen(context);
        try {
            helper.getWritableDatabase();
            fail("the first failed upgrade stops the app");
        } catch (RuntimeException expected) {
            assertEquals("1", AppUtils.getPreference(context, "DB_UPGRADE_FAILED"));
        }
        // that first time nothing is lost, and a copy is kept
        File file = context.getDatabasePath("jz.db");
        assertTrue(new File(file.getParentFile(), "bak.db").exists());
        SQLiteDatabase kept = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(12, kept.getVersion());
        assertEquals(1, DatabaseUtils.queryNumEntries(kept, "bk_user"));
        kept.close();
        assertEquals(13, helper.getWritableDatabase().getVersion());
        assertEquals("0", AppUtils.getPreference(context, "DB_UPGRADE_FAILED"));
        assertEquals(0, helper.getUserDao().countOf());
        assertTrue(helper.getBillTypeDao().countOf() > 0);
    }

    /** Closes the database and gives the next caller a new helper, as a restart of the app would. */
    private static DBHelper reopen(Context context) throws Exception {
        DBHelper.getInstance(context).close();
        Field helper = DBHelper.class.getDeclaredField("mHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        return DBHelper.getInstance(context);
    }
}
