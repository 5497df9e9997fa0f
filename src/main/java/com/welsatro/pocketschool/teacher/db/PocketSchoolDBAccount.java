/*
 * Stores saved logins in a SQLite table of account, password and school, keyed by an autoincrement
 * id. Each data method opens the writable database lazily into the shared db field and reuses that
 * handle until exit closes it. A caller can look up an id with queryByAccount and then choose
 * update or insert, while readAll returns every row. exit is meant to be the last call, because it
 * closes db and nulls the table and column names that the queries are built from.
 */
package com.welsatro.pocketschool.teacher.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welsatro.pocketschool.teacher.bean.AccountBean;

import java.util.LinkedList;

public class PocketSchoolDBAccount extends SQLiteOpenHelper {
	public static String DB_NAME = "pocketschoole.db";
	private static int CUR_VERSION = 1;
	/**
	 * Shared handle: null until the first data call opens it, and set back to null by exit.
	 */
	private SQLiteDatabase db;
	private String TAG = "PocketSchoolDB";
	private Context context;
	private String accoounts_tb = "accounts";
	private String accoount_key = "account";
	private String password_key = "password";
	private String school_key = "school";
	private String id_key = "id";

	public PocketSchoolDBAccount(Context context) {
		super(context, DB_NAME, null, CUR_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every column except id is NOT NULL, so inserting a null account, password or school
		// fails, and db.insert then returns -1.
		String sql = "CREATE TABLE if not exists " + accoounts_tb + "("
				+ id_key + " INTEGER PRIMARY KEY AUTOINCREMENT," + accoount_key
				+ " TEXT  NOT NULL," + password_key + " TEXT  NOT NULL, "
				+ school_key + " TEXT  NOT NULL )";
		// A failure is only logged, so the helper still opens without the table.
		try {
			db.execSQL(sql);
		} catch (Exception e) {
			Log.e(TAG, "*************onCreate*************" + "Exception ***************");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change discards all saved accounts before onCreate rebuilds the empty table.
		String sql = "drop table " + accoounts_tb;
		db.execSQL(sql);
		onCreate(db);
	}
	
	public void update(int id ,String account,String password,String school)
	{
		if (null == db) {
			db = this.getWritableDatabase();
		}
		ContentValues values = new ContentValues();
		values.put(accoount_key, account);
		values.put(password_key, password);
		values.put(school_key, school);
		// Matches on the literal column name id, the same as id_key; if no row has that id,
		// nothing changes.
		db.update(accoounts_tb,values,"id=?",new String[]{id + ""});
	}

	public void delete(int id){
		if (null == db) {
			db = this.getWritableDatabase();
		}
		db.delete(accoounts_tb, id_key + "=?", new String[] { id + "" });
	}
	
	/**
	 * Returns null, not an empty list, when the table has no rows. Otherwise one AccountBean per
	 * row is added in cursor order.
	 */
	public LinkedList<AccountBean> readAll() {
		LinkedList<AccountBean> list = null;
		if (null == db) {
			db = this.getWritableDatabase();
		}
		Cursor cursor = db.query(accoounts_tb, null, null, null, null, null,null);
		if (cursor != null && cursor.getCount() > 0) {
			list = new LinkedList<AccountBean>();
			cursor.moveToFirst();
			do {
				AccountBean tmp = new AccountBean();
				tmp.account = cursor.getString(cursor.getColumnIndex(accoount_key));
				tmp.password = cursor.getString(cursor.getColumnIndex(password_key));
				tmp.school = cursor.getString(cursor.getColumnIndex(school_key));
				tmp.id = cursor.getInt(cursor.getColumnIndex(id_key));
				list.add(tmp);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}

		return list;
	}


	/**
	 * Returns the id of the first row whose account equals the argument, or -1 when none matches.
	 */
	public int queryByAccount(String account) {
		int id = -1;
		if (null == db) {
			db = this.getWritableDatabase();
		}
		Cursor cursor = db.query(accoounts_tb, null, accoount_key + "=?",
				new String[] { account }, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			if (true == cursor.moveToFirst()) {
				id = cursor.getInt(cursor.getColumnIndex(id_key));
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return id;
	}

	/**
	 * Returns the new row id, or -1 if SQLite rejects the row.
	 */
	public long insert(String account,String password,String school)
	{
		if (null == db) {
			db = this.getWritableDatabase();
		}
		ContentValues values = new ContentValues();
		values.put(accoount_key, account);
		values.put(password_key, password);
		values.put(school_key, school);
		return db.insert(accoounts_tb, null, values);
	}

	
	/**
	 * After this call, any method that reopens db would build its SQL from null table and column
	 * names.
	 */
	public void exit() {
		if (null != db) {
			db.close();
			db = null;
		}
		accoounts_tb = null;
		accoount_key = null;
		password_key = null;
		id_key = null;
		TAG = null;
		context = null;
	}
	
}
