package com.dalvatra.meiliwenhua.adapter;

/**
 * Type of the unused SheQuAdapter.lunListAdapter field.
 */
public class PingLunListAdapter {
}
