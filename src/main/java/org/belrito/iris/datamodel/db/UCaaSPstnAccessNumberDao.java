/*
 * Maps rows of the UCAA_SPSTN_ACCESS_NUMBER table to PstnAccessNumberEntity objects through
 * greenDAO; the table has four text columns and no primary key. Because the key type is Void,
 * every key method returns null or false. Rows are fetched through findByContactId, which filters
 * on the required CONTACT_ID column. Column positions in createTable fix the cursor offsets and
 * bind indexes used by the read and bind methods.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;

import java.util.List;

/**
 * DAO for table "UCAA_SPSTN_ACCESS_NUMBER".
*/
public class UCaaSPstnAccessNumberDao extends AbstractDao<PstnAccessNumberEntity, Void> {

    public static final String TABLENAME = "UCAA_SPSTN_ACCESS_NUMBER";

    /**
     * Properties of entity PstnAccessNumberEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Property names differ from the entity accessors: description goes through label, locale
         * through countryCode, and contactId through userId.
         */
        public final static Property
            Description = new Property(0, String.class, "description", false, "DESCRIPTION"),
            Number = new Property(1, String.class, "number", false, "NUMBER"),
            Locale = new Property(2, String.class, "locale", false, "LOCALE"),
            ContactId = new Property(3, String.class, "contactId", false, "CONTACT_ID");
    }

    /**
     * Built on the first findByContactId call and then shared by later calls. The check-and-build
     * step runs under this DAO's monitor.
     */
    private org.greenrobot.greendao.query.Query<PstnAccessNumberEntity> contactIdQuery;

    public UCaaSPstnAccessNumberDao(org.greenrobot.greendao.internal.DaoConfig config, IrisSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // CONTACT_ID is the only NOT NULL column. That is why readEntity reads it without an
        // isNull check and bindValues binds it unconditionally.
        db.execSQL("CREATE TABLE " + constraint + "\"UCAA_SPSTN_ACCESS_NUMBER\" (" +
                "\"DESCRIPTION\" TEXT," + // 0: description
                "\"NUMBER\" TEXT," + // 1: number
                "\"LOCALE\" TEXT," + // 2: locale
                "\"CONTACT_ID\" TEXT NOT NULL );"); // 3: contactId
    }

    /** @inheritdoc */
    @Override
    public Void getKey(PstnAccessNumberEntity entity) {
        // The table has no primary key, so there is never a key to report. hasKey, readKey and
        // updateKeyAfterInsert likewise return false or null.
        return null;
    }

    @Override
    public boolean hasKey(PstnAccessNumberEntity entity) {
        return false;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /** @inheritdoc */
    @Override
    public PstnAccessNumberEntity readEntity(Cursor cursor, int offset) {
        PstnAccessNumberEntity entity = new PstnAccessNumberEntity(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // description
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // number
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // locale
            cursor.getString(offset + 3) // contactId
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PstnAccessNumberEntity entity, int offset) {
        // Columns 0 to 2 may be NULL and become null fields. Column 3 is read directly because the
        // schema forbids NULL there.
        entity.setLabel(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setNumber(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCountryCode(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUserId(cursor.getString(offset + 3));
     }

    /** @inheritdoc */
    @Override
    public Void readKey(Cursor cursor, int offset) {
        return null;
    }

    /** @inheritdoc */
    @Override
    protected final Void updateKeyAfterInsert(PstnAccessNumberEntity entity, long rowId) {
        // Unsupported or missing PK type
        return null;
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, PstnAccessNumberEntity entity) {
        stmt.clearBindings();

        String description = entity.getLabel();
        if (description != null) {
            stmt.bindString(1, description);
        }
 
        String number = entity.getNumber();
        if (number != null) {
            stmt.bindString(2, number);
        }
 
        String locale = entity.getCountryCode();
        if (locale != null) {
            stmt.bindString(3, locale);
        }
        // Bound without a null check. Android's bindString rejects a null value, so getUserId must
        // return non-null before an insert or update.
        stmt.bindString(4, entity.getUserId());
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, PstnAccessNumberEntity entity) {
        // Binds exactly as the SQLiteStatement overload does, for greenDAO's DatabaseStatement
        // wrapper. Both overloads must bind ordinal n to parameter n + 1.
        stmt.clearBindings();

        String description = entity.getLabel();
        if (description != null) {
            stmt.bindString(1, description);
        }
 
        String number = entity.getNumber();
        if (number != null) {
            stmt.bindString(2, number);
        }
 
        String locale = entity.getCountryCode();
        if (locale != null) {
            stmt.bindString(3, locale);
        }
        stmt.bindString(4, entity.getUserId());
    }

    /** Lists the entries for the given contact id, building the shared query on first use. */
    public List<PstnAccessNumberEntity> findByContactId(String contactId) {
        // Only the one-time build is synchronized, so concurrent first calls still create the
        // query once.
        synchronized (this) {
            if (contactIdQuery == null) {
                org.greenrobot.greendao.query.QueryBuilder<PstnAccessNumberEntity> queryBuilder = queryBuilder();
                // eq(null) only creates the placeholder parameter; each call sets the real contact
                // id at index 0.
                queryBuilder.where(Properties.ContactId.eq(null));
                contactIdQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns the query instance for the calling thread, so setting its
        // parameter does not change the value another thread sees. For example,
        // findByContactId("42") lists every row whose CONTACT_ID is 42, or an empty list if none
        // match.
        org.greenrobot.greendao.query.Query<PstnAccessNumberEntity> query = contactIdQuery.forCurrentThread();
        query.setParameter(0, contactId);
        return query.list();
    }

}
