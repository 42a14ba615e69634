/*
 * Models a page of shops: a total count beside a list of shop records, each with contact details,
 * opening hours, categories, rating, payment and booking flags, counters and a nested location.
 * The page holder is a plain object, while the shop and its location implement Parcelable, so a
 * single shop can be flattened into an Android Parcel and rebuilt from it. writeToParcel and the
 * Parcel constructor of each type walk the fields in one fixed order, and the location is written
 * as a nested parcelable at the end of the shop's record.
 */
package com.syneria.qingyou.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A page of shops, as deals.php, search.php and deal_detail.php answer it.
 */
public class Business {
    /**
     * Nothing here checks total_count against the size of deals; the two are read independently.
     */
    private int total_count;
    private List<DealsBean> deals;

    public int getTotal_count() {
        return total_count;
    }

    public List<DealsBean> getDeals() {
        return deals;
    }

    /**
     * One shop. Shops, orders and reservations carry the same object.
     */
    public static class DealsBean implements Parcelable {
        private String deal_id;
        private String title;
        private String image_url;
        private String logo_url;
        private String telephone;
        /**
         * "HH:mm", as is closing_time.
         */
        private String opening_time;
        private String closing_time;
        private String deal_detail;
        private String deal_description;
        private String deal_alipay;
        private String deal_wechat;
        private String category;
        private String sub_category;
        /**
         * 0 to 5.
         */
        private double rating;
        /**
         * 1 open, 0 suspended.
         */
        private int status;
        private boolean allow_pay;
        private boolean allow_purchase;
        private boolean allow_reserve;
        private boolean has_menus;
        /**
         * Plain counters; they are never changed here, only read and carried through the parcel.
         */
        private int views_count;
        private int orders_count;
        private int books_count;
        /**
         * May be null: writeParcelable writes a null marker for it and readParcelable then returns
         * null.
         */
        private LocationBean location;

        public String getDeal_id() {
            return deal_id;
        }

        public String getTitle() {
            return title;
        }

        public String getImage_url() {
            return image_url;
        }

        public String getLogo_url() {
            return logo_url;
        }

        public String getTelephone() {
            return telephone;
        }

        public String getOpening_time() {
            return opening_time;
        }

        public String getClosing_time() {
            return closing_time;
        }

        public String getDeal_detail() {
            return deal_detail;
        }

        public String getDeal_description() {
            return deal_description;
        }

        public String getDeal_alipay() {
            return deal_alipay;
        }

        public String getDeal_wechat() {
            return deal_wechat;
        }

        public String getCategory() {
            return category;
        }

        public String getSub_category() {
            return sub_category;
        }

        public double getRating() {
            return rating;
        }

        public int getStatus() {
            return status;
        }

        /**
         * status, allow_pay, allow_purchase and allow_reserve are the only fields with setters;
         * every other field keeps the value it had when the object was filled or unparcelled.
         */
        public void setStatus(int status) {
            this.status = status;
        }

        public boolean isAllow_pay() {
            return allow_pay;
        }

        public void setAllow_pay(boolean allow_pay) {
            this.allow_pay = allow_pay;
        }

        public boolean isAllow_purchase() {
            return allow_purchase;
        }

        public void setAllow_purchase(boolean allow_purchase) {
            this.allow_purchase = allow_purchase;
        }

        public boolean isAllow_reserve() {
            return allow_reserve;
        }

        public void setAllow_reserve(boolean allow_reserve) {
            this.allow_reserve = allow_reserve;
        }

        public boolean isHas_menus() {
            return has_menus;
        }

        public int getViews_count() {
            return views_count;
        }

        public int getOrders_count() {
            return orders_count;
        }

        public int getBooks_count() {
            return books_count;
        }

        public LocationBean getLocation() {
            return location;
        }

