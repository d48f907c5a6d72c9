/*
 * Bundles the outgoing and the incoming charge of one transfer so the pair can move between
 * Android components as a Parcelable. writeToParcel writes outCharge and then inCharge. CREATOR
 * hands the Parcel to the protected constructor, which reads them back in the same order.
 */
package com.lormevio.accounting.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.lormevio.accounting.db.UserCharge;

/**
 * 一笔转账：转出和转入两条流水
 */
public class FundTransferMergeData implements Parcelable {
    private UserCharge outCharge;
    private UserCharge inCharge;

    public static final Creator<FundTransferMergeData> CREATOR = new Creator<FundTransferMergeData>() {
        @Override
        public FundTransferMergeData createFromParcel(Parcel in) {
            return new FundTransferMergeData(in);
        }

        @Override
        public FundTransferMergeData[] newArray(int size) {
            return new FundTransferMergeData[size];
        }
    };

    public FundTransferMergeData() {
    }

    protected FundTransferMergeData(Parcel in) {
        // The read order must match the write order in writeToParcel, or the incoming charge lands
        // in outCharge. UserCharge's class loader is passed so that the nested Parcelable class
        // can be found.
        outCharge = in.readParcelable(UserCharge.class.getClassLoader());
        inCharge = in.readParcelable(UserCharge.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // A null charge is written as a null Parcelable and reads back as null, so a half-filled
        // transfer survives the trip.
        parcel.writeParcelable(outCharge, i);
        parcel.writeParcelable(inCharge, i);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public UserCharge getOutCharge() {
        return outCharge;
    }

    public void setOutCharge(UserCharge outCharge) {
        this.outCharge = outCharge;
    }

    public UserCharge getInCharge() {
        return inCharge;
    }

    public void setInCharge(UserCharge inCharge) {
        this.inCharge = inCharge;
    }
}
