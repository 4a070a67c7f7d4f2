/*
 * Declares tab count, current position and a view per position.
 */
package com.dalvatra.meiliwenhua.adapter;

import android.view.View;

public interface TabsAdapter {
   public int getCount();
   public int getPosition();
   public View getView(int position);
}
