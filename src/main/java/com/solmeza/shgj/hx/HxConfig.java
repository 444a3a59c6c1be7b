/*
 * Configures the chat helper: it reports the app's package name, turns off contact sync on login
 * and uses server-side offline messages. Contacts come from the local contact database, and logout
 * closes the shared database manager.
 */
package com.solmeza.shgj.hx;

import android.content.Context;

import com.solmeza.shgj.hx.db.ContactDao;
import com.solmeza.shgj.hx.db.DatabaseManager;
import com.solmeza.shgj.hx.domain.ContactUser;

import java.util.Map;

public class HxConfig extends HxBaseHelper {

    public HxConfig(Context context) {
        super(context);
    }

    @Override
    public String getAppPackageName() {
        return appContext.getPackageName();
    }

    @Override
    public boolean isSyncContactsOnLogin() {
        return false;
    }

    @Override
    public boolean useServerOfflineMessages() {
        return true;
    }

    public Map<String, ContactUser> getContacts() {
        // A new DAO is made on each call, so the map reflects the database contents at that
        // moment.
        ContactDao dao = new ContactDao(appContext);
        Map<String, ContactUser> users = dao.getContactList();

        return users;
    }

    public void logout() {
        DatabaseManager.getInstance().close();
    }
}
