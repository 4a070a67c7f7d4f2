/*
 * A read-only record of one submitted contribution: title, author, submission time, thumbnail URL,
 * review status and rejection reason, all held as strings and exposed only through getters.
 */
package com.dalvatra.meiliwenhua.util;

// 我的投稿
public class ContributeInfo {

    private String title;                   //标题
    private String author;                  //作者
    private String add_time;                //投稿时间
    private String thumb_url;               //图片
    private String is_open;                 //0 审核中，1 已通过，2 未通过
    private String message;                 //未通过原因

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getAdd_time() {
        return add_time;
    }

    public String getThumb_url() {
        return thumb_url;
    }

    public String getIs_open() {
        return is_open;
    }

    public String getMessage() {
        return message;
    }

}
