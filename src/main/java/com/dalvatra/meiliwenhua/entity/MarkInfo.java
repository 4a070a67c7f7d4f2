/*
 * Keeps one reader position in a book: the chapter index, the offset inside that chapter, that
 * chapter's text and the total chapter count. The user and book ids can only be set, and the int
 * id has no accessor at all, so code reads a record back only through the position, content and
 * count getters.
 */
package com.dalvatra.meiliwenhua.entity;

import java.io.Serializable;

// 本地阅读进度（书签），每个用户每本书一行
public class MarkInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String user_id;                 //用户id
    private String book_id;                 //书id
    private int bookposition;               //章节序号
    /**
     * Offset inside the chapter that bookposition names; the two together locate the reading
     * point, and both ints are 0 in a new object until set.
     */
    private int curPostion;                 //章内位置
    private String content;                 //当前章节内容
    private int total_num;                  //章节总数

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setBook_id(String book_id) {
        this.book_id = book_id;
    }

    public int getBookposition() {
        return bookposition;
    }

    public void setBookposition(int bookposition) {
        this.bookposition = bookposition;
    }

    public int getCurPostion() {
        return curPostion;
    }

    public void setCurPostion(int curPostion) {
        this.curPostion = curPostion;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getTotal_num() {
        return total_num;
    }

    public void setTotal_num(int total_num) {
        this.total_num = total_num;
    }

}
