/*
 * Holds one picture's media id, file path, optional thumbnail path and selection flag, and defines
 * the chooser's order. That order puts the "camera" entry first and then larger numeric media ids
 * first.
 */
package com.dalvatra.meiliwenhua.imagechoose;

import java.io.Serializable;

// 一张本地图片；选中的图片存入 FinalDb
public class ImageItem implements Serializable, Comparable<ImageItem> {

    private static final long serialVersionUID = 1L;

    /**
     * Only read here; nothing in this class sets it.
     */
    private int id;
    public String imageId;                  //媒体库id，"camera" 为拍照项
    private String imagePath;               //图片路径
    private String thumbnailPath;           //缩略图路径，可能为空
    public boolean isSelected;              //是否选中

    public int getId() {
        return id;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    /**
     * 拍照项排在最前，其余按媒体库id降序（新图片在前）
     */
    @Override
    public int compareTo(ImageItem another) {
        boolean camera = "camera".equals(imageId);
        boolean anotherCamera = "camera".equals(another.imageId);
        if (camera || anotherCamera) {
            // Two camera entries compare equal; a single camera entry sorts before anything else.
            return camera == anotherCamera ? 0 : (camera ? -1 : 1);
        }
        // Ids compare as numbers, not strings: "100" sorts before "99" because 100 > 99, whereas
        // string order would put "99" first.
        long number = number(imageId);
        long anotherNumber = number(another.imageId);
        return number == anotherNumber ? 0 : (number > anotherNumber ? -1 : 1);
    }

    private static long number(String imageId) {
        try {
            return Long.parseLong(imageId);
        } catch (NumberFormatException e) {
            // An id that is not a number counts as 0, so such items sort after all positive ids
            // and tie with each other.
            return 0;
        }
    }
}
