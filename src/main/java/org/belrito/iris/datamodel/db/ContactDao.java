/*
 * Maps Contact2 objects to and from the CONTACT table for greenDAO. Unlike the other tables here,
 * the key is the caller-supplied text contactId rather than a generated row id, so an insert needs
 * contactId set and updateKeyAfterInsert ignores the SQLite row id. The column order in
 * createTable, the ordinals in Properties, the bind indexes in bindValues and the cursor offsets
 * in readEntity all follow one sequence and must change together. upgradeToVersion11 adds two
 * columns to older tables. Contact2's ucaasId, imageUrl and profile have no property here, so this
 * DAO never stores or reads them.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "CONTACT".
 */
public class ContactDao extends AbstractDao<Contact2, String> {

    /**
     * The SQL in createTable and upgradeToVersion11 spells out this same name literally, so
     * renaming it means changing all three.
     */
    public static final String TABLENAME = "CONTACT";

    /**
     * Properties of entity Contact2; ordinal n is read at cursor offset + n and bound at index n + 1.
     */
    public static class Properties {
        /**
         * The true flag marks this as the primary key, which is why it sits at bind index 1 and
         * cursor offset + 0.
         */
        public static final Property ContactId = new Property(0, String.class, "contactId", true, "CONTACT_ID");
        public static final Property UserId = new Property(1, String.class, "userId", false, "USER_ID");
        public static final Property ImpId = new Property(2, String.class, "impId", false, "IMP_ID");
        public static final Property Jid = new Property(3, String.class, "jid", false, "JID");
        public static final Property AccountId = new Property(4, String.class, "accountId", false, "ACCOUNT_ID");
        public static final Property FirstName = new Property(5, String.class, "firstName", false, "FIRST_NAME");
        public static final Property LastName = new Property(6, String.class, "lastName", false, "LAST_NAME");
        public static final Property Nickname = new Property(7, String.class, "nickname", false, "NICKNAME");
        public static final Property DisplayName = new Property(8, String.class, "displayName", false, "DISPLAY_NAME");
        public static final Property PhoneNumber = new Property(9, String.class, "phoneNumber", false, "PHONE_NUMBER");
        public static final Property MobileNumber = new Property(10, String.class, "mobileNumber", false, "MOBILE_NUMBER");
        public static final Property Extension = new Property(11, String.class, "extension", false, "EXTENSION");
        public static final Property Email = new Property(12, String.class, "email", false, "EMAIL");
        public static final Property Domain = new Property(13, String.class, "domain", false, "DOMAIN");
        public static final Property SparkId = new Property(14, String.class, "sparkId", false, "SPARK_ID");
        public static final Property CiId = new Property(15, String.class, "ciId", false, "CI_ID");
        public static final Property OwnerImpId = new Property(16, String.class, "ownerImpId", false, "OWNER_IMP_ID");
        /**
         * Stored as SQLite INTEGER; bindValues writes it with bindLong and readEntity reads it
         * back with getInt to fit the Integer field.
         */
        public static final Property SourceType = new Property(17, Integer.class, "sourceType", false, "SOURCE_TYPE");
        public static final Property UpdatedTs = new Property(18, Long.class, "updatedTs", false, "UPDATED_TS");
    }

    public ContactDao(DaoConfig config) {
        super(config);
    }

    public ContactDao(DaoConfig config, IrisSession daoSession) {
        super(config, daoSession);
    }

