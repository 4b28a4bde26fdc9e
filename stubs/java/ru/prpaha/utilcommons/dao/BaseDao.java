/*
 * Stand-in for the maker's utilcommons library, which no registry serves: one table of an SQLite
 * database, whose subclass creates it in setUp before the first use.
 */
package ru.prpaha.utilcommons.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

import ru.prpaha.utilcommons.domain.interfaces.IDomainObject;

public abstract class BaseDao<I extends IDomainObject<? extends Serializable>> {
	protected final String TABLE_NAME;
	private final Context context;
	private final String baseName;
	private SQLiteDatabase database;

	public BaseDao(Context context, String baseName, String tableName) {
		this.context = context;
		this.baseName = baseName;
		this.TABLE_NAME = tableName;
	}

	protected abstract void setUp();

	/**
	 * Opens the database on first use and runs setUp, which may itself call back in here.
	 */
	private synchronized SQLiteDatabase getDatabase() {
		if (database == null) {
			database = context.openOrCreateDatabase(baseName, Context.MODE_PRIVATE, null);
			setUp();
		}
		return database;
	}

	protected void executeSQL(String sql) {
		getDatabase().execSQL(sql);
	}

	/**
	 * @return the new row's id
	 */
	protected long save(ContentValues values) {
		return getDatabase().insertOrThrow(TABLE_NAME, null, values);
	}

	protected Cursor getCursor(String[] columns, String where, String orderBy) {
		return getDatabase().query(TABLE_NAME, columns, where, null, null, null, orderBy);
	}

	protected int update(ContentValues values, String where) {
		return getDatabase().update(TABLE_NAME, values, where, null);
	}

	public void delete(I object) {
		getDatabase().delete(TABLE_NAME, "_id=?", new String[] { String.valueOf(object.getId()) });
	}

	public void delete(String where) {
		getDatabase().delete(TABLE_NAME, where, null);
	}
}
