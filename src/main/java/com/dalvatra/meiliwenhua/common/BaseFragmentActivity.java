package com.dalvatra.meiliwenhua.common;

/**
 * Base of the family-B screens that host support fragments (getSupportFragmentManager); it has the
 * same shared members as BaseActivity.
 */
public class BaseFragmentActivity extends BaseActivity {
}
