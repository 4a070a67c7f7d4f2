/*
 * Holds one region at any level (province, city or district) as an id and a name, both read-only.
 */
package com.dalvatra.meiliwenhua.entity;

import java.io.Serializable;

// 地区（省、市、区）
public class AddressInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String region_id;               //地区id
    private String region_name;             //地区名

    public String getRegion_id() {
        return region_id;
    }

    public String getRegion_name() {
        return region_name;
    }

}
