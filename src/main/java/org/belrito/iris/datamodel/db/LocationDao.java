/*
 * Stores LocationEntity records in table LOCATION, keyed by an INTEGER PRIMARY KEY AUTOINCREMENT
 * id. An entity whose id is null is inserted with ID left unbound, so SQLite assigns the id, and
 * updateKeyAfterInsert copies it back into the entity. readKey, getKey and hasKey all work on that
 * same id at ordinal 0. The remaining four fields are nullable, and NULL is read back as null.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "LOCATION".
 */
public class LocationDao extends AbstractDao<LocationEntity, Long> {

    public static final String TABLENAME = "LOCATION";

    /**
     * Properties of entity LocationEntity; ordinal n is read at cursor offset + n and bound at index n + 1.
     */
    public static class Properties {
        public static final Property Id = new Property(0, Long.class, "id", true, "ID");
        public static final Property Name = new Property(1, String.class, "name", false, "NAME");
        public static final Property Timestamp = new Property(2, Long.class, "timestamp", false, "TIMESTAMP");
        public static final Property Category = new Property(3, Integer.class, "category", false, "CATEGORY");
        public static final Property TimeZoneId = new Property(4, String.class, "timeZoneId", false, "TIME_ZONE_ID");
    }

    public LocationDao(DaoConfig config) {
        super(config);
    }

    public LocationDao(DaoConfig config, IrisSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // With AUTOINCREMENT, SQLite does not reuse the id of a deleted row for a later insert.
        db.execSQL("CREATE TABLE " + constraint + "\"LOCATION\" (" +
                "\"ID\" INTEGER PRIMARY KEY AUTOINCREMENT," +
                "\"NAME\" TEXT," +
                "\"TIMESTAMP\" INTEGER," +
                "\"CATEGORY\" INTEGER," +
                "\"TIME_ZONE_ID\" TEXT);");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, LocationEntity entity) {
        // Clearing stops a reused statement from keeping the previous entity's value at an index
        // skipped for a null field.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id leaves index 1 as NULL, which makes SQLite pick the id; a set id is inserted
        // or updated under that value.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(3, timestamp);
        }
        Integer category = entity.getCategory();
        if (category != null) {
            // category is an Integer widened to long for binding, and it is read back with getInt.
            stmt.bindLong(4, category);
        }
        String timeZoneId = entity.getTimeZoneId();
        if (timeZoneId != null) {
            stmt.bindString(5, timeZoneId);
        }
    }

    @Override
    protected final void bindValues(android.database.sqlite.SQLiteStatement stmt, LocationEntity entity) {
        bindValues(new org.greenrobot.greendao.database.StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits at ordinal 0, the same column readEntity uses for the id.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public LocationEntity readEntity(Cursor cursor, int offset) {
        LocationEntity entity = new LocationEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, LocationEntity entity, int offset) {
        // The columns are read at offset + ordinal, so a cursor that joins other columns before
        // these must pass their count as the offset.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTimestamp(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setCategory(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setTimeZoneId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    @Override
    protected final Long updateKeyAfterInsert(LocationEntity entity, long rowId) {
        // Copies the id SQLite assigned into the entity and returns it; for example, after rows 1
        // to 3 exist, an insert returns rowId 4 and the entity's id becomes 4.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(LocationEntity entity) {
        // A null entity yields a null key rather than failing.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(LocationEntity entity) {
        // The entity must not be null here, since getId is called on it without a check.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
