/*
 * Pairs each reservation state with a string code returned by getValue; unlike OrderStatus, its
 * cancellation codes name seller and buyer.
 */
package com.syneria.qingyou.bean;

public enum ReservationStatus {
    WAIT_OK("WAIT_SHOP_CONFIRM"), WAIT_USE("WAIT_USE"), SUCCESS("FINISHED")
    , EVALUATIONED("CUSTOMER_RATED"), CANCEL_BUSINESS("CANCEL_BY_SELLER")
    , CANCEL_BUYER("CANCEL_BY_BUYER"), TIMEOUT("CANCEL_BY_SYS");

    private final String status;

    ReservationStatus(String status) {
        this.status = status;
    }

    public String getValue() {
        return status;
    }
}
