/*
 * Holds the user's message list, each message a title, content and time, all as strings. There is
 * no count field and only getters, so a list never filled stays null.
 */
package com.syneria.qingyou.bean;

import java.util.List;

/**
 * The user's messages, as notice.php answers it.
 */
public class Notice {
    private List<MessagesBean> messages;

    public List<MessagesBean> getMessages() {
        return messages;
    }

    public static class MessagesBean {
        private String title;
        private String content;
        private String time;

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public String getTime() {
            return time;
        }
    }
}
