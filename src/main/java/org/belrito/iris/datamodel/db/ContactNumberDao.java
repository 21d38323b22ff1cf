/*
 * Maps ContactCommunication objects to rows of the CONTACT_NUMBER table through greenDAO.
 * createTable builds the schema. bindValues writes the entity's fields into statement parameters 1
 * to 4, in column order. readKey and readEntity read them back from a cursor at a caller-given
 * offset. updateKeyAfterInsert copies the SQLite row id into the entity, so an entity inserted
 * without an id comes back holding its new key.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "CONTACT_NUMBER".
 */
public class ContactNumberDao extends AbstractDao<ContactCommunication, Long> {

    /**
     * Must match the quoted table name used in the CREATE TABLE statement below.
     */
    public static final String TABLENAME = "CONTACT_NUMBER";

    /**
     * Properties of entity ContactCommunication; ordinal n is read at cursor offset + n and bound at index n + 1.
     */
    public static class Properties {
        public static final Property Id = new Property(0, Long.class, "id", true, "ID");
        public static final Property ContactId = new Property(1, String.class, "contactId", false, "CONTACT_ID");
        public static final Property Type = new Property(2, String.class, "type", false, "TYPE");
        public static final Property Number = new Property(3, String.class, "number", false, "NUMBER");
    }

    public ContactNumberDao(DaoConfig config) {
        super(config);
    }

    public ContactNumberDao(DaoConfig config, IrisSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement becomes "CREATE TABLE IF NOT EXISTS", so running it
        // on an existing database does nothing instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"CONTACT_NUMBER\" (" +
                "\"ID\" INTEGER PRIMARY KEY AUTOINCREMENT," +
                "\"CONTACT_ID\" TEXT," +
                "\"TYPE\" TEXT," +
                "\"NUMBER\" TEXT);");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ContactCommunication entity) {
        // Statements are reused between entities, so clearing is required: a null field is simply
        // skipped below and would otherwise keep the previous entity's value.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id stays unbound (NULL), which lets the AUTOINCREMENT column assign the next id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String contactId = entity.getContactId();
        if (contactId != null) {
            stmt.bindString(2, contactId);
        }
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }
        String number = entity.getNumber();
        if (number != null) {
            stmt.bindString(4, number);
        }
    }

    @Override
    protected final void bindValues(android.database.sqlite.SQLiteStatement stmt, ContactCommunication entity) {
        // Wraps the raw Android statement so both overloads share the one binding routine above.
        bindValues(new org.greenrobot.greendao.database.StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public ContactCommunication readEntity(Cursor cursor, int offset) {
        ContactCommunication entity = new ContactCommunication();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ContactCommunication entity, int offset) {
        // Cursor column offset + n matches Property ordinal n. Each NULL column becomes a null
        // field rather than 0 or an empty string.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setContactId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setNumber(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected final Long updateKeyAfterInsert(ContactCommunication entity, long rowId) {
        // ID is an INTEGER PRIMARY KEY, which SQLite treats as the rowid, so rowId is the new key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(ContactCommunication entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(ContactCommunication entity) {
        // Expects a non-null entity, unlike getKey, which returns null for one.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
