/*
 * Stores contacts and invite records in one SQLite file per chat account. Each call reaches it
 * through getInstance, which reads the application Context and the current chat user every time
 * and reopens the database when either has changed, closing the previous helper. For account u1
 * the file is u1_chat.db; with no user it is chat.db. Data methods synchronize on the instance and
 * getInstance on the class. DbOpenHelper.onCreate builds both tables once, the first time a file
 * is opened.
 */
package com.solmeza.shgj.hx.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.bellebex.ultimatefram.app.AppContext;
import com.easemob.chat.EMChatManager;
import com.solmeza.shgj.hx.domain.ContactUser;
import com.solmeza.shgj.hx.domain.InviteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 聊天的本地数据库：联系人和邀请记录
 * <p>
 * 每个聊天账号一个数据库（账号_chat.db），Context 取自 Application。
 * 当前聊天账号变了（登录/退出），getInstance 关闭旧库，换成新账号的库
 */
public class DatabaseManager {
    /**
     * onUpgrade does nothing, so raising this version leaves existing tables as they are.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * username is the primary key, so saveContact's replace overwrites a contact that has the same
     * username.
     */
    static final String CONTACT_TABLE = "contacts";
    static final String CONTACT_USERNAME = "username";
    static final String CONTACT_NICK = "nick";

    static final String INVITE_TABLE = "invite_messages";
    static final String INVITE_ID = "id";
    static final String INVITE_FROM = "username";
    static final String INVITE_GROUP_ID = "groupid";
    static final String INVITE_GROUP_NAME = "groupname";
    static final String INVITE_REASON = "reason";
    /** 调用方以此列名更新状态（InviteMessageStatus 的序号） */
    static final String INVITE_STATUS = "status";
    static final String INVITE_TIME = "time";

    /**
     * Cached instance, replaced whenever the context or the chat account changes.
     */
    private static DatabaseManager instance;

    private final Context context;
    private final String account;
    private final DbOpenHelper helper;

    public static synchronized DatabaseManager getInstance() {
        Context context = AppContext.getContext();
        String account = EMChatManager.getInstance().getCurrentUser();
        // TextUtils.equals treats two nulls as equal, so staying logged out keeps the same chat.db
        // instance instead of reopening it.
        if (instance == null || instance.context != context || !TextUtils.equals(instance.account, account)) {
            if (instance != null) {
                // The old helper is closed before the new one is built, so its connection is not
                // left open after an account switch.
                instance.close();
            }
            instance = new DatabaseManager(context, account);
        }
        return instance;
    }

    private DatabaseManager(Context context, String account) {
        this.context = context;
        this.account = account;
        this.helper = new DbOpenHelper(context, (TextUtils.isEmpty(account) ? "" : account + "_") + "chat.db");
    }

    /**
     * 保存联系人，已有的同名联系人被替换
     */
    public synchronized void saveContact(ContactUser user) {
        ContentValues values = new ContentValues();
        values.put(CONTACT_USERNAME, user.getUsername());
        values.put(CONTACT_NICK, user.getNick());
        // replace acts as INSERT OR REPLACE on the username key: saving u1 twice leaves one row
        // holding the latest nick.
        helper.getWritableDatabase().replace(CONTACT_TABLE, null, values);
    }

