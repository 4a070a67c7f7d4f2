/*
 * Holds a book record shared by list and favourite screens. Every value is a String except
 * total_num, which is also the only field with a setter.
 */
package com.dalvatra.meiliwenhua.entity;

import java.io.Serializable;

// 图书（列表项、收藏项），由 Gson 按接口字段名填充
public class BookInfo implements Serializable {

    /**
     * A fixed UID keeps copies that were already serialized readable after compatible changes,
     * such as added fields.
     */
    private static final long serialVersionUID = 1L;

    private String id;                      //书id
    private String name;                    //书名
    private String author;                  //作者
    /**
     * The cover is kept in three sizes; callers choose which one to load, and any of them may be
     * null.
     */
    private String image;                   //封面
    private String img_small;               //小图
    private String img_middle;              //中图
    private String typename;                //类型名
    private String publishTime;             //发布时间
    private String note;                    //简介
    private String type;                    //分类id
    /**
     * Compare pid as a String, for example "17".equals(getPid()), because it is not numeric here.
     */
    private String pid;                     //父分类id，17 为漫画
    private String hot;                     //热度
    private String apple;
    private String bear;
    private String crown;
    private String rec_id;                  //收藏记录id
    /**
     * This is an int, so a missing value reads as 0, not null.
     */
    private int total_num;                  //章节总数

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAuthor() {
        return author;
    }

    public String getImage() {
        return image;
    }

    public String getImg_small() {
        return img_small;
    }

    public String getImg_middle() {
        return img_middle;
    }

    public String getTypename() {
        return typename;
    }

    public String getPublishTime() {
        return publishTime;
    }

    public String getNote() {
        return note;
    }

    public String getType() {
        return type;
    }

    public String getPid() {
        return pid;
    }

    public String getHot() {
        return hot;
    }

    public String getApple() {
        return apple;
    }

    public String getBear() {
        return bear;
    }

    public String getCrown() {
        return crown;
    }

    public String getRec_id() {
        return rec_id;
    }

    public int getTotal_num() {
        return total_num;
    }

    public void setTotal_num(int total_num) {
        this.total_num = total_num;
    }

}
