package com.syneria.qingyou.bean;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * A searched keyword and how often it was searched, kept in the local database by Search.
 */
@Table(name = "search")
public class SearchBean {
    @Column(name = "id", isId = true)
    private int id;
    @Column(name = "content")
    private String content;
    @Column(name = "num")
    private int num;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }
}
