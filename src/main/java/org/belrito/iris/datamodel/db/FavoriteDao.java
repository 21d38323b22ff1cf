/*
 * Maps FavoriteBean objects to rows of the FAVORITE table through greenDAO. bindValues writes id,
 * jid, name and position into parameters 1 to 4. readEntity reads them back from cursor columns
 * offset to offset + 3. updateKeyAfterInsert stores the SQLite row id as the bean's id. Position
 * is NOT NULL, so it is always bound and read without a null check; the other columns may be NULL.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;

import com.belrito.android.umslibrary.model.FavoriteBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "FAVORITE".
 */
public class FavoriteDao extends AbstractDao<FavoriteBean, Long> {

    /**
     * Must match the quoted table name in createTable.
     */
    public static final String TABLENAME = "FAVORITE";

    /**
     * Properties of entity FavoriteBean; ordinal n is read at cursor offset + n and bound at index n + 1.
     */
    public static class Properties {
        public static final Property Id = new Property(0, Long.class, "id", true, "ID");
        public static final Property Jid = new Property(1, String.class, "jid", false, "JID");
        public static final Property Name = new Property(2, String.class, "name", false, "NAME");
        public static final Property Position = new Property(3, Integer.class, "position", false, "POSITION");
    }

    public FavoriteDao(DaoConfig config) {
        super(config);
    }

    public FavoriteDao(DaoConfig config, IrisSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, creating over an existing table does nothing instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"FAVORITE\" (" +
                "\"ID\" INTEGER PRIMARY KEY AUTOINCREMENT," +
                "\"JID\" TEXT," +
                "\"NAME\" TEXT," +
                "\"POSITION\" INTEGER NOT NULL);");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, FavoriteBean entity) {
        // Required because the statement is reused: skipped null fields would otherwise keep the
        // previous bean's values.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id stays unbound, so the AUTOINCREMENT column assigns the next one.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String jid = entity.getJid();
        if (jid != null) {
            stmt.bindString(2, jid);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
        // Bound every time, since the POSITION column rejects NULL.
        stmt.bindLong(4, entity.getPosition());
    }

    @Override
    protected final void bindValues(android.database.sqlite.SQLiteStatement stmt, FavoriteBean entity) {
        // Wraps the raw Android statement so both overloads share the routine above.
        bindValues(new org.greenrobot.greendao.database.StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public FavoriteBean readEntity(Cursor cursor, int offset) {
        FavoriteBean entity = new FavoriteBean();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, FavoriteBean entity, int offset) {
        // Column offset + n matches Property ordinal n; NULL id, jid or name become null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setJid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        // No null check is needed, because the column is NOT NULL.
        entity.setPosition(cursor.getInt(offset + 3));
    }

    @Override
    protected final Long updateKeyAfterInsert(FavoriteBean entity, long rowId) {
        // ID is an INTEGER PRIMARY KEY and so equals the SQLite row id.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(FavoriteBean entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(FavoriteBean entity) {
        // Expects a non-null bean, unlike getKey.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
