/*
 * Caches each login's contact list in its own SQLite file, one row per contact, each row tagged
 * with the owning login account. A row flattens the contact's fields together with one message
 * (fid, content, time and sender) taken from the first listterList entry. As in the account
 * helper, every method opens db lazily into a shared field, and exit closes it and nulls the
 * column names. readAllByPhone rebuilds the contacts for one login; deleteAllByLoginPhone and
 * insert let a caller replace that login's cache.
 */
package com.welsatro.pocketschool.teacher.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welsatro.pocketschool.teacher.bean.ContactorBean;
import com.welsatro.pocketschool.teacher.bean.NotifyBean;

import java.util.LinkedList;

public class PocketSchoolDBContactors extends SQLiteOpenHelper {
	public static String DB_NAME = "pocketschooledbcontactors.db";
	private static int CUR_VERSION = 1;
	/**
	 * Shared handle: opened by the first data call and set back to null by exit.
	 */
	private SQLiteDatabase db;
	private String TAG = "PocketSchoolDB";
	private Context context;
	private String contacts_tb = "contacts";
	private String account_key = "account";
	private String name_key = "name";
	private String rolename_key = "rolename";
	private String coursename_key = "coursename";
	private String fromuser_key = "fromuser";
	private String phone_key = "phone";
	private String pinyin_key = "pinyin";
	private String fid_key = "fid";
	private String content_key = "content";
	private String time_key = "time";	
	private String loginaccount_key = "loginaccount";
	private String sex_key = "sex";
	private String count_key = "count";
	private String id_key = "id";

