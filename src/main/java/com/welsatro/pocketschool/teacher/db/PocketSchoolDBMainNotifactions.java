/*
 * Keeps one summary row per account and notification category (types 1 to 6) in its own SQLite
 * database, holding the category's hide flag, its count and at most one notification.
 * saveMainAllNotify walks the six types, finds each row with queryDBIdByAccount and then calls
 * update or insert. getAllNotify walks the same types and rebuilds the bean with queryDetailByDBId
 * and queryIsHideByDBId. Every method shares one lazily opened writable database held in db.
 */
package com.welsatro.pocketschool.teacher.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welsatro.pocketschool.teacher.bean.AllNotifyBean;
import com.welsatro.pocketschool.teacher.bean.NotifyBean;
import com.welsatro.pocketschool.teacher.bean.NotifyListBean;

import java.util.LinkedList;

public class PocketSchoolDBMainNotifactions extends SQLiteOpenHelper {

	/**
	 * Opened by the first method that needs it and reused by all later calls until exit closes it
	 * and sets it back to null.
	 */
	private SQLiteDatabase db;

	public static String DB_NAME = "LatestNotifactions.db";
	/**
	 * Raising this makes onUpgrade run, which drops the table and every saved summary.
	 */
	private static int CUR_VERSION = 1;

	private String TAG = "PocketSchoolDBNotifactions";

	private String notifactions_tb = "latestnotifactions";

	private String id_key = "id";
	private String type_key = "type";
	private String accoount_key = "account";
	private String fid_key = "fid";
	private String title_key = "title";
	private String content_key = "content";
	private String fromuser_key = "fromuser";
	private String sendtime_key = "sendtime";
	private String typestatus_key = "typestatus";
	private String ishide_key = "ishide";
	private String count_key = "count";

	private Context context;

