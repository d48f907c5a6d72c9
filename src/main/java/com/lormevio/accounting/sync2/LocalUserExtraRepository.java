package com.lormevio.accounting.sync2;

import android.content.Context;

import c.g_2;
import c.n;

import com.a.a.b.g;
import com.lormevio.accounting.service.UserExtraService;
import com.lormevio.accounting.data.SignResultObject;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserExtra;

import java.sql.SQLException;

/**
 * Local store for the per-user extra record.
 */
public class LocalUserExtraRepository implements UserExtraService {
    @Override
    public g_2<Integer> saveExtra(final Context context, final UserExtra userExtra) {
        final Context appContext = context.getApplicationContext();
        return g_2.a(new g_2.a_2<Integer>() {
            @Override
            public void call(n<? super Integer> subscriber) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    subscriber.onNext(dbHelper.getUserExtraDao().g(userExtra).c());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Loads the user's stored extra by cuserid and updates it from the sign-in info.
     */
    @Override
    public g_2<Integer> saveExtraByType(final Context context, final SignResultObject.SignUserInfo signUserInfo) {
        final Context appContext = context.getApplicationContext();
        return g_2.a(new g_2.a_2<Integer>() {
            @Override
            public void call(n<? super Integer> subscriber) {
                try {
                    String cuserid = signUserInfo.getCuserid();
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    g<UserExtra, String> userExtraDao = dbHelper.getUserExtraDao();
                    UserExtra userExtra = userExtraDao.a(cuserid);
                    // Only the four tree fields are replaced. The rest of the loaded record is
                    // written back as read.
                    userExtra.setTreeDays(signUserInfo.getIsignin());
                    userExtra.setTreeTime(signUserInfo.getIsignindate());
                    userExtra.setTreeUrl(signUserInfo.getUserTreeImg());
                    userExtra.setTreeGifUrl(signUserInfo.getWateringImg());
                    subscriber.onNext(userExtraDao.h(userExtra));
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

}
