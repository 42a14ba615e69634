/*
 * Models one page of reservations: a total count plus the rows of this page. Each row has its
 * status, contact mobile, remarks, reservation and creation times, and the deal it was made for.
 * There are only getters, so once the answer is parsed the objects are read-only to callers.
 */
package com.syneria.qingyou.bean;

import java.util.List;

/**
 * A page of reservations, as books.php and deals_books.php answer it.
 */
public class Reservation {
    private int total_count;
    private List<ReservationsBean> reservations;

    public int getTotal_count() {
        return total_count;
    }

    public List<ReservationsBean> getReservations() {
        return reservations;
    }

    public static class ReservationsBean {
        private String reservation_id;
        /**
         * A ReservationStatus value.
         */
        private String status;
        private String mobile;
        private String remarks;
        /**
         * "yyyy-MM-dd HH:mm".
         */
        private String reserve_date;
        private String created_date;
        /**
         * Reuses Business.DealsBean, the same type Shops lists, so a reservation carries the whole
         * deal and not just its id.
         */
        private Business.DealsBean deal;

        public String getReservation_id() {
            return reservation_id;
        }

        public String getStatus() {
            return status;
        }

        public String getMobile() {
            return mobile;
        }

        public String getRemarks() {
            return remarks;
        }

        public String getReserve_date() {
            return reserve_date;
        }

        public String getCreated_date() {
            return created_date;
        }

        public Business.DealsBean getDeal() {
            return deal;
        }
    }
}
