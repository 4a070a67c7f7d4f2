// Replaces afinal's com.wangli.FinalDb: keeps plain entity objects in SQLite with afinal's rules
// (table = class name with '.' -> '_', id field "id"/"_id", one column per simple-typed field).
package com.wangli;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FinalDb {

	private static final String TAG = "FinalDb";

	private final SQLiteDatabase db;
	private final boolean debug;
	private final HashMap<Class<?>, Table> tables = new HashMap<Class<?>, Table>();

	private FinalDb(Context context, String dbName, boolean debug) {
		this.db = new SQLiteOpenHelper(context, dbName, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		this.debug = debug;
	}

	/**
	 * Each call opens its own helper, connection and table cache, whereas afinal's FinalDb hands
	 * back one shared instance per database name. Each method locks only its own instance, so two
	 * instances on one file do not serialize against each other.
	 */
	public static FinalDb create(Context context, String dbName, boolean debug) {
		return new FinalDb(context, dbName, debug);
	}

	public synchronized <T> List<T> findAll(Class<T> clazz) {
		Table table = table(clazz);
		return query(table, "SELECT * FROM \"" + table.name + "\" ORDER BY rowid");
	}

	/** where is a raw SQL fragment, as the caller wrote it. */
	public synchronized <T> List<T> findAllByWhere(Class<T> clazz, String where) {
		Table table = table(clazz);
		return query(table, "SELECT * FROM \"" + table.name + "\" WHERE " + where);
	}

	/** INSERT; an integer id is left to AUTOINCREMENT and the new id is set on the entity. Throws on an SQL error. */
	public synchronized void save(Object entity) {
		Table table = table(entity.getClass());
		ContentValues values = values(table, entity);
		if (!table.autoId) {
			put(values, table.id, entity);
		}
		log("INSERT INTO " + table.name + " " + values);
		long rowId = db.insertOrThrow("\"" + table.name + "\"", null, values);
		if (table.autoId) {
			try {
				Class<?> type = table.id.getType();
				if (type == int.class || type == Integer.class) {
					table.id.set(entity, (int) rowId);
				} else {
					table.id.set(entity, rowId);
				}
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** UPDATE every column of the row whose id is the entity's id. */
	public synchronized void update(Object entity) {
		Table table = table(entity.getClass());
		Object id = get(table.id, entity);
		if (id == null) {
			throw new IllegalArgumentException("update: " + entity.getClass().getName() + " has no id");
		}
		ContentValues values = values(table, entity);
		log("UPDATE " + table.name + " SET " + values + " WHERE " + table.id.getName() + "=" + id);
		db.update("\"" + table.name + "\"", values, "\"" + table.id.getName() + "\"=?",
				new String[] { String.valueOf(id) });
	}

	public synchronized void deleteAll(Class<?> clazz) {
		Table table = table(clazz);
		log("DELETE FROM " + table.name);
		db.delete("\"" + table.name + "\"", null, null);
	}

	public synchronized void deleteById(Class<?> clazz, Object id) {
		Table table = table(clazz);
		log("DELETE FROM " + table.name + " WHERE " + table.id.getName() + "=" + id);
		db.delete("\"" + table.name + "\"", "\"" + table.id.getName() + "\"=?", new String[] { String.valueOf(id) });
	}

	/** where is a raw SQL fragment, as the caller wrote it. */
	public synchronized void deleteByWhere(Class<?> clazz, String where) {
		Table table = table(clazz);
		log("DELETE FROM " + table.name + " WHERE " + where);
		db.delete("\"" + table.name + "\"", where, null);
	}

	private static class Table {
		Class<?> clazz;
		String name;
		Field id;
		boolean autoId;
		List<Field> columns = new ArrayList<Field>();
	}

	/** The class's table, created on first use. */
	private Table table(Class<?> clazz) {
		Table table = tables.get(clazz);
		if (table != null) {
			return table;
		}
		table = new Table();
		// The name always comes from the class name. An @Table annotation, which afinal would use
		// for the table name, is ignored here.
		table.name = clazz.getName().replace('.', '_');
		table.clazz = clazz;
		Set<String> names = new HashSet<String>();
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int mod = f.getModifiers();
				// Fields of any type that isn't simple are skipped. afinal's one-to-many and
				// many-to-one relation fields are therefore neither stored nor loaded here.
				if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic() || !isSimple(f.getType())
						|| !names.add(f.getName())) {
					continue;
				}
				f.setAccessible(true);
				table.columns.add(f);
			}
		}
		// The id is found by field name only, with "id" checked before "_id". An @Id annotation,
		// which afinal also accepts, plays no part here.
		for (String idName : new String[] { "id", "_id" }) {
			for (Field f : table.columns) {
				if (table.id == null && f.getName().equals(idName)) {
					table.id = f;
				}
			}
		}
		if (table.id == null) {
			throw new IllegalArgumentException(clazz.getName() + " has no id field");
		}
		table.columns.remove(table.id);
		Class<?> idType = table.id.getType();
		table.autoId = idType == int.class || idType == Integer.class || idType == long.class || idType == Long.class;
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + table.name + "\" (\"" + table.id.getName()
				+ "\" " + (table.autoId ? "INTEGER PRIMARY KEY AUTOINCREMENT" : "TEXT PRIMARY KEY"));
		for (Field f : table.columns) {
			sql.append(", \"").append(f.getName()).append("\" ").append(sqlType(f.getType()));
		}
		sql.append(")");
		log(sql.toString());
		db.execSQL(sql.toString());
		tables.put(clazz, table);
		return table;
	}

	private static boolean isSimple(Class<?> type) {
		return type.isPrimitive() || type == String.class || type == Integer.class || type == Long.class
				|| type == Short.class || type == Byte.class || type == Float.class || type == Double.class
				|| type == Boolean.class || type == Character.class || Date.class.isAssignableFrom(type);
	}

	private static String sqlType(Class<?> type) {
		if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
			return "REAL";
		}
		if (type == String.class || type == char.class || type == Character.class) {
			return "TEXT";
		}
		return "INTEGER";
	}

	private ContentValues values(Table table, Object entity) {
		ContentValues values = new ContentValues();
		for (Field f : table.columns) {
			put(values, f, entity);
		}
		return values;
	}

	private static void put(ContentValues values, Field f, Object entity) {
		Object v = get(f, entity);
		String key = "\"" + f.getName() + "\"";
		if (v == null) {
			values.putNull(key);
		} else if (v instanceof String || v instanceof Character) {
			values.put(key, v.toString());
		} else if (v instanceof Boolean) {
			values.put(key, ((Boolean) v) ? 1 : 0);
		} else if (v instanceof Date) {
			values.put(key, ((Date) v).getTime());
		} else if (v instanceof Float || v instanceof Double) {
			values.put(key, ((Number) v).doubleValue());
		} else {
			values.put(key, ((Number) v).longValue());
		}
	}

	private static Object get(Field f, Object entity) {
		try {
			return f.get(entity);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> query(Table table, String sql) {
		log(sql);
		List<T> list = new ArrayList<T>();
		List<Field> fields = new ArrayList<Field>(table.columns);
		fields.add(table.id);
		Cursor cursor = db.rawQuery(sql, null);
		try {
			Constructor<?> constructor = table.clazz.getDeclaredConstructor();
			constructor.setAccessible(true);
			while (cursor.moveToNext()) {
				Object entity = constructor.newInstance();
				for (Field f : fields) {
					int index = cursor.getColumnIndex(f.getName());
					if (index >= 0) {
						read(cursor, index, f, entity);
					}
				}
				list.add((T) entity);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		} finally {
			cursor.close();
		}
		return list;
	}

	private static void read(Cursor cursor, int index, Field f, Object entity) throws IllegalAccessException {
		Class<?> type = f.getType();
		if (cursor.isNull(index)) {
			if (!type.isPrimitive()) {
				f.set(entity, null);
			}
		} else if (type == String.class) {
			f.set(entity, cursor.getString(index));
		} else if (type == int.class || type == Integer.class) {
			f.set(entity, cursor.getInt(index));
		} else if (type == long.class || type == Long.class) {
			f.set(entity, cursor.getLong(index));
		} else if (type == short.class || type == Short.class) {
			f.set(entity, cursor.getShort(index));
		} else if (type == byte.class || type == Byte.class) {
			f.set(entity, (byte) cursor.getInt(index));
		} else if (type == float.class || type == Float.class) {
			f.set(entity, cursor.getFloat(index));
		} else if (type == double.class || type == Double.class) {
			f.set(entity, cursor.getDouble(index));
		} else if (type == boolean.class || type == Boolean.class) {
			f.set(entity, cursor.getInt(index) != 0);
		} else if (type == char.class || type == Character.class) {
			String s = cursor.getString(index);
			if (s.length() > 0) {
				f.set(entity, s.charAt(0));
			}
		} else if (Date.class.isAssignableFrom(type)) {
			long time = cursor.getLong(index);
			try {
				f.set(entity, type.getConstructor(long.class).newInstance(time));
			} catch (ReflectiveOperationException e) {
				f.set(entity, new Date(time));
			}
		}
	}

	private void log(String sql) {
		if (debug) {
			Log.d(TAG, sql);
		}
	}
}
