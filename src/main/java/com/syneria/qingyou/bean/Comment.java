/*
 * Models a page of reviews: a total count and a list of reviews, each with an id, text, date,
 * rating, reply count, author and attached images, every image given as a full-size and a
 * thumbnail address. Only getters exist, so values come from outside and an unfilled list stays
 * null.
 */
package com.syneria.qingyou.bean;

import java.util.List;

/**
 * A page of reviews, as comment.php and bbs_comment.php answer it.
 */
public class Comment {
    private int total_count;
    /**
     * Nothing here checks total_count against the size of comments.
     */
    private List<CommentsBean> comments;

    public int getTotal_count() {
        return total_count;
    }

    public List<CommentsBean> getComments() {
        return comments;
    }

    public static class CommentsBean {
        private String comment_id;
        private String content;
        private String created_date;
        /**
         * 0 to 5.
         */
        private double rating;
        /**
         * Only a count; the replies themselves are not held in this object, so the number is not
         * checked against any list.
         */
        private int replies_count;
        private UserBean user;
        private List<ImagesBean> images;

        public String getComment_id() {
            return comment_id;
        }

        public String getContent() {
            return content;
        }

        public String getCreated_date() {
            return created_date;
        }

        public double getRating() {
            return rating;
        }

        public int getReplies_count() {
            return replies_count;
        }

        public UserBean getUser() {
            return user;
        }

        public List<ImagesBean> getImages() {
            return images;
        }

        public static class UserBean {
            private String avatar;
            private String nickname;

            public String getAvatar() {
                return avatar;
            }

            public String getNickname() {
                return nickname;
            }
        }

        /**
         * Each image keeps both sizes as separate address strings, read through their own getters.
         */
        public static class ImagesBean {
            private String image;
            /**
             * The thumbnail.
             */
            private String s_image;

            public String getImage() {
                return image;
            }

            public String getS_image() {
                return s_image;
            }
        }
    }
}
