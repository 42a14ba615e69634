/*
 * Pairs one comment with the CommentReply holding its replies as a single list item. Either part
 * can be replaced through its setter after construction.
 */
package com.syneria.qingyou.bean;

public class CircleItem {
    private Comment.CommentsBean mComment;
    private CommentReply mCommentReply;

    public CircleItem(Comment.CommentsBean comment, CommentReply commentReply) {
        mComment=comment;
        mCommentReply=commentReply;
    }

    public Comment.CommentsBean getComment() {
        return mComment;
    }

    public void setComment(Comment.CommentsBean comment) {
        mComment = comment;
    }

    public CommentReply getCommentReply() {
        return mCommentReply;
    }

    public void setCommentReply(CommentReply commentReply) {
        mCommentReply = commentReply;
    }
}
