package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for LitePal's DataSupport: a small object store over android.database.sqlite. Each
 * entity class gets a table named after its simple class name, made on first use, with a column
 * per non-static field (String as TEXT, numbers as INTEGER); the field id is the key. It declares
 * no instance field, so Gson sees only the entity's own fields.
 */
public class DataSupport {

    private static final String ID = "id";
    private static SQLiteDatabase tablesDatabase;
    private static final Set<Class<?>> createdTables = new HashSet<>();

    /** Inserts this object when its id is 0 and then sets the id, else updates its row. */
    public boolean save() {
        synchronized (DataSupport.class) {
            try {
                SQLiteDatabase db = prepare(getClass());
                ContentValues values = new ContentValues();
                Field idField = null;
                for (Field field : fields(getClass())) {
                    if (ID.equals(field.getName())) {
                        idField = field;
                    } else {
                        put(values, field.getName(), field.get(this));
                    }
                }
                int id = idField.getInt(this);
                if (id != 0) {
                    return db.update(table(getClass()), values, ID + " = ?", new String[]{String.valueOf(id)}) > 0;
                }
                long rowId = db.insert(table(getClass()), null, values);
                idField.setInt(this, (int) rowId);
                return rowId != -1;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static synchronized <T> List<T> findAll(Class<T> modelClass) {
        return query(modelClass, ID + " ASC", null);
    }

    /** The row with the highest id, or null when there is none. */
    public static synchronized <T> T findLast(Class<T> modelClass) {
        List<T> last = query(modelClass, ID + " DESC", "1");
        return last.isEmpty() ? null : last.get(0);
    }

    public static synchronized int deleteAll(Class<?> modelClass) {
        return prepare(modelClass).delete(table(modelClass), "1", null);
    }

    public static synchronized int updateAll(Class<?> modelClass, ContentValues values) {
        return prepare(modelClass).update(table(modelClass), columns(modelClass, values), null, null);
    }

    public static synchronized int update(Class<?> modelClass, ContentValues values, long id) {
        return prepare(modelClass).update(table(modelClass), columns(modelClass, values), ID + " = ?",
                new String[]{String.valueOf(id)});
    }

    private static <T> List<T> query(Class<T> modelClass, String orderBy, String limit) {
        List<T> result = new ArrayList<>();
        Cursor cursor = prepare(modelClass).query(table(modelClass), null, null, null, null, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                T object = modelClass.newInstance();
                for (Field field : fields(modelClass)) {
                    int index = cursor.getColumnIndex(field.getName());
                    if (field.getType() == String.class) {
                        field.set(object, cursor.getString(index));
                    } else {
                        field.setInt(object, cursor.getInt(index));
                    }
                }
                result.add(object);
            }
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return result;
    }

    /** Opens the database of the current context and makes the class's table on first use. */
    private static SQLiteDatabase prepare(Class<?> modelClass) {
        SQLiteDatabase db = LitePal.getDatabase();
        if (db != tablesDatabase) {
            tablesDatabase = db;
            createdTables.clear();
        }
        if (createdTables.add(modelClass)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table(modelClass)
                    + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : fields(modelClass)) {
                if (!ID.equals(field.getName())) {
                    sql.append(", ").append(field.getName())
                            .append(field.getType() == String.class ? " TEXT" : " INTEGER");
                }
            }
            db.execSQL(sql.append(')').toString());
        }
        return db;
    }

    private static String table(Class<?> modelClass) {
        return modelClass.getSimpleName();
    }

    private static List<Field> fields(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Field field : modelClass.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    /** The given values under the columns of the fields they name, matched without regard to case. */
    private static ContentValues columns(Class<?> modelClass, ContentValues values) {
        ContentValues columns = new ContentValues();
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            for (Field field : fields(modelClass)) {
                if (field.getName().equalsIgnoreCase(entry.getKey())) {
                    put(columns, field.getName(), entry.getValue());
                }
            }
        }
        return columns;
    }

    private static void put(ContentValues values, String column, Object value) {
        if (value == null) {
            values.putNull(column);
        } else {
            values.put(column, value.toString());
        }
    }
}
