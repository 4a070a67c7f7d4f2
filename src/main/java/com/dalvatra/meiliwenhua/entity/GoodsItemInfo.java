/*
 * Wraps a single product id for a shop list entry; unlike the detail class it has a setter, so
 * code can build one directly.
 */
package com.dalvatra.meiliwenhua.entity;

import java.io.Serializable;

// 商城商品列表项
public class GoodsItemInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;                      //商品id

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
