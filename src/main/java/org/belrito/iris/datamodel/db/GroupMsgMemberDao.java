/*
 * Stores the members of group messages in table GROUP_MSG_MEMBER, one row per member holding a
 * jid, an address, a display name and the message id. The table has four TEXT columns and no key,
 * so rows are found by the MSG_ID column rather than by key. bindValues uses bind indexes 1 to 4
 * and readEntity uses cursor ordinals 0 to 3, in the same order. queryByMsgId reads one message's
 * members. replaceMembers first stamps each given entity with the message id, then deletes that
 * message's stored rows and inserts the new list.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.List;

/**
 * DAO for table "GROUP_MSG_MEMBER": the members of group messages, by message id.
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
        public static final Property MsgId = new Property(3, String.class, "msgId", false, "MSG_ID");
    }

    public GroupMsgMemberDao(DaoConfig config) {
        super(config);
    }

    public GroupMsgMemberDao(DaoConfig config, IrisSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // All four columns are nullable TEXT; ifNotExists chooses between skipping an existing
        // table and failing on it.
        db.execSQL("CREATE TABLE " + constraint + "\"GROUP_MSG_MEMBER\" (" +
                "\"JID\" TEXT," +
                "\"ADDRESS\" TEXT," +
                "\"DISPLAY_NAME\" TEXT," +
                "\"MSG_ID\" TEXT);");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GroupMsgMemberEntity entity) {
        // Clearing avoids carrying a previous entity's value into an index that is left unbound
        // for a null field; such an index is stored as NULL.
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
        String msgId = entity.getMsgId();
        if (msgId != null) {
            stmt.bindString(4, msgId);
        }
    }

    @Override
    protected final void bindValues(android.database.sqlite.SQLiteStatement stmt, GroupMsgMemberEntity entity) {
        bindValues(new org.greenrobot.greendao.database.StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Void readKey(Cursor cursor, int offset) {
        // Rows have no key column, so the key read from any cursor row is null.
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
        // Each column keeps SQL NULL as a null String; the ordinals follow the Properties order
        // jid, address, display name, message id.
        entity.setJid(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setAddress(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDisplayName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMsgId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected final Void updateKeyAfterInsert(GroupMsgMemberEntity entity, long rowId) {
        // No id field exists to receive the rowId, so nothing is written back.
        return null;
    }

    @Override
    public Void getKey(GroupMsgMemberEntity entity) {
        return null;
    }

    @Override
    public boolean hasKey(GroupMsgMemberEntity entity) {
        // Every entity of this table reports having no key.
        return false;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    public List<GroupMsgMemberEntity> queryByMsgId(String msgId) {
        // Without an ORDER BY, SQLite does not guarantee any order, so callers should not rely on
        // the order of the returned members.
        return queryBuilder().where(Properties.MsgId.eq(msgId)).list();
    }

    /** Stores the members of one message in place of those stored before, in one transaction. */
    public void replaceMembers(String msgId, List<GroupMsgMemberEntity> members) {
        // The caller's entities are changed here, before the transaction runs, so each inserted
        // row carries msgId and later queryByMsgId calls find it. An empty list leaves the message
        // with no stored members.
        for (GroupMsgMemberEntity member : members) {
            member.setMsgId(msgId);
        }
        // The delete and the insert commit together; an exception inside the block rolls both
        // back, which keeps the members stored before.
        session.runInTx(() -> {
            // Removes every stored row for msgId, duplicates included, with one SQL DELETE.
            queryBuilder().where(Properties.MsgId.eq(msgId)).buildDelete().executeDeleteWithoutDetachingEntities();
            // The insert runs after the delete, so the new rows are not removed by it.
            insertInTx(members);
        });
    }
}
