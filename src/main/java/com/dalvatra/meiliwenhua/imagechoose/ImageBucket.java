/*
 * Album record of a name, an image count and its ImageItem list, ordered so larger counts come
 * first: counts 9 and 5 sort as 9, 5.
 */
package com.dalvatra.meiliwenhua.imagechoose;

import java.util.List;

/**
 * 相册实体类
 *
 * 
 */
public class ImageBucket implements Comparable<ImageBucket> {
    public int count = 0;
    public String bucketName;
    public List<ImageItem> imageList;

    /**
     * 根据图片数量进行降序排列
     */
    @Override
    public int compareTo(ImageBucket another) {
        return this.count == another.count ? 0 : (this.count > another.count ? -1 : 1);
    }
}
