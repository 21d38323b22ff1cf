/*
 * Maps GroupEntity objects to rows of the GROUPS table through greenDAO, keyed by a text group id
 * that the caller supplies. bindValues writes group id, name and type into parameters 1 to 3, and
 * readEntity reads them back from the cursor at the given offset. Because the key is text,
 * updateKeyAfterInsert ignores the row id and keeps the entity's own id.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "GROUPS".
 */
public class GroupDao extends AbstractDao<GroupEntity, String> {

    /**
     * Must match the quoted table name in createTable.
     */
    public static final String TABLENAME = "GROUPS";

    /**
     * Properties of entity GroupEntity; ordinal n is read at cursor offset + n and bound at index n + 1.
     */
    public static class Properties {
        public static final Property GroupId = new Property(0, String.class, "groupId", true, "GROUP_ID");
        public static final Property Name = new Property(1, String.class, "name", false, "NAME");
        public static final Property Type = new Property(2, Integer.class, "type", false, "TYPE");
    }

    public GroupDao(DaoConfig config) {
        super(config);
    }

    public GroupDao(DaoConfig config, IrisSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, creating over an existing table does nothing instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"GROUPS\" (" +
                "\"GROUP_ID\" TEXT PRIMARY KEY NOT NULL," +
                "\"NAME\" TEXT," +
                "\"TYPE\" INTEGER);");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GroupEntity entity) {
        // Required because the statement is reused; skipped nulls would otherwise keep the
        // previous entity's values.
        stmt.clearBindings();
        String groupId = entity.getGroupId();
        // A null group id stays unbound, and the NOT NULL key column then makes the insert fail,
        // so set it before inserting.
        if (groupId != null) {
            stmt.bindString(1, groupId);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
        Integer type = entity.getType();
        if (type != null) {
            // The Integer is widened to long for binding; a null type is stored as NULL.
            stmt.bindLong(3, type);
        }
    }

    @Override
    protected final void bindValues(android.database.sqlite.SQLiteStatement stmt, GroupEntity entity) {
        bindValues(new org.greenrobot.greendao.database.StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the text in column offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public GroupEntity readEntity(Cursor cursor, int offset) {
        GroupEntity entity = new GroupEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, GroupEntity entity, int offset) {
        entity.setGroupId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        // A NULL type becomes null rather than 0.
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
    }

    @Override
    protected final String updateKeyAfterInsert(GroupEntity entity, long rowId) {
        // The SQLite row id is not the key here; the caller-set group id is returned unchanged.
        return entity.getGroupId();
    }

    @Override
    public String getKey(GroupEntity entity) {
        return entity != null ? entity.getGroupId() : null;
    }

    @Override
    public boolean hasKey(GroupEntity entity) {
        // Expects a non-null entity, unlike getKey.
        return entity.getGroupId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
