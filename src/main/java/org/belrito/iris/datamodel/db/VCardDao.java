/*
 * Caches VCardBean records in table VCARD, keyed by the JID text column rather than by a row id.
 * Because the entity supplies its own key, updateKeyAfterInsert ignores the rowId and returns the
 * jid, and readKey, getKey and hasKey all work on the jid. bindValues binds Properties ordinal n
 * at index n + 1, and readEntity reads ordinal n at offset + n. upgradeToVersion5 and
 * upgradeToVersion12 add the columns later schema versions introduced, so an older table reaches
 * the layout createTable builds.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;

import com.belrito.android.umslibrary.model.VCardBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "VCARD".
 */
public class VCardDao extends AbstractDao<VCardBean, String> {

    public static final String TABLENAME = "VCARD";

    /**
     * Properties of entity VCardBean; ordinal n is read at cursor offset + n and bound at index n + 1.
     */
    public static class Properties {
        public static final Property Jid = new Property(0, String.class, "jid", true, "JID");
        /**
         * The column name is SIP_U_R_I, so the same spelling must be used in createTable and in
         * any raw SQL.
         */
        public static final Property SipURI = new Property(1, String.class, "sipURI", false, "SIP_U_R_I");
        public static final Property Chat = new Property(2, String.class, "chat", false, "CHAT");
        public static final Property ConfCall = new Property(3, String.class, "confCall", false, "CONF_CALL");
        public static final Property PlatformSelection = new Property(4, String.class, "platformSelection", false, "PLATFORM_SELECTION");
        public static final Property WebexMeetingsUrl = new Property(5, String.class, "webexMeetingsUrl", false, "WEBEX_MEETINGS_URL");
    }

    public VCardDao(DaoConfig config) {
        super(config);
    }

    public VCardDao(DaoConfig config, IrisSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // With JID as a TEXT PRIMARY KEY NOT NULL, a second row with the same jid breaks the key:
        // a plain insert fails, while greenDAO's insertOrReplace overwrites the stored row.
        db.execSQL("CREATE TABLE " + constraint + "\"VCARD\" (" +
                "\"JID\" TEXT PRIMARY KEY NOT NULL," +
                "\"SIP_U_R_I\" TEXT," +
                "\"CHAT\" TEXT," +
                "\"CONF_CALL\" TEXT," +
                "\"PLATFORM_SELECTION\" TEXT," +
                "\"WEBEX_MEETINGS_URL\" TEXT);");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, VCardBean entity) {
        // Clearing keeps a reused statement from carrying over the previous vCard's value into an
        // index skipped for a null field.
        stmt.clearBindings();
        String jid = entity.getJid();
        if (jid != null) {
            // A null jid leaves the key NULL, which the NOT NULL key rejects, so an entity needs a
            // jid before it is inserted.
            stmt.bindString(1, jid);
        }
        String sipURI = entity.getSipURI();
        if (sipURI != null) {
            stmt.bindString(2, sipURI);
        }
        String chat = entity.getChat();
        if (chat != null) {
            stmt.bindString(3, chat);
        }
        String confCall = entity.getConfCall();
        if (confCall != null) {
            stmt.bindString(4, confCall);
        }
        String platformSelection = entity.getPlatformSelection();
        if (platformSelection != null) {
            stmt.bindString(5, platformSelection);
        }
        String webexMeetingsUrl = entity.getWebexMeetingsUrl();
        if (webexMeetingsUrl != null) {
            stmt.bindString(6, webexMeetingsUrl);
        }
    }

    @Override
    protected final void bindValues(android.database.sqlite.SQLiteStatement stmt, VCardBean entity) {
        bindValues(new org.greenrobot.greendao.database.StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the jid at ordinal 0, not a numeric row id.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public VCardBean readEntity(Cursor cursor, int offset) {
        VCardBean entity = new VCardBean();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, VCardBean entity, int offset) {
        // Each of the six columns keeps SQL NULL as a null String, in the Properties order.
        entity.setJid(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setSipURI(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setChat(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setConfCall(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPlatformSelection(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setWebexMeetingsUrl(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
    }

    @Override
    protected final String updateKeyAfterInsert(VCardBean entity, long rowId) {
        // SQLite's rowId is not the key here, so the entity's own jid is returned unchanged.
        return entity.getJid();
    }

    @Override
    public String getKey(VCardBean entity) {
        // A null entity yields a null key instead of failing.
        return entity != null ? entity.getJid() : null;
    }

    @Override
    public boolean hasKey(VCardBean entity) {
        // The entity must not be null; it counts as keyed once its jid is set.
        return entity.getJid() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /**
     * Version 5 added the room (chat) and conference columns.
     */
    public static void upgradeToVersion5(Database db) {
        // Existing rows get NULL in both new columns; re-adding an existing column fails, so this
        // runs only on a table that lacks them.
        db.execSQL("ALTER TABLE \"VCARD\" ADD COLUMN \"CHAT\" TEXT");
        db.execSQL("ALTER TABLE \"VCARD\" ADD COLUMN \"CONF_CALL\" TEXT");
    }

    /**
     * Version 12 added the meeting platform and its URL.
     */
    public static void upgradeToVersion12(Database db) {
        // A table from before version 5 needs upgradeToVersion5 and this method, since each adds
        // only its own two columns; existing rows read both new fields back as null.
        db.execSQL("ALTER TABLE \"VCARD\" ADD COLUMN \"PLATFORM_SELECTION\" TEXT");
        db.execSQL("ALTER TABLE \"VCARD\" ADD COLUMN \"WEBEX_MEETINGS_URL\" TEXT");
    }
}
