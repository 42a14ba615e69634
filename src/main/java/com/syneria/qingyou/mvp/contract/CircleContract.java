/*
 * Pairs a presenter and a view for a feed of circle items. The presenter loads a numbered page and
 * deletes circles or comments by id. The view receives the results through its update2 methods,
 * and shows or hides the comment input using a CommentConfig.
 */
package com.syneria.qingyou.mvp.contract;

import com.syneria.qingyou.bean.CircleItem;
import com.syneria.qingyou.bean.Comment;
import com.syneria.qingyou.bean.CommentConfig;
import com.syneria.qingyou.mvp.presenter.BasePresenter;

import java.util.List;

public interface CircleContract {
    interface Presenter extends BasePresenter {

        void loadData(int page);

        void deleteCircle(String circleId);

        void deleteComment(int circlePosition,String commentId);
    }

    interface View extends BaseView {

        void update2loadData(int loadType, List<CircleItem> datas);

        void update2DeleteCircle(String circleId);

        void update2AddComment(int circlePosition,Comment.CommentsBean commentsBean);

        void update2DeleteComment(int circlePosition,String commentId);

        void updateEditTextBodyVisible(int visibility, CommentConfig commentConfig);
    }
}
