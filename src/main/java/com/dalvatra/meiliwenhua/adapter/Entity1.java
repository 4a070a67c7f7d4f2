/*
 * Caches one goods row's image, title, price and checkbox views.
 */
package com.dalvatra.meiliwenhua.adapter;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

class Entity1 {
	ImageView image;
	TextView title;
	TextView price;
	CheckBox checkBox;
}
