/*
 * Holds one row's image plus title, author and typename text views.
 */
package com.dalvatra.meiliwenhua.adapter;

import android.widget.ImageView;
import android.widget.TextView;

class Entity {
	ImageView image;
	TextView title;
	TextView author;
	TextView typename;
}
