/*
 * Reads and writes the contacts table through DatabaseManager.getInstance() on every call, so data
 * goes to the database of the account current at call time; the constructor's Context is not kept.
 */
package com.solmeza.shgj.hx.db;

import android.content.Context;

import com.solmeza.shgj.hx.domain.ContactUser;

import java.util.Map;

/**
 * 联系人表的读写（数据库由 DatabaseManager 按当前聊天账号打开）
 */
public class ContactDao {

    public ContactDao(Context context) {
    }

    public Map<String, ContactUser> getContactList() {
        return DatabaseManager.getInstance().getContactList();
    }

    public void saveContact(ContactUser user) {
        DatabaseManager.getInstance().saveContact(user);
    }
}
