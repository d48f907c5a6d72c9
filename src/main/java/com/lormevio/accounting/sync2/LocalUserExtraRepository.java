/*
 * Saves a user's extra profile data through ORMLite, each call wrapped in an Observable that
 * writes only when subscribed, emits a row count and sends SQLException to onError.
 */
package com.lormevio.accounting.sync2;

import android.content.Context;

import rx.Observable;
import rx.Subscriber;

import com.j256.ormlite.dao.Dao;
import com.lormevio.accounting.service.UserExtraService;
import com.lormevio.accounting.data.SignResultObject;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserExtra;

import java.sql.SQLException;

public class LocalUserExtraRepository implements UserExtraService {
    @Override
    public Observable<Integer> saveExtra(final Context context, final UserExtra userExtra) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    // createOrUpdate inserts the row or overwrites the one with the same id, and
                    // emits the number of rows changed.
                    subscriber.onNext(dbHelper.getUserExtraDao().createOrUpdate(userExtra).getNumLinesChanged());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<Integer> saveSignInfo(final Context context, final SignResultObject.SignUserInfo signUserInfo) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                try {
                    String cuserid = signUserInfo.getCuserid();
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Dao<UserExtra, String> userExtraDao = dbHelper.getUserExtraDao();
                    // The stored row is looked up by the signed-in user's id, and only the four
                    // tree fields from the sign-in result are copied onto it; its other columns
                    // keep their stored values.
                    UserExtra userExtra = userExtraDao.queryForId(cuserid);
                    userExtra.setTreeDays(signUserInfo.getIsignin());
                    userExtra.setTreeTime(signUserInfo.getIsignindate());
                    userExtra.setTreeUrl(signUserInfo.getUserTreeImg());
                    userExtra.setTreeGifUrl(signUserInfo.getWateringImg());
                    // Emits the count returned by update, which is the number of rows written.
                    subscriber.onNext(userExtraDao.update(userExtra));
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

}
