/*
 * Gson model of the user's address list. An AddressesBean is Parcelable so that one address can be
 * put into an Intent. writeToParcel and the Parcel constructor handle the same six strings in the
 * same order.
 */
package com.syneria.qingyou.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The user's addresses, default first, as address.php answers it.
 */
public class Address {
    private List<AddressesBean> addresses;

    public List<AddressesBean> getAddresses() {
        return addresses;
    }

    /**
     * Gson fills these fields from the JSON keys of the same names.
     */
    public static class AddressesBean implements Parcelable {
        private String address_id;
        private String name;
        private String mobile;
        /**
         * "male" or "female".
         */
        private String gender;
        private String address1;
        private String address2;

        public String getAddress_id() {
            return address_id;
        }

        public String getName() {
            return name;
        }

        public String getMobile() {
            return mobile;
        }

        public String getGender() {
            return gender;
        }

        public String getAddress1() {
            return address1;
        }

        public String getAddress2() {
            return address2;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order here is the read order in the Parcel constructor below; a field
            // added to one must be added to the other at the same place.
            dest.writeString(this.address_id);
            dest.writeString(this.name);
            dest.writeString(this.mobile);
            dest.writeString(this.gender);
            dest.writeString(this.address1);
            dest.writeString(this.address2);
        }

        /**
         * Reads the strings back in exactly the order writeToParcel wrote them.
         */
        protected AddressesBean(Parcel in) {
            this.address_id = in.readString();
            this.name = in.readString();
            this.mobile = in.readString();
            this.gender = in.readString();
            this.address1 = in.readString();
            this.address2 = in.readString();
        }

        /**
         * Parcelable needs this CREATOR to rebuild an address from a Parcel; newArray supplies
         * typed arrays when an array of addresses is unparcelled.
         */
        public static final Creator<AddressesBean> CREATOR = new Creator<AddressesBean>() {
            @Override
            public AddressesBean createFromParcel(Parcel source) {
                return new AddressesBean(source);
            }

            @Override
            public AddressesBean[] newArray(int size) {
                return new AddressesBean[size];
            }
        };
    }
}
