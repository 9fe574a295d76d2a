/*
 * Plain bean for one stored item: a numeric id, title, content text, read flag and creation time,
 * with getter and setter pairs.
 */
package com.lorrilia.gispolling.core;

import java.util.Date;

/**
 * 法律法规 as logic/LawNoticesStorage keeps it in tb_laws (older name of
 * org.dalnono.leas.entity.Law).
 */
public class Law {
    private int id;
    private String title;
    private String content;
    /**
     * 0 = unread, 1 = read
     */
    private int read;
    /**
     * Has a setter but no getter here, so the time can be filled in but not read back through this
     * class.
     */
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
