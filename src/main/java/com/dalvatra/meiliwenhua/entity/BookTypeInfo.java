/*
 * Holds a book category that carries only its category id, a read-only String.
 */
package com.dalvatra.meiliwenhua.entity;

import java.io.Serializable;

// 图书分类
public class BookTypeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String cat_id;                  //分类id

    public String getCat_id() {
        return cat_id;
    }

}
