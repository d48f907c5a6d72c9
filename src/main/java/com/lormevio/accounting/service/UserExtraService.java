package com.lormevio.accounting.service;

import android.content.Context;

import c.g_2;

import com.lormevio.accounting.data.SignUserInfo;
import com.lormevio.accounting.db.UserExtra;

/**
 * Two save paths: one for the db UserExtra and one for the nested SignUserInfo.UserExtra, which
 * shares its simple name.
 */
public interface UserExtraService {
    g_2<Integer> saveExtra(Context c, UserExtra extra);
    g_2<Integer> saveExtraByType(Context c, SignUserInfo.UserExtra extra);
}
