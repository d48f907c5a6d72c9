/*
 * Declares the sync contract for member shares of charges: an Rx read of the rows for a version, a
 * synchronous merge that returns a boolean, and a synchronous per-user delete that lets
 * SQLException reach the caller.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.User;

import java.sql.SQLException;
import java.util.List;

import rx.Observable;

/**
 * Member shares of charges. Implemented by sync2/MemberChargeSyncImpl.
 */
public interface MemberChargeSync {

    Observable<List<MemberCharge>> getMemberChargesSince(Context context, User user, long version);

    boolean mergeMemberCharges(Context context, List<MemberCharge> charges, long lastVersion, long newVersion);

    int deleteMemberCharges(Context context, User user) throws SQLException;
}
