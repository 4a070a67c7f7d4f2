/*
 * A demo table-of-contents entry: a chapter name plus icon and text colours as ints; it has
 * setters and no getters.
 */
package com.dalvatra.meiliwenhua.entity;

// 目录演示数据项
public class TsgMuLuEnt {

    private String mulu_item_name;          //章节名
    private int mulu_item_img;              //图标颜色
    private int mulu_item_name_color;       //文字颜色

    public void setMulu_item_name(String mulu_item_name) {
        this.mulu_item_name = mulu_item_name;
    }

    public void setMulu_item_img(int mulu_item_img) {
        this.mulu_item_img = mulu_item_img;
    }

    public void setMulu_item_name_color(int mulu_item_name_color) {
        this.mulu_item_name_color = mulu_item_name_color;
    }

}
