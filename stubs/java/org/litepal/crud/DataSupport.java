package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for LitePal's DataSupport: a small object store over android.database.sqlite.
 *
 * <p>Each entity class gets a table named after its simple class name, with one column per
 * non-static, non-transient field of type String (TEXT), int/long/boolean (INTEGER) or their
 * boxed forms. The field {@code id} is the INTEGER PRIMARY KEY AUTOINCREMENT. Other field types
 * are not stored.
 *
 * <p>This class declares no instance field, so Gson sees only the entity's own fields.
 */
public class DataSupport {

    private static final String ID = "id";

    /** The database the table cache below belongs to; a new database clears the cache. */
    private static SQLiteDatabase sTablesDatabase;
    private static final Set<Class<?>> sCreatedTables = new HashSet<Class<?>>();

    // ---------------------------------------------------------------- instance API

    /**
     * Inserts this object when its id field is 0 (and then sets the id), else updates the row
     * with that id. If no row has that id any more (e.g. after deleteAll), the object is inserted
     * again under its id. Returns true on success.
     */
    public boolean save() {
        synchronized (DataSupport.class) {
            try {
                Class<?> type = getClass();
                SQLiteDatabase db = prepare(type);
                List<Field> fields = persistentFields(type);
                Field idField = null;
                ContentValues values = new ContentValues();
                for (Field field : fields) {
                    if (ID.equalsIgnoreCase(field.getName())) {
                        idField = field;
                        continue;
                    }
                    putFieldValue(values, field, field.get(this));
                }
                Object idValue = idField == null ? null : idField.get(this);
                long id = idValue instanceof Number ? ((Number) idValue).longValue() : 0;
                String table = quote(tableName(type));
                if (id > 0) {
                    int changed = values.size() == 0
                            ? countRows(db, type, id)
                            : db.update(table, values, quote(ID) + " = ?",
                                    new String[]{String.valueOf(id)});
                    if (changed > 0) {
                        return true;
                    }
                    values.put(quote(ID), id);
                    return db.insert(table, null, values) != -1;
                }
                long rowId = values.size() == 0
                        ? db.insert(table, quote(ID), values)
                        : db.insert(table, null, values);
                if (rowId == -1) {
                    return false;
                }
                if (idField != null) {
                    setIdValue(idField, this, rowId);
                }
                return true;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (RuntimeException e) {
                android.util.Log.e("DataSupport", "save failed", e);
                return false;
            }
        }
    }

    // ---------------------------------------------------------------- static API

    /** All rows of the class's table, ordered by id; never null. */
    public static synchronized <T> List<T> findAll(Class<T> modelClass) {
        SQLiteDatabase db = prepare(modelClass);
        Cursor cursor = db.query(quote(tableName(modelClass)), null, null, null, null, null,
                quote(ID) + " ASC");
        List<T> result = new ArrayList<T>();
        try {
            List<Field> fields = persistentFields(modelClass);
            while (cursor.moveToNext()) {
                result.add(readRow(modelClass, fields, cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /** The row with the highest id, or null when the table is empty. */
    public static synchronized <T> T findLast(Class<T> modelClass) {
        SQLiteDatabase db = prepare(modelClass);
        Cursor cursor = db.query(quote(tableName(modelClass)), null, null, null, null, null,
                quote(ID) + " DESC", "1");
        try {
            if (cursor.moveToFirst()) {
                return readRow(modelClass, persistentFields(modelClass), cursor);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /** Deletes every row of the class's table; returns the number of rows deleted. */
    public static synchronized int deleteAll(Class<?> modelClass) {
        SQLiteDatabase db = prepare(modelClass);
        return db.delete(quote(tableName(modelClass)), "1", null);
    }

    /**
     * Updates every row of the class's table. Keys match field names without regard to case;
     * keys that match no stored field (and the id) are ignored. Returns the number of rows changed.
     */
    public static synchronized int updateAll(Class<?> modelClass, ContentValues values) {
        SQLiteDatabase db = prepare(modelClass);
        ContentValues mapped = mapValues(modelClass, values);
        if (mapped.size() == 0) {
            return 0;
        }
        return db.update(quote(tableName(modelClass)), mapped, null, null);
    }

    /** Updates the row with the given id, like updateAll; returns the number of rows changed. */
    public static synchronized int update(Class<?> modelClass, ContentValues values, long id) {
        SQLiteDatabase db = prepare(modelClass);
        ContentValues mapped = mapValues(modelClass, values);
        if (mapped.size() == 0) {
            return 0;
        }
        return db.update(quote(tableName(modelClass)), mapped, quote(ID) + " = ?",
                new String[]{String.valueOf(id)});
    }

    // ---------------------------------------------------------------- internals

    private static int countRows(SQLiteDatabase db, Class<?> type, long id) {
        Cursor cursor = db.query(quote(tableName(type)), new String[]{quote(ID)},
                quote(ID) + " = ?", new String[]{String.valueOf(id)}, null, null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /** Opens the database and makes sure the class's table exists with all its columns. */
    private static synchronized SQLiteDatabase prepare(Class<?> type) {
        SQLiteDatabase db = LitePal.getDatabase();
        if (db != sTablesDatabase) {
            sTablesDatabase = db;
            sCreatedTables.clear();
        }
        if (!sCreatedTables.contains(type)) {
            createTable(db, type);
            sCreatedTables.add(type);
        }
        return db;
    }

    private static void createTable(SQLiteDatabase db, Class<?> type) {
        String table = tableName(type);
        List<Field> fields = persistentFields(type);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(quote(table)).append(" (")
                .append(quote(ID)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : fields) {
            if (ID.equalsIgnoreCase(field.getName())) {
                continue;
            }
            sql.append(", ").append(quote(field.getName())).append(' ')
                    .append(columnType(field.getType()));
        }
        sql.append(')');
        db.execSQL(sql.toString());

        // A table made by an older version of the class gets the columns it lacks.
        Set<String> existing = new HashSet<String>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + quote(table) + ")", null);
        try {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                existing.add(cursor.getString(nameIndex).toLowerCase(Locale.ROOT));
            }
        } finally {
            cursor.close();
        }
        for (Field field : fields) {
            if (!existing.contains(field.getName().toLowerCase(Locale.ROOT))) {
                db.execSQL("ALTER TABLE " + quote(table) + " ADD COLUMN "
                        + quote(field.getName()) + ' ' + columnType(field.getType()));
            }
        }
    }

    private static String tableName(Class<?> type) {
        return type.getSimpleName();
    }

    private static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    private static boolean isStoredType(Class<?> t) {
        return t == String.class
                || t == int.class || t == Integer.class
                || t == long.class || t == Long.class
                || t == boolean.class || t == Boolean.class;
    }

    private static boolean isIdType(Class<?> t) {
        return t == int.class || t == Integer.class || t == long.class || t == Long.class;
    }

    private static String columnType(Class<?> t) {
        return t == String.class ? "TEXT" : "INTEGER";
    }

    /**
     * Non-static, non-transient fields of a stored type, from the class and its superclasses up to
     * DataSupport (subclass fields first; a field name hides the same name further up).
     */
    private static List<Field> persistentFields(Class<?> type) {
        List<Field> result = new ArrayList<Field>();
        Set<String> seen = new HashSet<String>();
        for (Class<?> c = type; c != null && c != DataSupport.class && c != Object.class;
                c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()) {
                    continue;
                }
                if (!isStoredType(field.getType())) {
                    continue;
                }
                if (ID.equalsIgnoreCase(field.getName()) && !isIdType(field.getType())) {
                    continue;
                }
                if (!seen.add(field.getName().toLowerCase(Locale.ROOT))) {
                    continue;
                }
                field.setAccessible(true);
                result.add(field);
            }
        }
        return result;
    }

    /** Puts a field value into values under the field's (quoted) column name. */
    private static void putFieldValue(ContentValues values, Field field, Object value) {
        String column = quote(field.getName());
        Class<?> t = field.getType();
        if (value == null) {
            values.putNull(column);
        } else if (t == String.class) {
            values.put(column, (String) value);
        } else if (t == boolean.class || t == Boolean.class) {
            values.put(column, ((Boolean) value) ? 1L : 0L);
        } else {
            values.put(column, ((Number) value).longValue());
        }
    }

    /** Maps caller keys (any case) to the real columns, converting values to the field types. */
    private static ContentValues mapValues(Class<?> type, ContentValues values) {
        ContentValues mapped = new ContentValues();
        if (values == null) {
            return mapped;
        }
        Map<String, Field> byName = new HashMap<String, Field>();
        for (Field field : persistentFields(type)) {
            byName.put(field.getName().toLowerCase(Locale.ROOT), field);
        }
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            String key = entry.getKey();
            if (key == null) {
                continue;
            }
            Field field = byName.get(key.toLowerCase(Locale.ROOT));
            if (field == null || ID.equalsIgnoreCase(field.getName())) {
                continue;
            }
            putFieldValue(mapped, field, convert(entry.getValue(), field.getType()));
        }
        return mapped;
    }

    /** Converts a caller value to the Java type of a field (null stays null). */
    private static Object convert(Object value, Class<?> t) {
        if (value == null) {
            return null;
        }
        if (t == String.class) {
            if (value instanceof byte[]) {
                return new String((byte[]) value);
            }
            return String.valueOf(value);
        }
        if (t == boolean.class || t == Boolean.class) {
            if (value instanceof Boolean) {
                return value;
            }
            if (value instanceof Number) {
                return ((Number) value).longValue() != 0;
            }
            String s = String.valueOf(value).trim();
            return "true".equalsIgnoreCase(s) || "1".equals(s);
        }
        // int / long
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        }
        String s = String.valueOf(value).trim();
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(s);
            } catch (NumberFormatException e2) {
                return 0L;
            }
        }
    }

    private static <T> T readRow(Class<T> type, List<Field> fields, Cursor cursor) {
        T object = newInstance(type);
        try {
            for (Field field : fields) {
                int index = cursor.getColumnIndex(field.getName());
                if (index < 0) {
                    continue;
                }
                Class<?> t = field.getType();
                if (cursor.isNull(index)) {
                    if (!t.isPrimitive()) {
                        field.set(object, null);
                    }
                    continue;
                }
                if (t == String.class) {
                    field.set(object, cursor.getString(index));
                } else if (t == int.class || t == Integer.class) {
                    field.set(object, cursor.getInt(index));
                } else if (t == long.class || t == Long.class) {
                    field.set(object, cursor.getLong(index));
                } else if (t == boolean.class || t == Boolean.class) {
                    field.set(object, cursor.getLong(index) != 0);
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return object;
    }

    private static void setIdValue(Field idField, Object target, long id)
            throws IllegalAccessException {
        Class<?> t = idField.getType();
        if (t == int.class || t == Integer.class) {
            idField.set(target, (int) id);
        } else if (t == long.class || t == Long.class) {
            idField.set(target, id);
        }
    }

    private static <T> T newInstance(Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Cannot create " + type.getName()
                    + "; it needs a no-argument constructor", e);
        }
    }
}
