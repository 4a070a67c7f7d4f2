/*
 * Activity with no code of its own; it only inherits Activity's default behaviour.
 */
package com.dalvatra.meiliwenhua.textreader;

import android.app.Activity;

public class SetingActivity extends Activity {
}
