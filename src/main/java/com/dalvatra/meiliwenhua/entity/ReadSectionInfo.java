/*
 * One chapter of a book: chapter id, book id, title, content, chapter index, fee and a paid flag.
 * The constructor sets every field once and only getters follow, so an instance never changes.
 */
package com.dalvatra.meiliwenhua.entity;

import java.io.Serializable;

// 图书的一个章节
public class ReadSectionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String article_id;              //章节id
    private String cat_id;                  //书id
    private String title;                   //标题
    private String content;                 //内容（漫画为图片地址）
    private String zhangjie;                //章节序号
    private String fee;                     //价格
    /**
     * The flag is text, not a boolean; a check written as "true".equals(value) treats null, "True"
     * or any other text as not needing payment.
     */
    private String need_score;              //"true" 为需要付费

    /**
     * Stores the arguments in order with no checks, so null or empty values reach the getters
     * unchanged.
     */
    public ReadSectionInfo(String article_id, String cat_id, String title, String content, String zhangjie,
            String fee, String need_score) {
        this.article_id = article_id;
        this.cat_id = cat_id;
        this.title = title;
        this.content = content;
        this.zhangjie = zhangjie;
        this.fee = fee;
        this.need_score = need_score;
    }

    public String getArticle_id() {
        return article_id;
    }

    public String getCat_id() {
        return cat_id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getZhangjie() {
        return zhangjie;
    }

    public String getFee() {
        return fee;
    }

    public String getNeed_score() {
        return need_score;
    }

}
