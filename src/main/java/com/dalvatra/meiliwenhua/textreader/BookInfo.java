/*
 * Plain data holder pairing a book id and name with an int bookmark.
 */
package com.dalvatra.meiliwenhua.textreader;

public class BookInfo {
public int id;
public String bookname;
public int bookmark;
}
