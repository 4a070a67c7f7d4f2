/*
 * Holds one comment on a post or photo: the commenter's nickname and avatar URL, the message and
 * its time. Unlike most entities here, every field has a setter, so a comment can be built field
 * by field in code as well as by deserialization.
 */
package com.dalvatra.meiliwenhua.entity;

import java.io.Serializable;

// 动态或照片的一条评论
public class DynamicCommentInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String nickname;                //评论人昵称
    private String message;                 //评论内容
    /**
     * The time is a plain String, and no parsing or formatting happens here.
     */
    private String dateline;                //评论时间
    private String imgurl;                  //评论人头像

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDateline() {
        return dateline;
    }

    public void setDateline(String dateline) {
        this.dateline = dateline;
    }

    public String getImgurl() {
        return imgurl;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

}
