/*
 * Stores every received notification as its own row, identified in practice by account, type and
 * the notification's fid, in a separate SQLite database. insert adds rows, and
 * queryByAccountFidBefore pages them out with the largest fid first. queryByAccountMaxFid and
 * queryDBIdByFid report what is already stored, and the two update methods change a row's receipt
 * or audit status in place. Every method shares one lazily opened writable database held in db,
 * which exit closes.
 */
package com.welsatro.pocketschool.teacher.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welsatro.pocketschool.teacher.bean.NotifyBean;

import java.util.LinkedList;

public class PocketSchoolDBNotifactions extends SQLiteOpenHelper {

	private SQLiteDatabase db;

	public static String DB_NAME = "Notifactions.db";
	/**
	 * Raising this makes onUpgrade drop the table, so every stored notification is lost.
	 */
	private static int CUR_VERSION = 1;

	private String TAG = "PocketSchoolDBNotifactions";

	private String notifactions_tb = "notifactions";

	private String id_key = "id";
	private String type_key = "type";
	private String accoount_key = "account";
	private String fid_key = "fid";
	private String status_key = "status";
	private String title_key = "title";
	private String content_key = "content";
	private String fromuser_key = "fromuser";
	private String sendtime_key = "sendtime";
	private String typestatus_key = "typestatus";
	private String fisaudit_key = "fisaudit";
	private String receiptstatus_key = "receiptstatus";
	private String phone_key = "phone";	

	private Context context;

