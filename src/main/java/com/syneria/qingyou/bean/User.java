/*
 * Wraps the signed-in user's profile in a user object, following the nesting of the answer. The
 * profile holds ids, display details, identity and counters. Only nickname, avatar and identity
 * can be changed after parsing; the rest are read-only.
 */
package com.syneria.qingyou.bean;

/**
 * The signed-in user, as user.php and login.php answer it.
 */
public class User {
    private UserBean user;

    public UserBean getUser() {
        return user;
    }

    public void setUser(UserBean user) {
        this.user = user;
    }

    public static class UserBean {
        private String user_id;
        private String nickname;
        private String avatar;
        /**
         * "0" customer, "2" shop application under review, "3" and "4" merchants.
         */
        private String identity;
        private String mobile;
        private int bulletin_count;
        private int orders_count;
        /**
         * Unlike the int counters beside it, this count is a String, so callers must parse it
         * before doing arithmetic.
         */
        private String books_count;
        private int bonus_point;

        public String getUser_id() {
            return user_id;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public String getIdentity() {
            return identity;
        }

        public void setIdentity(String identity) {
            this.identity = identity;
        }

        public String getMobile() {
            return mobile;
        }

        public int getBulletin_count() {
            return bulletin_count;
        }

        public int getOrders_count() {
            return orders_count;
        }

        public String getBooks_count() {
            return books_count;
        }

        public int getBonus_point() {
            return bonus_point;
        }
    }
}
