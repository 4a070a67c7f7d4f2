/*
 * A demo book-list entry: a cover image resource id, name, author and profile text. It has setters
 * and no getters, so nothing in the class hands these values back out.
 */
package com.dalvatra.meiliwenhua.entity;

// 图书列表演示数据项
public class TsgTuShuLieBiaoEnt {

    private int itemImg;                    //封面图片资源
    private String book_name;               //书名
    private String book_author;             //作者
    private String book_profile;            //简介

    public void setItemImg(int itemImg) {
        this.itemImg = itemImg;
    }

    public void setBook_name(String book_name) {
        this.book_name = book_name;
    }

    public void setBook_author(String book_author) {
        this.book_author = book_author;
    }

    public void setBook_profile(String book_profile) {
        this.book_profile = book_profile;
    }

}
