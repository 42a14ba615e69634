/*
 * Gson model of one page of shop notices: the overall count and the notices on this page, each
 * with its reply count and its images in full size and as thumbnails.
 */
package com.syneria.qingyou.bean;

import java.util.List;

/**
 * A page of shop notices, as tweets.php answers it.
 */
public class BBSBean {
    /**
     * The count across all pages; comparing it with the number of notices loaded tells whether
     * more pages remain.
     */
    private int total_count;
    private List<TweetsBean> tweets;

    public int getTotal_count() {
        return total_count;
    }

    public List<TweetsBean> getTweets() {
        return tweets;
    }

    public static class TweetsBean {
        private String tweet_id;
        private String title;
        private String content;
        private String created_date;
        private int replies_count;
        /**
         * May be null when the JSON has no images key, as Gson leaves absent fields unset.
         */
        private List<ImagesBean> images;

        public String getTweet_id() {
            return tweet_id;
        }

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public String getCreated_date() {
            return created_date;
        }

        public int getReplies_count() {
            return replies_count;
        }

        public List<ImagesBean> getImages() {
            return images;
        }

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
