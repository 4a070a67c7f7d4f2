package com.dalvatra.meiliwenhua.entity;

// 图书目录项
public class BookSectionInfo {
}
