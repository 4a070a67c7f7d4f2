/*
 * A photo in an album with its image path, like and comment counts, uploader names, id and avatar,
 * upload time and its comment list. Only the like count has a setter, so it is the one value code
 * can change after the object is filled.
 */
package com.dalvatra.meiliwenhua.entity;

import java.io.Serializable;
import java.util.ArrayList;

// 相册中的照片
public class PhotoInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String picid;                   //照片id
    private String filepath;                //图片地址
    /**
     * The like count is a string; to change it, parse it, adjust it and write it back through
     * setZannum, allowing for null or non-numeric text.
     */
    private String zannum;                  //点赞数
    private String pinglunnum;              //评论数
    private String username;                //上传人登录名
    private String user_id;                 //上传人id
    private String user_name;
    private String nickname;                //上传人昵称
    private String dateline;                //上传时间
    private String imgurl;                  //上传人头像
    /**
     * getPinglun returns this list itself, so a caller's changes show in the object; it stays null
     * unless filled.
     */
    private ArrayList<DynamicCommentInfo> pinglun;//评论

    public String getPicid() {
        return picid;
    }

    public String getFilepath() {
        return filepath;
    }

    public String getZannum() {
        return zannum;
    }

    public void setZannum(String zannum) {
        this.zannum = zannum;
    }

    public String getPinglunnum() {
        return pinglunnum;
    }

    public String getUsername() {
        return username;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getNickname() {
        return nickname;
    }

    public String getDateline() {
        return dateline;
    }

    public String getImgurl() {
        return imgurl;
    }

    public ArrayList<DynamicCommentInfo> getPinglun() {
        return pinglun;
    }

}