    public synchronized Map<String, ContactUser> getContactList() {
        Map<String, ContactUser> users = new HashMap<String, ContactUser>();
        // No selection and no order, so every contact is returned; the map is keyed by username,
        // which the primary key keeps unique.
        Cursor cursor = helper.getReadableDatabase().query(CONTACT_TABLE, null, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                ContactUser user = new ContactUser();
                user.setUsername(cursor.getString(cursor.getColumnIndex(CONTACT_USERNAME)));
                user.setNick(cursor.getString(cursor.getColumnIndex(CONTACT_NICK)));
                users.put(user.getUsername(), user);
            }
        } finally {
            cursor.close();
        }
        return users;
    }

    /**
     * 保存一条邀请记录，并把新记录的id写回 message
     */
    public synchronized int saveMessage(InviteMessage message) {
        ContentValues values = new ContentValues();
        values.put(INVITE_FROM, message.getFrom());
        values.put(INVITE_GROUP_ID, message.getGroupId());
        values.put(INVITE_GROUP_NAME, message.getGroupName());
        values.put(INVITE_REASON, message.getReason());
        values.put(INVITE_TIME, message.getTime());
        // Status is stored as its ordinal, e.g. AGREED becomes 1; a null status becomes SQL NULL.
        values.put(INVITE_STATUS, message.getStatus() == null ? null : message.getStatus().ordinal());
        // insert returns the new row id, or -1 on failure; that value is cast to int and written
        // back into message as well as returned.
        int id = (int) helper.getWritableDatabase().insert(INVITE_TABLE, null, values);
        message.setId(id);
        return id;
    }

    /**
     * 全部邀请记录，按保存的先后排列（最新的在最后）
     */
    public synchronized List<InviteMessage> getMessagesList() {
        List<InviteMessage> messages = new ArrayList<InviteMessage>();
        Cursor cursor = helper.getReadableDatabase().query(INVITE_TABLE, null, null, null, null, null,
                INVITE_ID + " ASC");
        try {
            // The stored ordinal indexes this array, e.g. 3 reads back as BEAPPLYED; the array is
            // fetched once per query.
            InviteMessage.InviteMessageStatus[] statuses = InviteMessage.InviteMessageStatus.values();
            while (cursor.moveToNext()) {
                InviteMessage message = new InviteMessage();
                message.setId(cursor.getInt(cursor.getColumnIndex(INVITE_ID)));
                message.setFrom(cursor.getString(cursor.getColumnIndex(INVITE_FROM)));
                message.setGroupId(cursor.getString(cursor.getColumnIndex(INVITE_GROUP_ID)));
                message.setGroupName(cursor.getString(cursor.getColumnIndex(INVITE_GROUP_NAME)));
                message.setReason(cursor.getString(cursor.getColumnIndex(INVITE_REASON)));
                message.setTime(cursor.getLong(cursor.getColumnIndex(INVITE_TIME)));
                int status = cursor.getColumnIndex(INVITE_STATUS);
                // A NULL column leaves status null, mirroring how saveMessage stores a null
                // status.
                if (!cursor.isNull(status)) {
                    message.setStatus(statuses[cursor.getInt(status)]);
                }
                messages.add(message);
            }
        } finally {
            cursor.close();
        }
        return messages;
    }

    /**
     * The keys in values must be column names of the invite table; only the row with this id is
     * changed.
     */
    public synchronized void updateMessage(int id, ContentValues values) {
        helper.getWritableDatabase().update(INVITE_TABLE, values, INVITE_ID + " = ?",
                new String[]{String.valueOf(id)});
    }

    /**
     * 删除来自 from 的全部邀请记录
     */
    public synchronized void deleteMessage(String from) {
        // Matches every record from this user, both friend invites and group records.
        helper.getWritableDatabase().delete(INVITE_TABLE, INVITE_FROM + " = ?", new String[]{from});
    }

    /**
     * 删除来自 from 的好友邀请记录（groupId 为空）或某个群的记录
     */
    public synchronized void deleteMessage(String from, String groupId) {
        // SQL "= ?" never matches NULL, so friend invites, which have no group id, need the IS
        // NULL form.
        if (groupId == null) {
            helper.getWritableDatabase().delete(INVITE_TABLE,
                    INVITE_FROM + " = ? AND " + INVITE_GROUP_ID + " IS NULL", new String[]{from});
        } else {
            helper.getWritableDatabase().delete(INVITE_TABLE,
                    INVITE_FROM + " = ? AND " + INVITE_GROUP_ID + " = ?", new String[]{from, groupId});
        }
    }

    public synchronized void close() {
        helper.close();
    }

    private static class DbOpenHelper extends SQLiteOpenHelper {

        DbOpenHelper(Context context, String name) {
            super(context, name, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + CONTACT_TABLE + " ("
                    + CONTACT_USERNAME + " TEXT PRIMARY KEY, "
                    + CONTACT_NICK + " TEXT)");
            db.execSQL("CREATE TABLE " + INVITE_TABLE + " ("
                    + INVITE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + INVITE_FROM + " TEXT, "
                    + INVITE_GROUP_ID + " TEXT, "
                    + INVITE_GROUP_NAME + " TEXT, "
                    + INVITE_REASON + " TEXT, "
                    + INVITE_STATUS + " INTEGER, "
                    + INVITE_TIME + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
