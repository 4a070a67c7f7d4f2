/*
 * Serializable data holder for one dynamic post. It has plain private fields, each read and
 * written only through its own getter and setter, a nested list of DynamicCommentInfo comments,
 * and a toString that prints every field. Nothing is validated or derived. Counts, times and flags
 * are all held as Strings, so callers parse them themselves. Any field that is never set stays
 * null, and toString prints it as "null".
 */
package com.dalvatra.meiliwenhua.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class DynamicInfo implements Serializable {
    /**
     * Fixed at 1, so a serialized instance still deserializes after edits that keep the fields
     * compatible; without it the JVM would compute an id from the class shape. Serializing also
     * requires DynamicCommentInfo to be Serializable, because pinglun is written out with the
     * object.
     */
    private static final long serialVersionUID = 1L;

    private String id;//             序号

    /**
     * Kept as a String, so a check for 1 must compare text, for example "1".equals(catid), not
     * numbers.
     */
    private String catid;           //分类id 1为动态话题

    /**
     * These fields have no logic of their own; each value is stored exactly as given to its
     * setter, including null or an empty string.
     */
    private String icon;
    private String feedid;
    private String fusername;
    private String fuser_id;
    private String idtype;
    private String depict;

    private String user_id;         //用户id

    private String username;        //用户名

    private String dateline;        //添加时间

    private String updatetime;      //更新时间

    /**
     * A count held as text, so it must be parsed before any arithmetic, and a null or non-numeric
     * value has to be handled by the caller.
     */
    private String picnum;          //图片数量

    private String morepic;


    private String picflag;         //图片标志

    private String friend;          //设置

    private String password;        //密码

    private String target_ids;      //标签

    /**
     * One String for both counts; nothing here splits or checks it.
     */
    private String favtimes;        //收藏与点赞

    private String sharetimes;      //分享次数

    private String body_data;       //动态信息

    private String schoolname;      //学校信息

    /**
     * Stored by reference: setPinglun keeps the caller's list and getPinglun returns that same
     * list, so adding or removing comments through either side changes what this object holds and
     * what toString prints.
     */
    private ArrayList<DynamicCommentInfo> pinglun;//评论

    private String nickname;        //发布动态人的昵称

    /**
     * Separate from username; setting one never updates the other, so code that wants the
     * commenter's name must read getUser_name, not getUsername.
     */
    private String user_name;       //评论人用户名

    private String imgurl;          //动态图片地址

    /**
     * Like picnum and favtimes, a number kept as text; compare or parse it explicitly rather than
     * relying on string order, where "10" sorts before "9".
     */
    private String zannum;          //点赞次数


    /**
     * These five are plain pass-through values with no comment and no behaviour beyond their own
     * getter and setter.
     */
    private String fnickname;
    private String yicon;
    private String yid;
    private String yidtype;
    private String message;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCatid() {
        return catid;
    }

    public void setCatid(String catid) {
        this.catid = catid;
    }


    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDateline() {
        return dateline;
    }

    public void setDateline(String dateline) {
        this.dateline = dateline;
    }

    public String getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(String updatetime) {
        this.updatetime = updatetime;
    }

    public String getPicnum() {
        return picnum;
    }

    public void setPicnum(String picnum) {
        this.picnum = picnum;
    }

    public String getMorepic() {
        return morepic;
    }

    public void setMorepic(String morepic) {
        this.morepic = morepic;
    }

    public String getPicflag() {
        return picflag;
    }

    public void setPicflag(String picflag) {
        this.picflag = picflag;
    }

    public String getFriend() {
        return friend;
    }

    public void setFriend(String friend) {
        this.friend = friend;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getTarget_ids() {
        return target_ids;
    }

    public void setTarget_ids(String target_ids) {
        this.target_ids = target_ids;
    }

    public String getFavtimes() {
        return favtimes;
    }

    public void setFavtimes(String favtimes) {
        this.favtimes = favtimes;
    }

    public String getSharetimes() {
        return sharetimes;
    }

    public void setSharetimes(String sharetimes) {
        this.sharetimes = sharetimes;
    }

    public String getBody_data() {
        return body_data;
    }

    public void setBody_data(String body_data) {
        this.body_data = body_data;
    }

    public String getSchoolname() {
        return schoolname;
    }

    public void setSchoolname(String schoolname) {
        this.schoolname = schoolname;
    }

    public ArrayList<DynamicCommentInfo> getPinglun() {
        return pinglun;
    }

    /**
     * The argument is assigned directly without copying; passing null clears the comments, and
     * toString then prints pinglun=null.
     */
    public void setPinglun(ArrayList<DynamicCommentInfo> pingluen) {
        this.pinglun = pingluen;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getImgurl() {
        return imgurl;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

    public String getZannum() {
        return zannum;
    }

    public void setZannum(String zannum) {
        this.zannum = zannum;
    }


    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getFeedid() {
        return feedid;
    }

    public void setFeedid(String feedid) {
        this.feedid = feedid;
    }

    public String getFusername() {
        return fusername;
    }

    public void setFusername(String fusername) {
        this.fusername = fusername;
    }

    public String getFuser_id() {
        return fuser_id;
    }

    public void setFuser_id(String fuser_id) {
        this.fuser_id = fuser_id;
    }

    public String getIdtype() {
        return idtype;
    }

    public void setIdtype(String idtype) {
        this.idtype = idtype;
    }

    public String getDepict() {
        return depict;
    }

    public void setDepict(String depict) {
        this.depict = depict;
    }

    public String getFnickname() {
        return fnickname;
    }

    public void setFnickname(String fnickname) {
        this.fnickname = fnickname;
    }

    public String getYicon() {
        return yicon;
    }

    public void setYicon(String yicon) {
        this.yicon = yicon;
    }

    public String getYid() {
        return yid;
    }

    public void setYid(String yid) {
        this.yid = yid;
    }

    public String getYidtype() {
        return yidtype;
    }

    public void setYidtype(String yidtype) {
        this.yidtype = yidtype;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        // Plain concatenation in a fixed order that differs from the declarations. Null fields
        // print as "null", and pinglun is appended last and printed through ArrayList.toString,
        // which calls toString on each DynamicCommentInfo in order.
        return "DynamicInfo [id=" + id + ", catid=" + catid + ", icon=" + icon + ", feedid=" + feedid + ", fusername=" + fusername + ", fuser_id=" + fuser_id + ", idtype=" + idtype + ", depict=" + depict + ", user_id=" + user_id + ", username=" + username + ", dateline=" + dateline + ", updatetime=" + updatetime + ", picnum=" + picnum + ", morepic=" + morepic + ", picflag=" + picflag + ", friend=" + friend + ", password=" + password + ", target_ids=" + target_ids + ", favtimes=" + favtimes + ", sharetimes=" + sharetimes + ", body_data=" + body_data + ", schoolname=" + schoolname + ", nickname=" + nickname + ", user_name=" + user_name + ", imgurl=" + imgurl + ", zannum=" + zannum + ", fnickname=" + fnickname + ", yicon=" + yicon + ", yid=" + yid + ", yidtype=" + yidtype + ", message=" + message + ", pinglun=" + pinglun + "]";
    }

}
