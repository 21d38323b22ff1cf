/*
 * Stores group members in table GROUP_MEMBER through greenDAO, one row per member with a position,
 * a group id and a contact id. createTable builds three nullable columns. bindValues writes an
 * entity into a prepared statement in column order, and readEntity fills an entity from a cursor
 * row using the same ordinals. The table has no primary key, so the key methods report no key and
 * an insert writes nothing back into the entity. queryByGroupId returns one group's members sorted
 * by position.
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
 * DAO for table "GROUP_MEMBER".
 */
public class GroupMemberDao extends AbstractDao<GroupMemberEntity, Void> {

    public static final String TABLENAME = "GROUP_MEMBER";

    /**
     * Properties of entity GroupMemberEntity; ordinal n is read at cursor offset + n and bound at index n + 1.
     */
    public static class Properties {
        public static final Property Position = new Property(0, Integer.class, "position", false, "POSITION");
        public static final Property GroupId = new Property(1, String.class, "groupId", false, "GROUP_ID");
        public static final Property ContactId = new Property(2, String.class, "contactId", false, "CONTACT_ID");
    }

    public GroupMemberDao(DaoConfig config) {
        super(config);
    }

    public GroupMemberDao(DaoConfig config, IrisSession daoSession) {
        super(config, daoSession);
    }

    /**
     * With ifNotExists true, "IF NOT EXISTS " is added and the statement does nothing on a
     * database that already has the table; with false, SQLite fails if the table exists.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"GROUP_MEMBER\" (" +
                "\"POSITION\" INTEGER," +
                "\"GROUP_ID\" TEXT," +
                "\"CONTACT_ID\" TEXT);");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GroupMemberEntity entity) {
        // Clearing first matters when a statement is reused for the next entity: an index skipped
        // below because its field is null would otherwise keep the previous entity's value, while
        // after clearing it is stored as NULL.
        stmt.clearBindings();
        Integer position = entity.getPosition();
        if (position != null) {
            // The Integer position is widened to long for bindLong; a null position leaves index 1
            // unbound, so it is stored as NULL.
            stmt.bindLong(1, position);
        }
        String groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindString(2, groupId);
        }
        String contactId = entity.getContactId();
        if (contactId != null) {
            stmt.bindString(3, contactId);
        }
    }

    @Override
    protected final void bindValues(android.database.sqlite.SQLiteStatement stmt, GroupMemberEntity entity) {
        // Wraps the raw Android statement so that both bind paths share the one column mapping
        // above.
        bindValues(new org.greenrobot.greendao.database.StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Void readKey(Cursor cursor, int offset) {
        // There is no key column to read, so every row yields a null key.
        return null;
    }

    @Override
    public GroupMemberEntity readEntity(Cursor cursor, int offset) {
        GroupMemberEntity entity = new GroupMemberEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, GroupMemberEntity entity, int offset) {
        // The isNull check keeps an SQL NULL as a null Integer rather than the 0 that getInt would
        // give.
        entity.setPosition(cursor.isNull(offset + 0) ? null : cursor.getInt(offset + 0));
        entity.setGroupId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setContactId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected final Void updateKeyAfterInsert(GroupMemberEntity entity, long rowId) {
        // The rowId of the insert is dropped because the entity has no id field to receive it.
        return null;
    }

    @Override
    public Void getKey(GroupMemberEntity entity) {
        return null;
    }

    @Override
    public boolean hasKey(GroupMemberEntity entity) {
        return false;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    public List<GroupMemberEntity> queryByGroupId(String groupId) {
        // Rows come back sorted by ascending position: stored positions 2, 0, 1 are returned in
        // the order 0, 1, 2.
        return queryBuilder().where(Properties.GroupId.eq(groupId)).orderAsc(Properties.Position).list();
    }
}
