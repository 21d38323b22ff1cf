package org.belrito.iris.datamodel.db;

import android.database.Cursor;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "CONTACT_DETAILS".
 */
public class ContactDetailsDao extends AbstractDao<ContactDetails, Long> {

    public static final String TABLENAME = "CONTACT_DETAILS";

    /**
     * Properties of entity ContactDetails; ordinal n is read at cursor offset + n and bound at index n + 1.
     */
    public static class Properties {
        public static final Property Id = new Property(0, Long.class, "id", true, "ID");
        /**
         * Contact2.getProfile filters on this property, so renaming it or its column breaks that
         * query.
         */
        public static final Property ContactId = new Property(1, String.class, "contactId", false, "CONTACT_ID");
        public static final Property Title = new Property(2, String.class, "title", false, "TITLE");
        public static final Property Department = new Property(3, String.class, "department", false, "DEPARTMENT");
        public static final Property Company = new Property(4, String.class, "company", false, "COMPANY");
        public static final Property Location = new Property(5, String.class, "location", false, "LOCATION");
        public static final Property Note = new Property(6, String.class, "note", false, "NOTE");
    }

    public ContactDetailsDao(DaoConfig config) {
        super(config);
    }

    public ContactDetailsDao(DaoConfig config, IrisSession daoSession) {
        super(config, daoSession);
    }

    /**
     * With ifNotExists true an existing table is left as it is; the table gets no index on
     * CONTACT_ID, so getProfile's lookup scans rows until it finds a match.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"CONTACT_DETAILS\" (" +
                "\"ID\" INTEGER PRIMARY KEY AUTOINCREMENT," +
                "\"CONTACT_ID\" TEXT," +
                "\"TITLE\" TEXT," +
                "\"DEPARTMENT\" TEXT," +
                "\"COMPANY\" TEXT," +
                "\"LOCATION\" TEXT," +
                "\"NOTE\" TEXT);");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ContactDetails entity) {
        // Fields that are null are skipped, so clearing first leaves them NULL instead of keeping
        // values bound for an earlier entity on the same statement.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id leaves index 1 NULL, letting SQLite assign the next AUTOINCREMENT row id on
        // insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String contactId = entity.getContactId();
        if (contactId != null) {
            stmt.bindString(2, contactId);
        }
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }
        String department = entity.getDepartment();
        if (department != null) {
            stmt.bindString(4, department);
        }
        String company = entity.getCompany();
        if (company != null) {
            stmt.bindString(5, company);
        }
        String location = entity.getLocation();
        if (location != null) {
            stmt.bindString(6, location);
        }
        String note = entity.getNote();
        if (note != null) {
            stmt.bindString(7, note);
        }
    }

    @Override
    protected final void bindValues(android.database.sqlite.SQLiteStatement stmt, ContactDetails entity) {
        bindValues(new org.greenrobot.greendao.database.StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the Long key at offset, which is where this table's columns start in the cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public ContactDetails readEntity(Cursor cursor, int offset) {
        ContactDetails entity = new ContactDetails();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ContactDetails entity, int offset) {
        // Offset + n matches ordinal n; checking isNull first keeps NULL columns null instead of
        // the value getLong or getString returns for them.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setContactId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDepartment(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCompany(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setLocation(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setNote(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
    }

    @Override
    protected final Long updateKeyAfterInsert(ContactDetails entity, long rowId) {
        // Copies the SQLite row id into the entity; for example, if the highest id ever used is 4,
        // the next insert gives 5 and the entity's id becomes 5.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(ContactDetails entity) {
        // A null entity gives a null key instead of an exception.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(ContactDetails entity) {
        // An entity with no id set counts as not yet stored.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
