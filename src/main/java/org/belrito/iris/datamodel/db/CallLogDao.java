/*
 * Maps CallLogEntity objects to table CALL_LOG through greenDAO. Eight properties fix the cursor
 * columns offset to offset + 7 and the statement slots 1 to 8. The key is a Long row id: SQLite
 * assigns it on insert when the id is null and its slot stays unbound, and updateKeyAfterInsert
 * copies the new id back into the entity. Other null fields also stay unbound and are stored as
 * SQL NULL.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "CALL_LOG".
 */
public class CallLogDao extends AbstractDao<CallLogEntity, Long> {

    public static final String TABLENAME = "CALL_LOG";

    /**
     * Properties of entity CallLogEntity; ordinal n is read at cursor offset + n and bound at index n + 1.
     */
    public static class Properties {
        /**
         * Ordinal 0 and the AUTOINCREMENT primary key; it is null on an entity that has not been
         * inserted.
         */
        public static final Property Id = new Property(0, Long.class, "id", true, "ID");
        public static final Property Number = new Property(1, String.class, "number", false, "NUMBER");
        public static final Property Name = new Property(2, String.class, "name", false, "NAME");
        /**
         * Boxed Integer stored in an INTEGER column; it is bound with bindLong, which widens it,
         * and read back with getInt.
         */
        public static final Property Type = new Property(3, Integer.class, "type", false, "TYPE");
        public static final Property Time = new Property(4, Long.class, "time", false, "TIME");
        public static final Property Duration = new Property(5, Long.class, "duration", false, "DURATION");
        public static final Property ImageUrl = new Property(6, String.class, "imageUrl", false, "IMAGE_URL");
        public static final Property ClickToCall = new Property(7, String.class, "clickToCall", false, "CLICK_TO_CALL");
    }

    public CallLogDao(DaoConfig config) {
        super(config);
    }

    public CallLogDao(DaoConfig config, IrisSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // With AUTOINCREMENT, SQLite never hands out the id of a deleted row again.
        db.execSQL("CREATE TABLE " + constraint + "\"CALL_LOG\" (" +
                "\"ID\" INTEGER PRIMARY KEY AUTOINCREMENT," +
                "\"NUMBER\" TEXT," +
                "\"NAME\" TEXT," +
                "\"TYPE\" INTEGER," +
                "\"TIME\" INTEGER," +
                "\"DURATION\" INTEGER," +
                "\"IMAGE_URL\" TEXT," +
                "\"CLICK_TO_CALL\" TEXT);");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CallLogEntity entity) {
        // Clears slots from the previous entity so that a skipped null field is written as NULL,
        // not as the old value.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves slot 1 as NULL, so the INTEGER PRIMARY KEY column takes a new row
            // id on insert.
            stmt.bindLong(1, id);
        }
        String number = entity.getNumber();
        if (number != null) {
            stmt.bindString(2, number);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(4, type);
        }
        Long time = entity.getTime();
        if (time != null) {
            stmt.bindLong(5, time);
        }
        Long duration = entity.getDuration();
        if (duration != null) {
            stmt.bindLong(6, duration);
        }
        String imageUrl = entity.getImageUrl();
        if (imageUrl != null) {
            stmt.bindString(7, imageUrl);
        }
        String clickToCall = entity.getClickToCall();
        if (clickToCall != null) {
            stmt.bindString(8, clickToCall);
        }
    }

    @Override
    protected final void bindValues(android.database.sqlite.SQLiteStatement stmt, CallLogEntity entity) {
        // Wraps the platform statement so both overloads share one binding path.
        bindValues(new org.greenrobot.greendao.database.StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the row, since Id has ordinal 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public CallLogEntity readEntity(Cursor cursor, int offset) {
        CallLogEntity entity = new CallLogEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, CallLogEntity entity, int offset) {
        // Each column is checked for NULL first, so an empty column becomes null in the entity and
        // not 0 or "".
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setNumber(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        // Read with getInt to match the Integer field.
        entity.setType(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setTime(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setDuration(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setImageUrl(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setClickToCall(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
    }

    @Override
    protected final Long updateKeyAfterInsert(CallLogEntity entity, long rowId) {
        // Writes the id SQLite assigned back into the entity, so later updates and deletes find
        // the row by this key; the first insert into a new table gets 1.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(CallLogEntity entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(CallLogEntity entity) {
        // False for an entity with a null id, such as one not yet inserted; the entity itself must
        // not be null.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Lets greenDAO update existing CALL_LOG rows by key.
        return true;
    }
}
