/*
 * Carries the merchant's deals as a Parcelable so the whole list can be passed between screens.
 * writeTypedList writes each DealsBean without its class name, and createTypedArrayList rebuilds
 * them through DealsBean.CREATOR, so the list may hold only DealsBean.
 */
package com.syneria.qingyou.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The merchant's own shop, as deals_cnt.php answers it (deals is null when there is none).
 */
public class Shops implements Parcelable {
    private List<Business.DealsBean> deals;

    public List<Business.DealsBean> getDeals() {
        return deals;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.deals);
    }

    protected Shops(Parcel in) {
        // A null list written by writeTypedList comes back as null here, so the no-shop case
        // survives the trip.
        this.deals = in.createTypedArrayList(Business.DealsBean.CREATOR);
    }

    public static final Creator<Shops> CREATOR = new Creator<Shops>() {
        @Override
        public Shops createFromParcel(Parcel source) {
            return new Shops(source);
        }

        @Override
        public Shops[] newArray(int size) {
            return new Shops[size];
        }
    };
}
