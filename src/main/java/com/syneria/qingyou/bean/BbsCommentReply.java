/*
 * Holds one page of replies: a count and a list of replies, each with its text, creation date and
 * author's nickname and avatar. Only getters exist, so an unfilled list stays null and the count
 * 0.
 */
package com.syneria.qingyou.bean;

import java.util.List;

/**
 * The replies to a comment on a forum post, as bbs_replies.php answers it.
 */
public class BbsCommentReply {
    private int total_count;
    private List<RepliesBean> replies;

    public int getTotal_count() {
        return total_count;
    }

    public List<RepliesBean> getReplies() {
        return replies;
    }

    /**
     * Also the element type of CommentReply's list, so replies to reviews and forum replies share
     * this one shape.
     */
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
            private String avatar;

            public String getNickname() {
                return nickname;
            }

            public String getAvatar() {
                return avatar;
            }
        }
    }
}
