/*
 * Holds a game listing: name, icon, size, install count, package name, description and up to five
 * screenshot fields (images plus images1 to images4), all as read-only Strings.
 */
package com.dalvatra.meiliwenhua.entity;

import java.io.Serializable;

// 娱乐（游戏）
public class GameInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;                   //名称
    private String icon;                    //图标
    private String size;                    //大小
    /**
     * The size and install count are text, not numbers, so parse them before sorting; as Strings,
     * "9" sorts after "10".
     */
    private String installCount;            //安装次数
    private String packageName;             //包名
    private String description;             //介绍
    /**
     * The five screenshot fields have separate getters rather than a list, so code that shows
     * screenshots must read each one and skip nulls.
     */
    private String images;                  //截图
    private String images1;
    private String images2;
    private String images3;
    private String images4;

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public String getSize() {
        return size;
    }

    public String getInstallCount() {
        return installCount;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDescription() {
        return description;
    }

    public String getImages() {
        return images;
    }

    public String getImages1() {
        return images1;
    }

    public String getImages2() {
        return images2;
    }

    public String getImages3() {
        return images3;
    }

    public String getImages4() {
        return images4;
    }

}
