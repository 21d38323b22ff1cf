package org.belrito.iris.datamodel.db;

import android.database.Cursor;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "GROUP_MSG_MEMBER".
 */
public class GroupMsgMemberDao extends AbstractDao<GroupMsgMemberEntity, Void> {

    public static final String TABLENAME = "GROUP_MSG_MEMBER";

    /**
     * Properties of entity GroupMsgMemberEntity; ordinal n is read at cursor offset + n and bound at index n + 1.
     */
    public static class Properties {
        public static final Property Jid = new Property(0, String.class, "jid", false, "JID");
        public static final Property Address = new Property(1, String.class, "address", false, "ADDRESS");
        public static final Property DisplayName = new Property(2, String.class, "displayName", false, "DISPLAY_NAME");
    }

    public GroupMsgMemberDao(DaoConfig config) {
        super(config);
    }

    public GroupMsgMemberDao(DaoConfig config, IrisSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"GROUP_MSG_MEMBER\" (" +
                "\"JID\" TEXT," +
                "\"ADDRESS\" TEXT," +
                "\"DISPLAY_NAME\" TEXT);");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GroupMsgMemberEntity entity) {
        stmt.clearBindings();
        String jid = entity.getJid();
        if (jid != null) {
            stmt.bindString(1, jid);
        }
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(2, address);
        }
        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(3, displayName);
        }
    }

    @Override
    protected final void bindValues(android.database.sqlite.SQLiteStatement stmt, GroupMsgMemberEntity entity) {
        bindValues(new org.greenrobot.greendao.database.StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Void readKey(Cursor cursor, int offset) {
        return null;
    }

    @Override
    public GroupMsgMemberEntity readEntity(Cursor cursor, int offset) {
        GroupMsgMemberEntity entity = new GroupMsgMemberEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, GroupMsgMemberEntity entity, int offset) {
        entity.setJid(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setAddress(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDisplayName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected final Void updateKeyAfterInsert(GroupMsgMemberEntity entity, long rowId) {
        return null;
    }

    @Override
    public Void getKey(GroupMsgMemberEntity entity) {
        return null;
    }

    @Override
    public boolean hasKey(GroupMsgMemberEntity entity) {
        return false;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