	public PocketSchoolDBMainNotifactions(Context context) {
		super(context, DB_NAME, null, CUR_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE if not exists latestnotifactions("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT,type int, account TEXT  NOT NULL, count int,"
				+ "ishide int, fid int,   title TEXT, content TEXT, fromuser  TEXT, sendtime TEXT, "
				+ "typestatus int)";
		// Errors are only logged, so a failed create leaves no table and the problem first shows
		// up at a later query.
		try {
			db.execSQL(sql);
		} catch (Exception e) {
			Log.e(TAG,
					"*************onCreate*************Exception ***************");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every upgrade discards all stored rows; onCreate then rebuilds the table empty.
		String sql = "drop table latestnotifactions";
		db.execSQL(sql);
		onCreate(db);
	}

	public void delete(int id) {
		if (db == null) {
			db = getWritableDatabase();
		}
		db.delete(notifactions_tb, "id=?", new String[] { id + "" });
	}

	/**
	 * Reads the row with this id into a list bean; because id is the primary key there is at most
	 * one row. Returns null when no row has the id. The count always comes from the row, but the
	 * notification is added only when its fid is above 0, so a row saved without one (fid NULL
	 * reads as 0) gives a bean with its count set and an empty list.
	 */
	public NotifyListBean queryDetailByDBId(int DBId) {
		NotifyListBean notifyList = null;
		if (db == null) {
			db = getWritableDatabase();
		}
		Cursor cursor = db.query(notifactions_tb, null, id_key + "=? ",
				new String[] { DBId + "" }, null, null, null);
		if (null != cursor && cursor.getCount() > 0) {
			cursor.moveToFirst();

			notifyList = new NotifyListBean();
			notifyList.infoList = new LinkedList<NotifyBean>();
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
				notify.fid = cursor.getInt(cursor.getColumnIndex(fid_key));
				notify.typeStatus = cursor.getInt(cursor
						.getColumnIndex(typestatus_key));
				notifyList.count = cursor.getInt(cursor.getColumnIndex(count_key));
				if (notify.fid > 0) {
					notifyList.infoList.add(notify);
				}
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
			cursor.deactivate();
		}
		return notifyList;
	}

	/**
	 * Returns the id of the first row for this account and type, or -1 when there is none; both
	 * callers treat any value of 0 or below as no row.
	 */
	public int queryDBIdByAccount(String account, int type) {
		int id = -1;
		if (db == null) {
			db = getWritableDatabase();
		}
		Cursor cursor = db.rawQuery("select " + id_key + " from "
				+ notifactions_tb + " where " + accoount_key + "=? and "
				+ type_key + "=?  ",
				new String[] { account, type + "" });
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
	 * Any stored ishide above 0 counts as hidden; a missing row gives false.
	 */
	public boolean queryIsHideByDBId(int DBId) {
		if (db == null) {
			db = getWritableDatabase();
		}
		boolean isHide = false;
		Cursor cursor = db.rawQuery("select " + ishide_key + " from "
				+ notifactions_tb + " where " + id_key + "=? ",
				new String[] { DBId + "" });
		if (null != cursor && cursor.getCount() > 0) {
			cursor.moveToFirst();
			if (cursor.getInt(0) > 0) {
				isHide = true;
			} else {
				isHide = false;
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return isHide;

	}

	public void deleteNotifactionByAccountType(String account, int type) {
		if (db == null) {
			db = getWritableDatabase();
		}
		db.delete(notifactions_tb, accoount_key + " =? and " + type_key
				+ " =?", new String[] { account, type + "" });
	}

	/**
	 * Without a notification only account, type, hide flag and count are written, so the
	 * notification columns stay NULL. The result is the new row id, or -1 if the insert fails.
	 */
	public long insert(String account, int type, boolean isHide, int count,
			NotifyBean notify) {
		if (db == null) {
			db = getWritableDatabase();
		}
		ContentValues contentValues = new ContentValues();
		contentValues.put(accoount_key, account);
		contentValues.put(type_key, type);
		contentValues.put(ishide_key, isHide ? 1 : 0);
		contentValues.put(count_key, count);
		if (notify != null) {
			contentValues.put(fid_key, notify.fid);
			contentValues.put(title_key, notify.title);
			contentValues.put(fromuser_key, notify.fromUser);
			contentValues.put(content_key, notify.content);
			contentValues.put(sendtime_key, notify.sendTime);
			contentValues.put(typestatus_key, notify.typeStatus);
		}
		return db.insert(notifactions_tb, null, contentValues);
	}

	/**
	 * When notify is null, the fid is cleared, so the row reads back with no notification, as an
	 * insert without one does. Returns the number of rows changed.
	 */
	public long update(int DBId, boolean isHide, int count, NotifyBean notify) {
		if (db == null) {
			db = getWritableDatabase();
		}
		ContentValues contentValues = new ContentValues();
		contentValues.put(ishide_key, isHide ? 1 : 0);
		contentValues.put(count_key, count);
		if (notify != null) {
			contentValues.put(fid_key, notify.fid);
			contentValues.put(title_key, notify.title);
			contentValues.put(fromuser_key, notify.fromUser);
			contentValues.put(content_key, notify.content);
			contentValues.put(sendtime_key, notify.sendTime);
			contentValues.put(typestatus_key, notify.typeStatus);
		} else {
			contentValues.putNull(fid_key);
		}
		return db.update(notifactions_tb, contentValues, "id = ?",
				new String[] { DBId + "", });
	}

	/**
	 * Fields stay at their defaults for any type that has no saved row, and for all types when
	 * account is null. Type 5 keeps only the first stored notification, as todayCurriculum, rather
	 * than a list.
	 */
	public AllNotifyBean getAllNotify(String account) {

		AllNotifyBean all = new AllNotifyBean();
		for (int i = 1; i < 7; i++) {
			// 0 stands for no row here; the -1 that queryDBIdByAccount returns is also rejected by
			// the dbid > 0 test below.
			int dbid = 0;
			if (account != null) {
				dbid = queryDBIdByAccount(account, i);
			}
			if (dbid > 0) {
				switch (i) {
				case 1:
					all.systemNotifyList = queryDetailByDBId(dbid);
					all.isSystemHide = queryIsHideByDBId(dbid);
					break;
				case 2:
					all.schoolNotifyList = queryDetailByDBId(dbid);
					all.isSchoolHide = queryIsHideByDBId(dbid);
					break;
				case 3:
					all.teachNewsList = queryDetailByDBId(dbid);
					all.isTeachNewsHide = queryIsHideByDBId(dbid);
					break;
				case 4:
					all.classNotifyList = queryDetailByDBId(dbid);
					all.isClassHide = queryIsHideByDBId(dbid);
					break;
				case 5:
					NotifyListBean noti = queryDetailByDBId(dbid);
					if (noti != null && noti.infoList != null
							&& noti.infoList.size() > 0) {
						all.todayCurriculum = noti.infoList.getFirst();
					}
					all.isTodayCurriculumHide = queryIsHideByDBId(dbid);
					break;
				case 6:
					all.infoiAuditingList = queryDetailByDBId(dbid);
					all.isInfoiAuditingHide = queryIsHideByDBId(dbid);
					break;

				}
			}

		}
		return all;

	}

	/**
	 * Stores, for each type, only the first notification of the bean's list together with its
	 * count and hide flag, so getAllNotify later returns at most one notification per type. For
	 * example, a school list of three items with count 3 saves the first item and 3 in the type 2
	 * row. all must be non-null, since it is read in every case.
	 */
	public void saveMainAllNotify(String account, AllNotifyBean all) {

		for (int i = 1; i < 7; i++) {
			int dbid = queryDBIdByAccount(account, i);
			NotifyBean notify = null;
			// When a list is null these defaults remain, so an existing row has its count set to 0
			// and its fid cleared by update.
			int count = 0;
			switch (i) {
			case 1:
				if (all.systemNotifyList != null
						&& all.systemNotifyList.infoList != null
						&& all.systemNotifyList.infoList.size() > 0) {
					notify = all.systemNotifyList.infoList.getFirst();
				}
				if (all.systemNotifyList != null) {
					count = all.systemNotifyList.count;
				}
				if (dbid > 0) {
					update(dbid, all.isSystemHide,count, notify);

				} else {
					insert(account, i, all.isSystemHide,count, notify);
				}
				break;
			case 2:
				if (all.schoolNotifyList != null
						&& all.schoolNotifyList.infoList != null
						&& all.schoolNotifyList.infoList.size() > 0) {
					notify = all.schoolNotifyList.infoList.getFirst();
				}
				if (all.schoolNotifyList != null) {
					count = all.schoolNotifyList.count;
				}
				if (dbid > 0) {
					update(dbid, all.isSchoolHide,count, notify);

				} else {
					insert(account, i, all.isSchoolHide,count, notify);
				}

				break;
			case 3:
				if (all.teachNewsList != null
						&& all.teachNewsList.infoList != null
						&& all.teachNewsList.infoList.size() > 0) {
					notify = all.teachNewsList.infoList.getFirst();
				}

				if (all.teachNewsList != null) {
					count = all.teachNewsList.count;
				}
				if (dbid > 0) {
					update(dbid, all.isTeachNewsHide,count, notify);

				} else {
					insert(account, i, all.isTeachNewsHide,count, notify);
				}
				break;
			case 4:
				if (all.classNotifyList != null
						&& all.classNotifyList.infoList != null
						&& all.classNotifyList.infoList.size() > 0) {
					notify = all.classNotifyList.infoList.getFirst();
				}
				if (all.classNotifyList != null) {
					count = all.classNotifyList.count;
				}
				if (dbid > 0) {
					update(dbid, all.isClassHide,count, notify);

				} else {
					insert(account, i, all.isClassHide,count, notify);
				}
				break;
			case 5:
				// Today's curriculum is a single notification with no count, so 0 is always
				// stored.
				notify = all.todayCurriculum;
				if (dbid > 0) {
					update(dbid, all.isTodayCurriculumHide,0, notify);

				} else {
					insert(account, i, all.isTodayCurriculumHide,0, notify);
				}
				break;
			case 6:

				if (all.infoiAuditingList != null
						&& all.infoiAuditingList.infoList != null
						&& all.infoiAuditingList.infoList.size() > 0) {
					notify = all.infoiAuditingList.infoList.getFirst();
				}

				if (all.infoiAuditingList != null) {
					count = all.infoiAuditingList.count;
				}
				if (dbid > 0) {
					update(dbid, all.isInfoiAuditingHide,count, notify);

				} else {
					insert(account, i, all.isInfoiAuditingHide,count, notify);
				}
				break;

			}
		}
	}

	/**
	 * Closes the shared database and nulls the column-name fields that every query builds its SQL
	 * from, so no other method should be called on this instance afterwards.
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
		title_key = null;
		content_key = null;
		fromuser_key = null;
		sendtime_key = null;
		typestatus_key = null;
		TAG = null;
		context = null;
	}

}