	public PocketSchoolDBNotifactions(Context context) {
		super(context, DB_NAME, null, CUR_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE if not exists notifactions("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT,type int, account TEXT  NOT NULL,fid int, "
				+ "status int,  title TEXT, content TEXT, fromuser  TEXT, sendtime TEXT, "
				+ "typestatus int, fisaudit int,  receiptstatus int, phone TEXT)";
		try {
			db.execSQL(sql);
		} catch (Exception e) {
			Log.e(TAG,
					"*************onCreate*************Exception ***************");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change deletes all rows before onCreate rebuilds the table empty.
		String sql = "drop table notifactions";
		db.execSQL(sql);
		onCreate(db);
	}

	/**
	 * Sets receiptstatus on each row that matches account, type and fid; when nothing matches, no
	 * row changes and no error is raised.
	 */
	public void updateReciptStatus(String account, int type, int fid, int status) {
		if (db == null) {
			db = getWritableDatabase();
		}
		ContentValues contentValues = new ContentValues();
		contentValues.put(receiptstatus_key, status);
		db.update(notifactions_tb, contentValues, accoount_key + " =? and "
				+ type_key + " =? and " + fid_key + "=?", new String[] {
				account, type + "", fid + "" });
	}

	public void delete(int id) {
		if (db == null) {
			db = getWritableDatabase();
		}
		db.delete(notifactions_tb, "id=?", new String[] { id + "" });
	}

	public void deleteAllByAccountType(String account, int type) {
		if (db == null) {
			db = getWritableDatabase();
		}
		db.delete(notifactions_tb, accoount_key + "=? and " + type_key
				+ "=? ", new String[] { account, type + "" });
	}

	/**
	 * The status argument is written into the fisaudit column, not the status column, for rows
	 * that match account, type and fid.
	 */
	public void updateAuditingMsgByAccountType(String account, int type,
			int fid, int status) {
		if (db == null) {
			db = getWritableDatabase();
		}
		ContentValues contentValues = new ContentValues();
		contentValues.put(fisaudit_key, status);
		db.update(notifactions_tb, contentValues, accoount_key + " =? and "
				+ type_key + " =? and " + fid_key + "=?", new String[] {
				account, type + "", fid + "" });
	}

	/**
	 * Returns up to num rows for the account and type, ordered by fid descending, or null when
	 * none match. A fid above 0 pages backwards: with fid 50 and num 10 the result is the ten
	 * largest fids below 50. A fid of 0 or less gives the newest num rows.
	 */
	public LinkedList<NotifyBean> queryByAccountFidBefore(String account,
			int type, int fid, int num) {
		LinkedList<NotifyBean> list = null;
		if (db == null) {
			db = getWritableDatabase();
		}
		Cursor cursor;
		if (fid > 0) {
			// num is appended to the ORDER BY text as a LIMIT, so a num of 0 matches no rows and
			// the method returns null.
			cursor = db.query(notifactions_tb, null, accoount_key
					+ "=? and " + type_key + "=? and " + fid_key + "<?",
					new String[] { account, type + "", fid + "" }, null, null,
					fid_key + " desc limit " + num);

		} else {
			cursor = db.query(notifactions_tb, null, accoount_key
					+ "=? and " + type_key + "=? ",
					new String[] { account, type + "" }, null, null, fid_key
							+ " desc limit " + num);
		}

		if (null != cursor && cursor.getCount() > 0) {
			cursor.moveToFirst();

			list = new LinkedList<NotifyBean>();
			do {
				NotifyBean notify = new NotifyBean();
				notify.db_id = cursor.getInt(cursor.getColumnIndex(id_key));
				notify.title = cursor.getString(cursor
						.getColumnIndex(title_key));
				notify.fromUser = cursor.getString(cursor
						.getColumnIndex(fromuser_key));
				notify.content = cursor.getString(cursor
						.getColumnIndex(content_key));
				notify.sendTime = cursor.getString(cursor
						.getColumnIndex(sendtime_key));
				notify.status = cursor.getInt(cursor.getColumnIndex(status_key));
				notify.fid = cursor.getInt(cursor.getColumnIndex(fid_key));
				notify.typeStatus = cursor.getInt(cursor
						.getColumnIndex(typestatus_key));
				notify.fisaudit = cursor.getInt(cursor
						.getColumnIndex(fisaudit_key));

				notify.receiptStatus = cursor.getInt(cursor
						.getColumnIndex(receiptstatus_key));
				notify.sendPhone = cursor.getString(cursor
						.getColumnIndex(phone_key));
					list.add(notify);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
			cursor.deactivate();
		}
		return list;
	}

	/**
	 * max() always yields one row; with no matching rows its value is NULL, which getInt reads as
	 * 0. That 0 is mapped to -1 to mean nothing is stored, so a stored fid of 0 is also reported
	 * as -1.
	 */
	public int queryByAccountMaxFid(String account, int type) {
		int max = -1;
		if (db == null) {
			db = getWritableDatabase();
		}
		Cursor cursor = db.rawQuery("select max(" + fid_key + ") from "
				+ notifactions_tb + " where " + accoount_key + "=? and "
				+ type_key + "=? ", new String[] { account, type + "" });
		if (null != cursor && cursor.getCount() > 0) {
			cursor.moveToFirst();
			max = cursor.getInt(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		if (max == 0) {
			max = -1;
		}
		return max;
	}

	/**
	 * The value read back is the fid column, so a match returns the fid passed in and no match
	 * returns -1; the result works as an existence test rather than a row id.
	 */
	public int queryDBIdByFid(String account, int type, int fid) {
		int id = -1;
		if (db == null) {
			db = getWritableDatabase();
		}
		Cursor cursor = db.rawQuery("select " + fid_key + " from "
				+ notifactions_tb + " where " + accoount_key + "=? and "
				+ type_key + "=?  and " + fid_key + "=?", new String[] {
				account, type + "", fid + "" });
		if (null != cursor && cursor.getCount() > 0) {
			cursor.moveToFirst();
			id = cursor.getInt(0);
		}
		if (cursor != null) {
			cursor.close();
		}
		return id;

	}

	/**
	 * notify must be non-null, since every field is read from it. Nothing here prevents a second
	 * row with the same account, type and fid. Returns the new row id, or -1 if the insert fails.
	 */
	public long insert(String account, int type, NotifyBean notify) {
		if (db == null) {
			db = getWritableDatabase();
		}
		ContentValues contentValues = new ContentValues();
		contentValues.put(accoount_key, account);
		contentValues.put(type_key, type);
		contentValues.put(fid_key, notify.fid);
		contentValues.put(status_key, notify.status);
		contentValues.put(title_key, notify.title);
		contentValues.put(fromuser_key, notify.fromUser);
		contentValues.put(content_key, notify.content);
		contentValues.put(sendtime_key, notify.sendTime);
		contentValues.put(typestatus_key, notify.typeStatus);
		contentValues.put(fisaudit_key, notify.fisaudit);

		contentValues.put(receiptstatus_key, notify.receiptStatus);
		contentValues.put(phone_key, notify.sendPhone);			
		return db.insert(notifactions_tb, null, contentValues);
	}

	/**
	 * Closes the shared database and nulls the column-name fields that every query builds its SQL
	 * from, so this should be the last call on an instance.
	 */
	public void exit() {
		if (null != db) {
			db.close();
			db = null;
		}
		notifactions_tb = null;
		id_key = null;
		accoount_key = null;
		type_key = null;
		fid_key = null;
		status_key = null;
		title_key = null;
		content_key = null;
		fromuser_key = null;
		sendtime_key = null;
		typestatus_key = null;

		fisaudit_key = null;

		receiptstatus_key = null;

		phone_key = null;
		TAG = null;
		context = null;
	}

}
