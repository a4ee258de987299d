package ak.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic access to one SQLite database: the managers hand it table names, where clauses with
 * "?" placeholders and their values, and read rows back through a {@link RowMapper}.
 */
public abstract class DatabaseHelper extends SQLiteOpenHelper {

    /** Turns the row the cursor stands on into one object. */
    public interface RowMapper<T> {
        T mapRow(Cursor cursor, int rowNum);
    }

    public DatabaseHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    public long insert(String table, ContentValues values) {
        return getWritableDatabase().insert(table, null, values);
    }

    /** Inserts all rows in one transaction; returns each row's id (-1 for a row that failed). */
    public long[] insert(String table, List<ContentValues> list) {
        SQLiteDatabase db = getWritableDatabase();
        long[] ids = new long[list.size()];
        db.beginTransaction();
        try {
            for (int i = 0; i < ids.length; i++) {
                ids[i] = db.insert(table, null, list.get(i));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return ids;
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return getWritableDatabase().update(table, values, whereClause, whereArgs);
    }

    /** Updates row i of the list with the i-th values and where arguments, in one transaction. */
    public int update(String table, List<ContentValues> values, String whereClause, List<String[]> whereArgs) {
        SQLiteDatabase db = getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (int i = 0; i < values.size(); i++) {
                count += db.update(table, values.get(i), whereClause, whereArgs.get(i));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    public int updateById(String table, String id, ContentValues values) {
        return update(table, values, "_id=?", new String[]{id});
    }

    public int deleteByField(String table, String field, String value) {
        return getWritableDatabase().delete(table, field + "=?", new String[]{value});
    }

    /** Deletes the rows whose field holds any of the values. */
    public int deleteByField(String table, String field, List<?> values) {
        List<String> args = new ArrayList<>();
        for (Object value : values) args.add(String.valueOf(value));
        return deleteByConditions(table, field + "=?", args);
    }

    public int deleteByCondition(String table, String whereClause, String[] whereArgs) {
        return getWritableDatabase().delete(table, whereClause, whereArgs);
    }

    /** Runs the one-placeholder where clause once for each argument, in one transaction. */
    public int deleteByConditions(String table, String whereClause, List<String> whereArgs) {
        SQLiteDatabase db = getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (String arg : whereArgs) {
                count += db.delete(table, whereClause, new String[]{arg});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    public int deleteAllDataInTable(String table) {
        return getWritableDatabase().delete(table, null, null);
    }

    public boolean isExistsByField(String table, String field, String value) {
        return isExistsBySQL("SELECT 1 FROM " + table + " WHERE " + field + "=? LIMIT 1", new String[]{value});
    }

    public boolean isExistsBySQL(String sql, String[] bindArgs) {
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, bindArgs)) {
            return cursor.moveToFirst();
        }
    }

    public int getCount(String sql, String[] bindArgs) {
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, bindArgs)) {
            return cursor.getCount();
        }
    }

    public <T> List<T> queryForList(RowMapper<T> rowMapper, String sql, String[] bindArgs) {
        List<T> list = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, bindArgs)) {
            while (cursor.moveToNext()) {
                list.add(rowMapper.mapRow(cursor, cursor.getPosition()));
            }
        }
        return list;
    }

    /** Maps the first row, or returns null when the query finds none. */
    public <T> T queryForObject(RowMapper<T> rowMapper, String sql, String[] bindArgs) {
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, bindArgs)) {
            return cursor.moveToFirst() ? rowMapper.mapRow(cursor, 0) : null;
        }
    }

    /** Closes the given database, or this helper's own when null. */
    public void closeDatabase(SQLiteDatabase database) {
        if (database != null) database.close();
        else close();
    }
}
