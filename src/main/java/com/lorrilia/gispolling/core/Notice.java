package com.lorrilia.gispolling.core;

import java.util.Date;

/**
 * 通知公告 as logic/LawNoticesStorage keeps it in tb_notices (older name of
 * org.dalnono.leas.entity.Notice).
 */
public class Notice {
    private int id;
    private String title;
    private String content;
    /**
     * 0 = unread, 1 = read
     */
    private int read;
    private Date createTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
