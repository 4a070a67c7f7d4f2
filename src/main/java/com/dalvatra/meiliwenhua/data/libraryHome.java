package com.dalvatra.meiliwenhua.data;

/**
 * 图书搜索结果的一行
 */
public class libraryHome extends libraryInfoDTO {
}
