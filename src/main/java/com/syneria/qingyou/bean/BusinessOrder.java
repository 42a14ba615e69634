/*
 * Models a page of orders, each with status and payment codes kept as strings, an amount, a date,
 * remarks, the shop it belongs to, a delivery address and the ordered dishes. An order reuses
 * Business.DealsBean for its shop and Business.DealsBean.LocationBean for the address's position,
 * so an order's parcel nests those types' own layouts. The order, its address and its dish type
 * each write and read their fields in one matching order, with the dishes carried as a typed list.
 */
package com.syneria.qingyou.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A page of orders, as orders.php and deals_orders.php answer it.
 */
public class BusinessOrder {
    /**
     * Nothing here checks total_count against the size of orders.
     */
    private int total_count;
    private List<OrdersBean> orders;

    public int getTotal_count() {
        return total_count;
    }

    public List<OrdersBean> getOrders() {
        return orders;
    }

    public static class OrdersBean implements Parcelable {
        private String order_id;
        /**
         * An OrderStatus value.
         */
        private String status;
        /**
         * A PaymentMethod value.
         */
        private String payment_method;
        /**
         * Stored as given and never computed from foods: dishes of 2 at 12.5 and 1 at 8 add to
         * 33.0, but amount holds whatever value was supplied.
         */
        private double amount;
        private String created_date;
        private String remarks;
        private Business.DealsBean deal;
        private AddressBean address;
        private List<FoodsBean> foods;

        public String getOrder_id() {
            return order_id;
        }

        public String getStatus() {
            return status;
        }

        public String getPayment_method() {
            return payment_method;
        }

        public double getAmount() {
            return amount;
        }

        public String getCreated_date() {
            return created_date;
        }

        public String getRemarks() {
            return remarks;
        }

        public Business.DealsBean getDeal() {
            return deal;
        }

        public AddressBean getAddress() {
            return address;
        }

        public List<FoodsBean> getFoods() {
            return foods;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The Parcel constructor reads in exactly this order; a field moved or added on one
            // side only shifts every later read.
            dest.writeString(this.order_id);
            dest.writeString(this.status);
            dest.writeString(this.payment_method);
            dest.writeDouble(this.amount);
            dest.writeString(this.created_date);
            dest.writeString(this.remarks);
            // deal and address are nested parcelables, each written by its own writeToParcel; a
            // null in either is written as a null marker and read back as null.
            dest.writeParcelable(this.deal, flags);
            dest.writeParcelable(this.address, flags);
            // writeTypedList writes the size and then each dish without its class name, so the
            // constructor must read with FoodsBean.CREATOR; a null list is written as size -1 and
            // read back as null.
            dest.writeTypedList(this.foods);
        }

        protected OrdersBean(Parcel in) {
            this.order_id = in.readString();
            this.status = in.readString();
            this.payment_method = in.readString();
            this.amount = in.readDouble();
            this.created_date = in.readString();
            this.remarks = in.readString();
            // Each class loader lets readParcelable find the nested class named in the parcel and
            // its CREATOR.
            this.deal = in.readParcelable(Business.DealsBean.class.getClassLoader());
            this.address = in.readParcelable(AddressBean.class.getClassLoader());
            this.foods = in.createTypedArrayList(FoodsBean.CREATOR);
        }

        public static final Creator<OrdersBean> CREATOR = new Creator<OrdersBean>() {
            @Override
            public OrdersBean createFromParcel(Parcel source) {
                return new OrdersBean(source);
            }

            @Override
            public OrdersBean[] newArray(int size) {
                return new OrdersBean[size];
            }
        };

        /**
         * The recipient of an order: a name, a mobile number and a position of the same type as a
         * shop's location.
         */
        public static class AddressBean implements Parcelable {
            private String name;
            private String mobile;
            private Business.DealsBean.LocationBean location;

            public String getName() {
                return name;
            }

            public String getMobile() {
                return mobile;
            }

            public Business.DealsBean.LocationBean getLocation() {
                return location;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(this.name);
                dest.writeString(this.mobile);
                // The location is written last, so the constructor reads both strings before it.
                dest.writeParcelable(this.location, flags);
            }

            protected AddressBean(Parcel in) {
                this.name = in.readString();
                this.mobile = in.readString();
                this.location = in.readParcelable(Business.DealsBean.LocationBean.class.getClassLoader());
            }

            public static final Creator<AddressBean> CREATOR = new Creator<AddressBean>() {
                @Override
                public AddressBean createFromParcel(Parcel source) {
                    return new AddressBean(source);
                }

                @Override
                public AddressBean[] newArray(int size) {
                    return new AddressBean[size];
                }
            };
        }

        /**
         * One dish line of an order; with price as the unit price, 3 at 6.5 costs 19.5, though
         * nothing here computes that.
         */
        public static class FoodsBean implements Parcelable {
            private String title;
            private int count;
            /**
             * The unit price.
             */
            private double price;

            public String getTitle() {
                return title;
            }

            public int getCount() {
                return count;
            }

            public double getPrice() {
                return price;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // Title, count, unit price: the Parcel constructor reads them back in this order.
                dest.writeString(this.title);
                dest.writeInt(this.count);
                dest.writeDouble(this.price);
            }

            protected FoodsBean(Parcel in) {
                this.title = in.readString();
                this.count = in.readInt();
                this.price = in.readDouble();
            }

            public static final Creator<FoodsBean> CREATOR = new Creator<FoodsBean>() {
                @Override
                public FoodsBean createFromParcel(Parcel source) {
                    return new FoodsBean(source);
                }

                @Override
                public FoodsBean[] newArray(int size) {
                    return new FoodsBean[size];
                }
            };
        }
    }
}
