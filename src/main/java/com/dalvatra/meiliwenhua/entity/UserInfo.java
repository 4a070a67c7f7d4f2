/*
 * The signed-in user's profile and account values, all strings except the int id: identity, email,
 * login name, password, personal details, balances, points and avatar. Most fields have a getter
 * and a setter, but password, salt, both money values and experience points have only setters, so
 * once set they cannot be read back through this class.
 */
package com.dalvatra.meiliwenhua.entity;

// 登录用户，FinalDb 中只存一行（当前用户）
public class UserInfo {

    /**
     * No method in the class touches this int, so it stays 0 unless set from outside.
     */
    private int id;
    private String userId;                  //用户id
    private String email;                   //邮箱
    private String loginName;               //登录名
    /**
     * Write-only here: setPassword stores the string as given and no getter returns it.
     */
    private String password;                //密码
    /**
     * setSex accepts any string; code comparing it must match the exact texts in the note, since
     * no enum enforces them.
     */
    private String sex;                     //性别：保密/男/女
    private String birthday;                //生日
    /**
     * Money values are strings, so sums or comparisons need parsing and must allow for null.
     */
    private String user_money;              //余额
    private String frozen_money;            //冻结金额
    /**
     * Read as text through getPay_points; parse before comparing with an item's required points,
     * for example "120" against "100" leaves 20.
     */
    private String pay_points;              //积分
    private String rank_points;             //经验值
    private String experience_points;
    private String address_id;              //收货地址id
    private String salt;
    private String name;                    //昵称
    private String qq;
    private String signature;               //个性签名
    private String phone;                   //手机号
    private String bloodtype;               //血型
    private String school;                  //学校
    private String hometown;                //家乡
    private String image;                   //头像地址
    /**
     * Each profile text setter stores its argument as given, so empty or null values are kept
     * unchanged.
     */
    private String relationship;            //情感状态

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setUser_money(String user_money) {
        this.user_money = user_money;
    }

    public void setFrozen_money(String frozen_money) {
        this.frozen_money = frozen_money;
    }

    public String getPay_points() {
        return pay_points;
    }

    public void setPay_points(String pay_points) {
        this.pay_points = pay_points;
    }

    public String getRank_points() {
        return rank_points;
    }

    public void setRank_points(String rank_points) {
        this.rank_points = rank_points;
    }

    public void setExperience_points(String experience_points) {
        this.experience_points = experience_points;
    }

    public String getAddress_id() {
        return address_id;
    }

    public void setAddress_id(String address_id) {
        this.address_id = address_id;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getQq() {
        return qq;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getBloodtype() {
        return bloodtype;
    }

    public void setBloodtype(String bloodtype) {
        this.bloodtype = bloodtype;
    }

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public String getHometown() {
        return hometown;
    }

    public void setHometown(String hometown) {
        this.hometown = hometown;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getRelationship() {
        return relationship;
    }

    public void setRelationship(String relationship) {
        this.relationship = relationship;
    }

}
