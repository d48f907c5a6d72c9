package com.lormevio.accounting.service;

import android.content.Context;

import rx.Observable;

import com.lormevio.accounting.data.SignResultObject;
import com.lormevio.accounting.db.UserExtra;

/**
 * Two save paths: one for the db UserExtra and one that updates it from the sign-in info.
 */
public interface UserExtraService {
    Observable<Integer> saveExtra(Context c, UserExtra extra);
    Observable<Integer> saveSignInfo(Context c, SignResultObject.SignUserInfo signInfo);
}
