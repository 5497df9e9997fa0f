/*
 * Keeps chat messages between the local login account and each contact in a local SQLite table,
 * one row per message, with the contact's name, role, course and phone repeated on every row. Each
 * method opens the writable database on first use and keeps it in the db field until exit() closes
 * it. Messages are ordered and paged by fid: queryByAccountMaxFid finds the newest,
 * queryByAccountBeforeFid reads the newest or an older page, and insert adds a batch.
 * deleteMinFidSessions removes old rows, while setNullByFid blanks a message so queries skip it
 * though its row stays stored.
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

/**
 * 会话数据库（sessions表）账号 好友账号 好友名字 好友电话 notify表id 状态 标题 内容 发布人 联系时间
 */
public class PocketSchoolDBSessions extends SQLiteOpenHelper {

    public static String DB_NAME = "sessions.db";
    /**
     * Passed to the helper as the schema version; raising it makes the helper call onUpgrade,
     * which leaves the table as it is.
     */
    private static int CUR_VERSION = 1;
    private String TAG = "sessionsdb";

    /**
     * Shared handle, opened lazily by each method and closed and cleared by exit().
     */
    private SQLiteDatabase db;
    // 数据表,列名
    private String sessions_tb = "sessions";
    /**
     * These column names are repeated as literals in the CREATE statement in onCreate, so renaming
     * one means changing both places.
     */
    private String id_key = "id";
    private String loginaccount_key = "loginaccount";
    private String friendaccount_key = "friendaccount";
    private String friendname_key = "friendname";

    private String rolename_key = "rolename";
    private String coursename_key = "coursename";

    private String friendphone_key = "friendphone";
    private String fid_key = "fid";
    private String status_key = "status";
    private String title_key = "title";
    private String content_key = "content";
    private String fromuser_key = "fromuser";
    private String sendtime_key = "sendtime";
    private String isSemder_key = "isSemder";

    private Context context;