        @Override
        public int describeContents() {
            // 0 means no flattened part of the shop holds a file descriptor; none of its fields is
            // one.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // This write order is the read order in the Parcel constructor; adding, removing or
            // moving a field on one side only shifts every later read, so fields come back with
            // wrong values or the read fails.
            dest.writeString(this.deal_id);
            dest.writeString(this.title);
            dest.writeString(this.image_url);
            dest.writeString(this.logo_url);
            dest.writeString(this.telephone);
            dest.writeString(this.opening_time);
            dest.writeString(this.closing_time);
            dest.writeString(this.deal_detail);
            dest.writeString(this.deal_description);
            dest.writeString(this.deal_alipay);
            dest.writeString(this.deal_wechat);
            dest.writeString(this.category);
            dest.writeString(this.sub_category);
            dest.writeDouble(this.rating);
            dest.writeInt(this.status);
            // Each flag becomes one byte, 1 for true and 0 for false; the constructor turns any
            // non-zero byte back into true.
            dest.writeByte(this.allow_pay ? (byte) 1 : (byte) 0);
            dest.writeByte(this.allow_purchase ? (byte) 1 : (byte) 0);
            dest.writeByte(this.allow_reserve ? (byte) 1 : (byte) 0);
            dest.writeByte(this.has_menus ? (byte) 1 : (byte) 0);
            dest.writeInt(this.views_count);
            dest.writeInt(this.orders_count);
            dest.writeInt(this.books_count);
            // Written last with the same flags, so the location's own fields follow every shop
            // field in the parcel.
            dest.writeParcelable(this.location, flags);
        }

        /**
         * Rebuilds a shop only from a parcel laid out by writeToParcel; being protected, code
         * outside the package and subclasses reaches it through CREATOR.
         */
        protected DealsBean(Parcel in) {
            this.deal_id = in.readString();
            this.title = in.readString();
            this.image_url = in.readString();
            this.logo_url = in.readString();
            this.telephone = in.readString();
            this.opening_time = in.readString();
            this.closing_time = in.readString();
            this.deal_detail = in.readString();
            this.deal_description = in.readString();
            this.deal_alipay = in.readString();
            this.deal_wechat = in.readString();
            this.category = in.readString();
            this.sub_category = in.readString();
            this.rating = in.readDouble();
            this.status = in.readInt();
            this.allow_pay = in.readByte() != 0;
            this.allow_purchase = in.readByte() != 0;
            this.allow_reserve = in.readByte() != 0;
            this.has_menus = in.readByte() != 0;
            this.views_count = in.readInt();
            this.orders_count = in.readInt();
            this.books_count = in.readInt();
            // The class loader of LocationBean lets readParcelable load the class named in the
            // parcel and find its CREATOR.
            this.location = in.readParcelable(LocationBean.class.getClassLoader());
        }

        /**
         * Android looks up this public static CREATOR field by name to unparcel a DealsBean;
         * newArray only allocates an empty array of the given size.
         */
        public static final Creator<DealsBean> CREATOR = new Creator<DealsBean>() {
            @Override
            public DealsBean createFromParcel(Parcel source) {
                return new DealsBean(source);
            }

            @Override
            public DealsBean[] newArray(int size) {
                return new DealsBean[size];
            }
        };

        /**
         * A position plus two address lines and a district; OrdersBean.AddressBean reuses this
         * same type for delivery addresses.
         */
        public static class LocationBean implements Parcelable {
            private double latitude;
            private double longitude;
            private String address1;
            private String address2;
            /**
             * A district key, e.g. "laoshan".
             */
            private String district;

            public double getLatitude() {
                return latitude;
            }

            public double getLongitude() {
                return longitude;
            }

            public String getAddress1() {
                return address1;
            }

            public String getAddress2() {
                return address2;
            }

            public String getDistrict() {
                return district;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // Coordinates go first as doubles, then the three strings; the constructor below
                // reads them back in the same order.
                dest.writeDouble(this.latitude);
                dest.writeDouble(this.longitude);
                dest.writeString(this.address1);
                dest.writeString(this.address2);
                dest.writeString(this.district);
            }

            protected LocationBean(Parcel in) {
                this.latitude = in.readDouble();
                this.longitude = in.readDouble();
                this.address1 = in.readString();
                this.address2 = in.readString();
                this.district = in.readString();
            }

            /**
             * Lets readParcelable in DealsBean and AddressBean rebuild a location from its nested
             * record.
             */
            public static final Creator<LocationBean> CREATOR = new Creator<LocationBean>() {
                @Override
                public LocationBean createFromParcel(Parcel source) {
                    return new LocationBean(source);
                }

                @Override
                public LocationBean[] newArray(int size) {
                    return new LocationBean[size];
                }
            };
        }
    }
}
