/*
 * The latest app version: revision, installer address and change text. The revision is a string,
 * so comparing it with the installed version code needs parsing to an int first.
 */
package com.dalvatra.meiliwenhua.entity;

// 最新版本信息，FinalDb 保存一行
public class VersionInfo {

    private int id;
    private String revision;                //版本号（versionCode）
    private String file_url;                //安装包地址
    private String description;             //更新内容

    public String getRevision() {
        return revision;
    }

    public String getFile_url() {
        return file_url;
    }

    public String getDescription() {
        return description;
    }

}