	public PocketSchoolDBContactors(Context context) {
		super(context, DB_NAME, null, CUR_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// No column is NOT NULL, so fields that are not put are stored as NULL. Reading them with
		// getInt yields 0, which is why a contact with no message reads back with fid 0.
		String sql = "CREATE TABLE if not exists " + contacts_tb + 
				"("+ id_key + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ loginaccount_key + " TEXT ," 
				+ account_key + " TEXT  ," 
				+ name_key + " TEXT  , " 
				+ rolename_key + "  TEXT  , "
				+ coursename_key + "  TEXT  , " 
				+ phone_key + " TEXT  , " 
				+ pinyin_key + " TEXT , "
				+ sex_key + " INTEGER, " 
				+ count_key + " INTEGER, " 
				+ fid_key + " INTEGER  , "
				+ content_key + " TEXT,  "
				+ fromuser_key + " TEXT,"
				+ time_key + "  TEXT)";
		try {
			db.execSQL(sql);
		} catch (Exception e) {
			Log.e(TAG,
					"*************onCreate*************" + "Exception ***************");
		}
	}

	/**
	 * Empty, so a version bump keeps the existing table and rows as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
	}

	/**
	 * Rewrites the row with this id. count is not written, so the stored unread count stays as it
	 * was, and role and course are overwritten only when they are non-null.
	 */
	public void update(int id, String loginAccount, ContactorBean contactor) {
		if (null == db) {
			db = this.getWritableDatabase();
		}
		ContentValues values = new ContentValues();
		values.put(loginaccount_key, loginAccount);
		values.put(account_key, contactor.account);
		values.put(name_key, contactor.senderName);
		values.put(sex_key, contactor.sex);
		if(null != contactor.roleName)values.put(rolename_key, contactor.roleName);
		if(null != contactor.courseName)values.put(coursename_key, contactor.courseName);
		values.put(phone_key, contactor.senderPhone);
		values.put(pinyin_key, contactor.pinyin);
		// Only the first message is stored. With no messages, the earlier fid, content, time and
		// sender columns keep their old values.
		if(null != contactor.listterList && contactor.listterList.size() > 0)
		{
			NotifyBean tmp = contactor.listterList.getFirst();
			if(null != tmp)
			{
				values.put(fid_key, tmp.fid);
				// A null content or sendTime keeps the earlier column value, but fromUser is
				// written even when it is null.
				if(null != tmp.content)values.put( content_key, tmp.content);
				if(null != tmp.sendTime)values.put(time_key, tmp.sendTime);
				values.put(fromuser_key, tmp.fromUser);
			}
		}
		db.update(contacts_tb, values, id_key + "=?",
				new String[] { id + "" });
	}

	public void delete(int id) {
		if (null == db) {
			db = this.getWritableDatabase();
		}
		db.delete(contacts_tb, id_key + "=?", new String[] { id + "" });
	}
	
	
	/**
	 * Removes every cached contact whose loginaccount column equals the argument.
	 */
	public void deleteAllByLoginPhone(String loginAccount)
	{
		if (null == db) {
			db = this.getWritableDatabase();
		}
		db.delete(contacts_tb, loginaccount_key + "=?", new String[] { loginAccount });
	}
	
	/**
	 * Returns an empty list rather than null when the login has no rows.
	 */
	public LinkedList<ContactorBean> readAllByPhone(String loginAccount)
	{
		LinkedList<ContactorBean> list = null;
		if (null == db) {
			db = this.getWritableDatabase();
		}
		Cursor cursor = db.query(contacts_tb, null,loginaccount_key + "=?", new String[] { loginAccount }, null, null,null);
		if (cursor != null && cursor.getCount() > 0) {
			list = new LinkedList<ContactorBean>();
			cursor.moveToFirst();
			do {
				ContactorBean tmp = new ContactorBean();
				tmp.account  = cursor.getString(cursor.getColumnIndex(account_key));
				tmp.senderName = cursor.getString(cursor.getColumnIndex(name_key));
				tmp.db_id = cursor.getInt(cursor.getColumnIndex(id_key));
				tmp.roleName = cursor.getString(cursor.getColumnIndex(rolename_key));
				tmp.courseName = cursor.getString(cursor.getColumnIndex(coursename_key));
				tmp.senderPhone = cursor.getString(cursor.getColumnIndex(phone_key));
				tmp.pinyin = cursor.getString(cursor.getColumnIndex(pinyin_key));
				tmp.sex = cursor.getInt(cursor.getColumnIndex(sex_key));
				tmp.count = cursor.getInt(cursor.getColumnIndex(count_key));
				
				int fid = cursor.getInt(cursor.getColumnIndex(fid_key));
				// A fid of 0 or less, including a NULL column, means no stored message, so
				// listterList stays null.
				if(fid > 0)
				{
					NotifyBean listBean = new NotifyBean();
					listBean.fid = fid;
					listBean.content = cursor.getString(cursor.getColumnIndex(content_key));	
					listBean.sendTime = cursor.getString(cursor.getColumnIndex(time_key));	
					listBean.fromUser = cursor.getString(cursor.getColumnIndex(fromuser_key));
					Log.e(TAG, "读取fromUser=" + listBean.fromUser);
					tmp.listterList = new LinkedList<NotifyBean>();
					tmp.listterList.add(listBean);					
				}
				
				// addFirst reverses cursor order: rows read as A, B, C come back as C, B, A.
				list.addFirst(tmp);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		if(null == list)list = new LinkedList<ContactorBean>();
		return list;
	}

	/**
	 * Matches on the contact name across all logins, with no loginaccount filter. Returns the id
	 * of the first match, or -1.
	 */
	public int queryByName(String name) {
		int id = -1;
		if (null == db) {
			db = this.getWritableDatabase();
		}
		Cursor cursor = db.query(contacts_tb, null, name_key + "=?",
				new String[] { name }, null, null, null);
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
	 * Unlike update, this also writes count. The new row id from db.insert, or -1 on failure, is
	 * only logged and not returned.
	 */
	public void insert(ContactorBean contactor, String loginaccount) {
		if (null == db) {
			db = this.getWritableDatabase();
		}
		ContentValues values = new ContentValues();
		values.put(loginaccount_key, loginaccount);
		values.put(account_key, contactor.account);
		values.put(name_key, contactor.senderName);
		values.put(sex_key, contactor.sex);
		values.put(count_key, contactor.count);
		if(null != contactor.roleName)values.put(rolename_key, contactor.roleName);
		if(null != contactor.courseName)values.put(coursename_key, contactor.courseName);		
		values.put(phone_key, contactor.senderPhone);
		values.put(pinyin_key, contactor.pinyin);
		if(null != contactor.listterList && contactor.listterList.size() > 0)
		{
			NotifyBean tmp = contactor.listterList.getFirst();
			if(null != tmp)
			{
				values.put(fid_key, tmp.fid);
				if(null != tmp.content)values.put( content_key, tmp.content);
				if(null != tmp.sendTime)values.put(time_key, tmp.sendTime);
				values.put(fromuser_key, tmp.fromUser);
			}
		}
		long l = db.insert(contacts_tb, null, values);		
		Log.e(TAG, "db.insert =" + l);
	}

	/**
	 * Closes db and nulls the column-name fields used in queries, so this must be the last call on
	 * the helper.
	 */
	public void exit() {
		if (null != db) {
			db.close();
			db = null;
		}
		account_key = null;
		name_key = null;
		rolename_key = null;
		coursename_key = null;
		phone_key = null;
		pinyin_key = null;
		id_key = null;
		TAG = null;
		context = null;
	}
}
