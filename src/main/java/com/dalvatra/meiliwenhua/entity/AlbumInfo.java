/*
 * Holds an album summary with its cover image and picture count. albumid and albumname have
 * setters; the other fields have only getters. picnum is a String, so parse it before doing any
 * arithmetic or comparison.
 */
package com.dalvatra.meiliwenhua.entity;

import java.io.Serializable;

// 相册
public class AlbumInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String albumid;                 //相册id
    private String albumname;               //相册名
    private String pic;                     //封面
    private String picnum;                  //图片数量

    public String getAlbumid() {
        return albumid;
    }

    public void setAlbumid(String albumid) {
        this.albumid = albumid;
    }

    public String getAlbumname() {
        return albumname;
    }

    public void setAlbumname(String albumname) {
        this.albumname = albumname;
    }

    public String getPic() {
        return pic;
    }

    public String getPicnum() {
        return picnum;
    }

}
