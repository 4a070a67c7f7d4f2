/*
 * Same four view slots, kept per goods row by IntegralGoodsAdapter.
 */
package com.dalvatra.meiliwenhua.adapter;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

class Entity2 {
	ImageView image;
	TextView title;
	TextView price;
	CheckBox checkBox;
}
