/*
 * Declares the contract for transfer cycles and the paired out and in charges of a transfer. Cycle
 * and charge edits return Observables. getSyncTransferCycles, mergeTransferCycle and
 * deleteUserTransferCycles form the sync set, and the last two return directly.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;

import java.util.List;

import rx.Observable;

/**
 * Transfers and transfer cycles. Implemented by sync2/TransferRepositoryImpl.
 */
public interface TransferRepository {

    Observable<Integer> addTransferCycle(Context context, TransferCycle transferCycle);

    Observable<Integer> updateTransferCycle(Context context, TransferCycle transferCycle, boolean isTemporary);

    Observable<Integer> deleteTransferCycle(Context context, TransferCycle transferCycle);

    Observable<TransferCycle> getTransferCycleById(Context context, String cycleId);

    Observable<List<UserCharge>> getUserTransferCharges(Context context, User user);

    Observable<List<UserCharge>> getTransferChargesByCycleId(Context context, String cycleId);

    Observable<List<TransferCycle>> getAllTransferCycles(Context context, User user);

    Observable<UserCharge> getLatestTransferCharge(Context context, TransferCycle transferCycle);

    Observable<Integer> addTransferCharges(Context context, UserCharge outCharge, UserCharge inCharge);

    /**
     * One method covers both edits, with the modify flag choosing between them for the out and in
     * pair.
     */
    Observable<Integer> modifyOrDeleteTransferCharges(Context context, UserCharge outCharge, UserCharge inCharge, boolean modify);

    Observable<List<TransferCycle>> getSyncTransferCycles(Context context, User user, long version);

    /**
     * Names its versions remoteVersion then localVersion, unlike the other merge methods, so
     * follow the implementation's order.
     */
    boolean mergeTransferCycle(Context context, List<TransferCycle> records, long remoteVersion, long localVersion);

    int deleteUserTransferCycles(Context context, User user);
}
