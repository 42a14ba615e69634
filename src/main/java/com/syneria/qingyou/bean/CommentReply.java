package com.syneria.qingyou.bean;

import java.util.List;

/**
 * The replies to a review, as replies.php answers it.
 */
public class CommentReply {
    private int total_count;
    private List<BbsCommentReply.RepliesBean> replies;

    public int getTotal_count() {
        return total_count;
    }

    public List<BbsCommentReply.RepliesBean> getReplies() {
        return replies;
    }
}
