/*
 * Holds the answer to placing an order: a signed string and the order it belongs to, passed
 * between Android components as a Parcelable. The outer writeToParcel writes signed_data and then
 * the nested OrdersBean, and the Parcel constructor reads them back in that same order. OrdersBean
 * does the same with its single order_id. A field added to either class must be written and read
 * at the same position in both methods, or every value after it is read into the wrong field.
 */
package com.syneria.qingyou.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The order to pay, as order_ok.php answers it.
 */
public class PayOrder implements Parcelable {
    /**
     * There is no setter, so inside this class only the Parcel constructor assigns it.
     */
    private String signed_data;
    private OrdersBean orders;

    public PayOrder() {
    }

    public String getSigned_data() {
        return signed_data;
    }

    public OrdersBean getOrders() {
        return orders;
    }

    public void setOrders(OrdersBean orders) {
        this.orders = orders;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.signed_data);
        // writeParcelable stores the bean's class name with it, so reading it back needs a class
        // loader that can find OrdersBean, which the constructor below passes.
        dest.writeParcelable(this.orders, flags);
    }

    protected PayOrder(Parcel in) {
        this.signed_data = in.readString();
        this.orders = in.readParcelable(OrdersBean.class.getClassLoader());
    }

    public static final Creator<PayOrder> CREATOR = new Creator<PayOrder>() {
        @Override
        public PayOrder createFromParcel(Parcel source) {
            return new PayOrder(source);
        }

        @Override
        public PayOrder[] newArray(int size) {
            return new PayOrder[size];
        }
    };

    public static class OrdersBean implements Parcelable {
        private String order_id;

        public OrdersBean() {
        }

        public String getOrder_id() {
            return order_id;
        }

        public void setOrder_id(String order_id) {
            this.order_id = order_id;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.order_id);
        }

        protected OrdersBean(Parcel in) {
            this.order_id = in.readString();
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
    }
}
