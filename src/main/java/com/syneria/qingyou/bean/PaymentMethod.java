package com.syneria.qingyou.bean;

/**
 * How an order is paid; getValue() is the wire string of order_ok.php and of an order's
 * payment_method.
 */
public enum PaymentMethod {
    COD("COD"), ONLINE_PAY("ONLINE_PAY"), TRANSFERS("TRANSFERS");

    private final String value;

    PaymentMethod(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
