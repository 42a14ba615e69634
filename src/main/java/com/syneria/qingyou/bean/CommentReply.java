package com.syneria.qingyou.bean;

import java.util.List;

/**
 * The replies to a review, as replies.php answers it.
 */
public class CommentReply {
    private int total_count;
    private List<RepliesBean> replies;

    public int getTotal_count() {
        return total_count;
    }

    public List<RepliesBean> getReplies() {
        return replies;
    }

    public static class RepliesBean {
        private String content;
        private String created_date;
        private UserBean user;

        public String getContent() {
            return content;
        }

        public String getCreated_date() {
            return created_date;
        }

        public UserBean getUser() {
            return user;
        }

        public static class UserBean {
            private String nickname;

            public String getNickname() {
                return nickname;
            }
        }
    }
}
