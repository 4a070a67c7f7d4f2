/*
 * Holds one product comment: who wrote it, when, and the text, all read-only Strings. add_time is
 * kept as it arrived, so formatting it is up to the caller.
 */
package com.dalvatra.meiliwenhua.entity;

import java.io.Serializable;

// 商品评论
public class CommentInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String user_name;               //评论人
    private String add_time;                //评论时间
    private String content;                 //评论内容

    public String getUser_name() {
        return user_name;
    }

    public String getAdd_time() {
        return add_time;
    }

    public String getContent() {
        return content;
    }

}
