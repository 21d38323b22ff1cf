/*
 * Maps AvatarEntity objects to rows of table AVATAR through greenDAO. createTable makes the table;
 * bindValues writes the four fields into statement slots 1 to 4, and readEntity reads them back
 * from cursor columns offset to offset + 3. The key is the jid string, so the caller sets it
 * before insert and the insert leaves it unchanged. A null field leaves its slot unbound after
 * clearBindings and is stored as SQL NULL.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "AVATAR".
 */
public class AvatarDao extends AbstractDao<AvatarEntity, String> {

    public static final String TABLENAME = "AVATAR";

    /**
     * Properties of entity AvatarEntity; ordinal n is read at cursor offset + n and bound at index n + 1.
     */
    public static class Properties {
        /**
         * Ordinal 0 and the primary key; every ordinal here must match the column order in
         * createTable and the indices used in bindValues and readEntity.
         */
        public static final Property Jid = new Property(0, String.class, "jid", true, "JID");
        public static final Property Hash = new Property(1, String.class, "hash", false, "HASH");
        public static final Property Image = new Property(2, byte[].class, "image", false, "IMAGE");
        public static final Property UpdatedTs = new Property(3, Long.class, "updatedTs", false, "UPDATED_TS");
    }

    public AvatarDao(DaoConfig config) {
        super(config);
    }

    public AvatarDao(DaoConfig config, IrisSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS "AVATAR", so a
        // second call does nothing instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"AVATAR\" (" +
                "\"JID\" TEXT PRIMARY KEY NOT NULL," +
                "\"HASH\" TEXT," +
                "\"IMAGE\" BLOB," +
                "\"UPDATED_TS\" INTEGER);");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, AvatarEntity entity) {
        // Clears slots left from the previous entity; otherwise a null field, which is skipped
        // below, would keep the old value.
        stmt.clearBindings();
        String jid = entity.getJid();
        if (jid != null) {
            stmt.bindString(1, jid);
        }
        String hash = entity.getHash();
        if (hash != null) {
            stmt.bindString(2, hash);
        }
        byte[] image = entity.getImage();
        if (image != null) {
            stmt.bindBlob(3, image);
        }
        Long updatedTs = entity.getUpdatedTs();
        if (updatedTs != null) {
            stmt.bindLong(4, updatedTs);
        }
    }

    @Override
    protected final void bindValues(android.database.sqlite.SQLiteStatement stmt, AvatarEntity entity) {
        // Wraps the platform statement so both overloads share one binding path.
        bindValues(new org.greenrobot.greendao.database.StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the first column of the row, since Jid has ordinal 0.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public AvatarEntity readEntity(Cursor cursor, int offset) {
        AvatarEntity entity = new AvatarEntity();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, AvatarEntity entity, int offset) {
        entity.setJid(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setHash(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        // The image is read as raw bytes; NULL gives a null array, not an empty one.
        entity.setImage(cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2));
        entity.setUpdatedTs(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
    }

    @Override
    protected final String updateKeyAfterInsert(AvatarEntity entity, long rowId) {
        return entity.getJid();
    }

    @Override
    public String getKey(AvatarEntity entity) {
        return entity != null ? entity.getJid() : null;
    }

    @Override
    public boolean hasKey(AvatarEntity entity) {
        // Calls getJid on the entity directly, so the entity must not be null, unlike in getKey.
        return entity.getJid() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Lets greenDAO update existing AVATAR rows by key.
        return true;
    }
}