    /**
     * CONTACT_ID is TEXT PRIMARY KEY NOT NULL, so SQLite never generates a key here and two rows
     * with the same contact id cannot both be inserted; with ifNotExists true an existing table is
     * left as it is.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"CONTACT\" (" +
                "\"CONTACT_ID\" TEXT PRIMARY KEY NOT NULL," +
                "\"USER_ID\" TEXT," +
                "\"IMP_ID\" TEXT," +
                "\"JID\" TEXT," +
                "\"ACCOUNT_ID\" TEXT," +
                "\"FIRST_NAME\" TEXT," +
                "\"LAST_NAME\" TEXT," +
                "\"NICKNAME\" TEXT," +
                "\"DISPLAY_NAME\" TEXT," +
                "\"PHONE_NUMBER\" TEXT," +
                "\"MOBILE_NUMBER\" TEXT," +
                "\"EXTENSION\" TEXT," +
                "\"EMAIL\" TEXT," +
                "\"DOMAIN\" TEXT," +
                "\"SPARK_ID\" TEXT," +
                "\"CI_ID\" TEXT," +
                "\"OWNER_IMP_ID\" TEXT," +
                "\"SOURCE_TYPE\" INTEGER," +
                "\"UPDATED_TS\" INTEGER);");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Contact2 entity) {
        // Null fields below leave their index unbound, so clearing first keeps them NULL rather
        // than carrying values bound for an earlier contact on the same statement.
        stmt.clearBindings();
        String contactId = entity.getContactId();
        // A null contactId leaves index 1 NULL, which the NOT NULL key column rejects, so the
        // insert fails instead of getting a generated key.
        if (contactId != null) {
            stmt.bindString(1, contactId);
        }
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(2, userId);
        }
        String impId = entity.getImpId();
        if (impId != null) {
            stmt.bindString(3, impId);
        }
        String jid = entity.getJid();
        if (jid != null) {
            stmt.bindString(4, jid);
        }
        String accountId = entity.getAccountId();
        if (accountId != null) {
            stmt.bindString(5, accountId);
        }
        String firstName = entity.getFirstName();
        if (firstName != null) {
            stmt.bindString(6, firstName);
        }
        String lastName = entity.getLastName();
        if (lastName != null) {
            stmt.bindString(7, lastName);
        }
        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(8, nickname);
        }
        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(9, displayName);
        }
        String phoneNumber = entity.getPhoneNumber();
        if (phoneNumber != null) {
            stmt.bindString(10, phoneNumber);
        }
        String mobileNumber = entity.getMobileNumber();
        if (mobileNumber != null) {
            stmt.bindString(11, mobileNumber);
        }
        String extension = entity.getExtension();
        if (extension != null) {
            stmt.bindString(12, extension);
        }
        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(13, email);
        }
        String domain = entity.getDomain();
        if (domain != null) {
            stmt.bindString(14, domain);
        }
        String sparkId = entity.getSparkId();
        if (sparkId != null) {
            stmt.bindString(15, sparkId);
        }
        String ciId = entity.getCiId();
        if (ciId != null) {
            stmt.bindString(16, ciId);
        }
        String ownerImpId = entity.getOwnerImpId();
        if (ownerImpId != null) {
            stmt.bindString(17, ownerImpId);
        }
        Integer sourceType = entity.getSourceType();
        if (sourceType != null) {
            // The Integer is unboxed and widened to long; for example, source type 3 is stored as
            // INTEGER 3.
            stmt.bindLong(18, sourceType);
        }
        Long updatedTs = entity.getUpdatedTs();
        if (updatedTs != null) {
            stmt.bindLong(19, updatedTs);
        }
    }

    @Override
    protected final void bindValues(android.database.sqlite.SQLiteStatement stmt, Contact2 entity) {
        bindValues(new org.greenrobot.greendao.database.StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads the text key; offset is where this table's columns start in the cursor, which is 0
        // unless other columns come first.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public Contact2 readEntity(Cursor cursor, int offset) {
        Contact2 entity = new Contact2();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Contact2 entity, int offset) {
        // Offset + n matches ordinal n of Properties; checking isNull first keeps NULL columns as
        // null in the entity.
        entity.setContactId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setUserId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setImpId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setJid(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setAccountId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFirstName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setLastName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setNickname(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setDisplayName(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setPhoneNumber(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setMobileNumber(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setExtension(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setEmail(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setDomain(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setSparkId(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setCiId(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setOwnerImpId(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        // getInt matches the Integer field, and since bindValues only writes values that came from
        // an Integer, they fit back into one.
        entity.setSourceType(cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17));
        entity.setUpdatedTs(cursor.isNull(offset + 18) ? null : cursor.getLong(offset + 18));
    }

    @Override
    protected final String updateKeyAfterInsert(Contact2 entity, long rowId) {
        // The row id is not used because the key is the text already on the entity; returning
        // contactId makes the key greenDAO records after the insert the same value that was
        // inserted.
        return entity.getContactId();
    }

    @Override
    public String getKey(Contact2 entity) {
        // A null entity gives a null key rather than an exception.
        return entity != null ? entity.getContactId() : null;
    }

    @Override
    public boolean hasKey(Contact2 entity) {
        // A contact counts as keyed as soon as its contactId is set, whether or not it has been
        // inserted yet.
        return entity.getContactId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /**
     * Version 11 added the ids of the second chat framework.
     */
    public static void upgradeToVersion11(Database db, int oldVersion) {
        // Appends the two text columns; contacts stored before version 11 read back with null
        // SparkId and CiId, and running this on a table that already has SPARK_ID fails with a
        // duplicate-column error.
        db.execSQL("ALTER TABLE \"CONTACT\" ADD COLUMN \"SPARK_ID\" TEXT");
        db.execSQL("ALTER TABLE \"CONTACT\" ADD COLUMN \"CI_ID\" TEXT");
    }
}
