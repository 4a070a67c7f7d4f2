/*
 * Holds a read-only profile of a friend or member, with contact details, age, birthday, hometown
 * and school, all as Strings. It keeps both user_id and fuser_id, so one record can name both
 * users of a friendship.
 */
package com.dalvatra.meiliwenhua.entity;

import java.io.Serializable;

// 好友或会员
public class FriendsInfo implements Serializable {

    /**
     * A fixed UID keeps serialized copies readable after compatible changes to the fields.
     */
    private static final long serialVersionUID = 1L;

    private String user_id;                 //用户id
    private String fuser_id;                //好友id
    private String fusername;               //好友登录名
    private String nickname;                //昵称
    private String imgurl;                  //头像
    /**
     * Age and birthday are separate Strings; nothing here derives one from the other, so they can
     * disagree.
     */
    private String age;                     //年龄
    private String rank_name;               //等级
    private String birthday;                //生日
    private String homeadder;               //家乡
    /**
     * The phone number and QQ may be null when unset, so check them before showing or using them.
     */
    private String mobile_phone;            //手机号
    private String qq;
    private String seniormiddle;            //学校

    public String getUser_id() {
        return user_id;
    }

    public String getFuser_id() {
        return fuser_id;
    }

    public String getFusername() {
        return fusername;
    }

    public String getNickname() {
        return nickname;
    }

    public String getImgurl() {
        return imgurl;
    }

    public String getAge() {
        return age;
    }

    public String getRank_name() {
        return rank_name;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getHomeadder() {
        return homeadder;
    }

    public String getMobile_phone() {
        return mobile_phone;
    }

    public String getQq() {
        return qq;
    }

    public String getSeniormiddle() {
        return seniormiddle;
    }

}
