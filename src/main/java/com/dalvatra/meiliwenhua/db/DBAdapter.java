package com.dalvatra.meiliwenhua.db;

/**
 * Type of the unused MyGlobal.dbAdp field.
 */
public class DBAdapter {
}