    public PocketSchoolDBSessions(Context context) {
        super(context, DB_NAME, null, CUR_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The "if not exists" clause keeps this statement harmless if a sessions table is already
        // present in the file.
        String createAccount = "CREATE TABLE if not exists sessions("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "loginaccount TEXT  NOT NULL, " + "friendaccount TEXT  NOT NULL, "
                + "friendname TEXT, " + "rolename TEXT, " + "coursename TEXT, "
                + "friendphone TEXT, " + "fid  int, "
                + "status  int, " + "title TEXT, " + "content TEXT, "
                + "fromuser TEXT, " + "sendtime TEXT, " + "isSemder int)";
        try {

            db.execSQL(createAccount);
        } catch (Exception e) {

            // A failed CREATE is only logged and the helper goes on, so later queries on a missing
            // table fail at their own call.
            Log.e(TAG, "*************onCreate*************Exception ***************");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /*
     * 更新联系信息
     */
    public void update(int _id, String loginaccount, ContactorBean contactor, NotifyBean notifyBean) {

        // Opens the writable database only on the first call; later calls reuse the cached handle.
        if (db == null) {
            db = this.getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        values.put(loginaccount_key, loginaccount); // 本地登陆账号
        values.put(friendaccount_key, contactor.account);
        values.put(friendname_key, contactor.senderName);
        values.put(rolename_key, contactor.roleName);
        values.put(coursename_key, contactor.courseName);
        values.put(friendphone_key, contactor.senderPhone);
        values.put(fid_key, notifyBean.fid);
        values.put(status_key, notifyBean.status);
        values.put(title_key, notifyBean.title);
        values.put(content_key, notifyBean.content);
        values.put(fromuser_key, notifyBean.fromUser);
        values.put(sendtime_key, notifyBean.sendTime);
        values.put(isSemder_key, notifyBean.isSemder);

        // Rewrites every stored column of the row whose primary key equals _id; no rows change if
        // no such id exists.
        db.update(sessions_tb, // 表名
                values, // 值
                "id=?", // 条件
                new String[]{_id + ""});

    }

    /*
     * 删除联系信息
     */
    public void delete(int db_id) {
        if (db == null) {
            db = this.getWritableDatabase();
        }
        // Removes one row by primary key, the db_id that queryByAccountBeforeFid puts on each
        // NotifyBean.
        db.delete(
                sessions_tb, // table
                "id=?", // where id=?
                new String[]{db_id + ""});
    }

    /**
     * 搜索此id之前查阅最后维数
     *
     * @param loginaccount
     * @param contactor
     * @param fid
     * @param sum
     * @return
     */
    public LinkedList<NotifyBean> queryByAccountBeforeFid(String loginaccount, ContactorBean contactor,
                                                          int fid, int sum) {

        Cursor cursor = null;
        LinkedList<NotifyBean> notifiesList = null;

        if (db == null) {
            db = this.getWritableDatabase();
        }
        // Paging back from a known fid. With fids 1 to 10 stored and fid=6, sum=3, the rows come
        // back as 5, 4, 3.
        if (fid > 0) {// 往上翻页
            cursor = db.query(
                    sessions_tb, // table
                    null, // colums
                    loginaccount_key + // colums[1]: where colums[1]= 'accout'
                            "=? and " + friendaccount_key + "=? and " + fid_key + "<?",
                    new String[]{loginaccount, contactor.account,
                            fid + ""}, // value corresponding to where parameter
                    null, // group by
                    null, // having
                    fid_key
                            + " desc limit " + sum// order by 后面的参数 在取得数据后 根据参数对数组进行排序 fid desc：降序，取紧挨fid之前的sum条
            );
        } else {
            // No starting fid (zero or negative): the newest sum rows, so the example rows give
            // 10, 9, 8. In SQLite a LIMIT of 0 returns no rows, and a negative one returns all.
            cursor = db.query(
                    sessions_tb, // table
                    null, // colums
                    loginaccount_key + // colums[1]: where colums[1]= 'accout'
                            "=? and " + friendaccount_key + "=? ",
                    new String[]{loginaccount, contactor.account},
                    null, // group by
                    null, // having
                    fid_key
                            + " desc limit " + sum // order by 后面的参数 在取得数据后 根据参数对数组进行排序 fid desc：降序，取最新的sum条
            );
        }

        // With no matching rows the method returns null rather than an empty list, so callers must
        // check for null.
        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();
            notifiesList = new LinkedList<NotifyBean>();
            do {
                NotifyBean notifyBean = new NotifyBean();
                notifyBean.db_id = cursor.getInt(cursor.getColumnIndex(id_key));
                notifyBean.title = cursor.getString(cursor.getColumnIndex(title_key));
                notifyBean.fromUser = cursor
                        .getString(cursor.getColumnIndex(fromuser_key));
                notifyBean.content = cursor.getString(cursor
                        .getColumnIndex(content_key));
                notifyBean.sendTime = cursor.getString(cursor
                        .getColumnIndex(sendtime_key));
                notifyBean.status = cursor.getInt(cursor.getColumnIndex(status_key));
                notifyBean.fid = cursor.getInt(cursor.getColumnIndex(fid_key));
                notifyBean.isSemder = cursor.getInt(cursor.getColumnIndex(isSemder_key));

                // Rows whose content is null or empty, including those blanked by setNullByFid,
                // are dropped. The list can then be shorter than sum, or empty but not null.
                if (notifyBean.content != null && notifyBean.content.length() > 0) {
                    // The list keeps the cursor order, from the largest fid to the smallest; the chat
                    // puts each row in front of what it shows.
                    notifiesList.add(notifyBean);
                }

            } while (cursor.moveToNext());

        }
        if (cursor != null) {
            cursor.close();
        }
        return notifiesList;
    }

    /**
     * 返回最大维数
     *
     * @param loginaccount
     * @param contactor
     * @return
     */
    public int queryByAccountMaxFid(String loginaccount, ContactorBean contactor) {
        int fid = -1;
        if (db == null) {
            db = this.getWritableDatabase();
        }
        // An aggregate without GROUP BY gives one row even when no message matches, so the count
        // check below is met whenever the query runs.
        Cursor cursor = db.query(
                sessions_tb, // table
                new String[]{"max( " + fid_key + " )"}, // colums
                loginaccount_key + // colums[1]: where colums[1]= 'accout'
                        "=? and " + friendaccount_key + "=? ",
                new String[]{loginaccount, contactor.account}, null, // group by
                null, // having
                null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            fid = cursor.getInt(0);
            Log.e(TAG, "db.rawQuery =" + fid);
        }

        if (cursor != null)
            cursor.close();

        // A maximum of 0 is reported as -1, the same value kept when no row was read, so callers
        // see -1 for both.
        if (fid == 0)
            fid = -1;
        return fid;
    }

    /**
     * 插入到列表中
     *
     * @param loginaccount
     * @param contactor
     * @param notifyList
     */
    public void insert(String loginaccount, ContactorBean contactor,
                       LinkedList<NotifyBean> notifyList) {
        if (db == null) {
            db = this.getWritableDatabase();
        }
        Log.e(TAG, "insert--------loginaccount=" + loginaccount + "___friendaccount_key ="
                + contactor.account);
        // One ContentValues is reused: the contact columns are set once, and each loop pass
        // overwrites the per-message columns before inserting.
        ContentValues values = new ContentValues();
        values.put(loginaccount_key, loginaccount.trim()); // 本地登陆账号
        values.put(friendaccount_key, contactor.account.trim());
        values.put(friendname_key, contactor.senderName);
        values.put(rolename_key, contactor.roleName);
        values.put(coursename_key, contactor.courseName);
        values.put(friendphone_key, contactor.senderPhone);
        // Each bean becomes a separate row. An empty list inserts nothing, and duplicate fids are
        // not rejected, since fid has no unique constraint.
        for (NotifyBean notifyBean : notifyList) {
            values.put(fid_key, notifyBean.fid);
            values.put(status_key, notifyBean.status);
            values.put(title_key, notifyBean.title);
            values.put(content_key, notifyBean.content);
            values.put(fromuser_key, notifyBean.fromUser);
            values.put(sendtime_key, notifyBean.sendTime);
            values.put(isSemder_key, notifyBean.isSemder);
            // 执行插入操作
            long result = db.insert(sessions_tb, null, values);
            // SQLiteDatabase.insert returns -1 on failure rather than throwing, and the result is
            // only logged here.
            Log.e(TAG, "db.insert =" + result);
        }

    }

    /**
     * 凭fid废弃信息
     *
     * @param loginaccount
     * @param friendAccount
     * @param fid
     */
    public void deleteMinFidSessions(String loginaccount, String friendAccount, int fid) {
        if (db == null) {
            db = this.getWritableDatabase();
        }
        // Removes every message with this contact older than fid. For example, with fids 1 to 10
        // and fid=8, rows 1 to 7 go and 8 to 10 stay.
        db.delete(
                sessions_tb, // table
                loginaccount_key + // where loginaccount=? and friendaccount=? and fid<?
                        "=? and " + friendaccount_key + "=? and " + fid_key + " <? ",
                new String[]{loginaccount, friendAccount, fid + ""});
    }

    /**
     * 清空内容
     *
     * @param loginaccount
     * @param friendAccount
     * @param fid
     */
    public void setNullByFid(String loginaccount, String friendAccount, int fid) {
        if (db == null) {
            db = this.getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        // Only content is set to the empty string; the row and its fid stay, but
        // queryByAccountBeforeFid no longer returns it.
        values.put(content_key, "");

        db.update(sessions_tb, // 表名
                values, // 值
                loginaccount_key + // 条件
                        "=? and " + friendaccount_key + "=? and " + fid_key + " =? ",
                new String[]{loginaccount, friendAccount, fid + ""});
    }

    /**
     * Closes and clears the cached handle, then nulls the column-name fields, TAG and the context
     * reference.
     */
    public void exit() {
        if (db != null) {
            db.close();
            db = null;
        }
        sessions_tb = null;
        id_key = null;
        loginaccount_key = null;
        friendaccount_key = null;
        friendname_key = null;
        rolename_key = null;
        coursename_key = null;
        friendphone_key = null;
        fid_key = null;
        status_key = null;
        title_key = null;
        content_key = null;
        fromuser_key = null;
        sendtime_key = null;
        isSemder_key = null;
        TAG = null;
        context = null;

    }

}
