package org.belrito.iris.datamodel.db;

import android.database.Cursor;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "CONTACT_ADDRESS".
 */
public class ContactAddressDao extends AbstractDao<ContactAddress, Long> {

    public static final String TABLENAME = "CONTACT_ADDRESS";

    /**
     * Properties of entity ContactAddress; ordinal n is read at cursor offset + n and bound at index n + 1.
     */
    public static class Properties {
        /**
         * The true flag marks the primary key; its ordinal 0 is why the key is bound at index 1
         * and read at offset + 0.
         */
        public static final Property Id = new Property(0, Long.class, "id", true, "ID");
        public static final Property ContactId = new Property(1, String.class, "contactId", false, "CONTACT_ID");
        public static final Property Type = new Property(2, String.class, "type", false, "TYPE");
        public static final Property Street = new Property(3, String.class, "street", false, "STREET");
        public static final Property City = new Property(4, String.class, "city", false, "CITY");
        public static final Property Region = new Property(5, String.class, "region", false, "REGION");
        public static final Property PostalCode = new Property(6, String.class, "postalCode", false, "POSTAL_CODE");
        public static final Property Country = new Property(7, String.class, "country", false, "COUNTRY");
        public static final Property CountryCode = new Property(8, String.class, "countryCode", false, "COUNTRY_CODE");
    }

    public ContactAddressDao(DaoConfig config) {
        super(config);
    }

    public ContactAddressDao(DaoConfig config, IrisSession daoSession) {
        super(config, daoSession);
    }

    /**
     * With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS and leaves an
     * existing table untouched; with false it fails if the table is already there.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"CONTACT_ADDRESS\" (" +
                "\"ID\" INTEGER PRIMARY KEY AUTOINCREMENT," +
                "\"CONTACT_ID\" TEXT," +
                "\"TYPE\" TEXT," +
                "\"STREET\" TEXT," +
                "\"CITY\" TEXT," +
                "\"REGION\" TEXT," +
                "\"POSTAL_CODE\" TEXT," +
                "\"COUNTRY\" TEXT," +
                "\"COUNTRY_CODE\" TEXT);");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ContactAddress entity) {
        // Null fields are skipped below, so clearing first is what leaves them NULL instead of
        // keeping a value bound for an earlier entity on the same statement.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id leaves index 1 NULL, and SQLite then assigns a new row id to the AUTOINCREMENT
        // key on insert.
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
        String street = entity.getStreet();
        if (street != null) {
            stmt.bindString(4, street);
        }
        String city = entity.getCity();
        if (city != null) {
            stmt.bindString(5, city);
        }
        String region = entity.getRegion();
        if (region != null) {
            stmt.bindString(6, region);
        }
        String postalCode = entity.getPostalCode();
        if (postalCode != null) {
            stmt.bindString(7, postalCode);
        }
        String country = entity.getCountry();
        if (country != null) {
            stmt.bindString(8, country);
        }
        String countryCode = entity.getCountryCode();
        if (countryCode != null) {
            stmt.bindString(9, countryCode);
        }
    }

    @Override
    protected final void bindValues(android.database.sqlite.SQLiteStatement stmt, ContactAddress entity) {
        bindValues(new org.greenrobot.greendao.database.StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets the entity be read from a cursor in which this table's columns start
        // after other columns.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public ContactAddress readEntity(Cursor cursor, int offset) {
        ContactAddress entity = new ContactAddress();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ContactAddress entity, int offset) {
        // Checking isNull first keeps NULL columns as null in the entity instead of the value
        // getLong or getString gives for them.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setContactId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setStreet(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCity(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setRegion(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPostalCode(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setCountry(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCountryCode(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
    }

    @Override
    protected final Long updateKeyAfterInsert(ContactAddress entity, long rowId) {
        // Stores the new row id in the entity so that later updates and deletes of it find the
        // row; for example, the first insert into an empty table gives row id 1, and the entity's
        // id becomes 1.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(ContactAddress entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(ContactAddress entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /**
     * Version 10 added the country code.
     */
    public static void upgradeToVersion10(Database db) {
        // ALTER TABLE appends COUNTRY_CODE as the last column, the same place createTable gives
        // it, so ordinal 8 fits both upgraded and fresh tables; existing rows get NULL there, and
        // running this on a table that already has the column fails.
        db.execSQL("ALTER TABLE \"CONTACT_ADDRESS\" ADD COLUMN \"COUNTRY_CODE\" TEXT");
    }
}
