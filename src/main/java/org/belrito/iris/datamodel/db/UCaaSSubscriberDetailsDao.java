/*
 * Maps rows of the UCAA_SSUBSCRIBER_DETAILS table to UCaaSSubscriberEntity objects through
 * greenDAO. The primary key is CONTACT_ID, which is column 8 rather than the first column, so
 * readKey reads cursor position offset + 8 and bindValues binds it as parameter 9. The entity
 * exposes this key as ucaasId. Each entity attached by the base class is given the session passed
 * to the constructor. addCiDetailsColumns extends an older table with the two CI columns,
 * appending them at the end where createTable also places them.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;

/**
 * DAO for table "UCAA_SSUBSCRIBER_DETAILS".
*/
public class UCaaSSubscriberDetailsDao extends AbstractDao<UCaaSSubscriberEntity, String> {

    /**
     * Must match the table name used in createTable and in the statements of addCiDetailsColumns.
     */
    public static final String TABLENAME = "UCAA_SSUBSCRIBER_DETAILS";
    /**
     * Kept only so attachEntity can pass it to each attached entity.
     */
    private IrisSession daoSession;

    /**
     * Properties of entity UCaaSSubscriberEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals follow the column order in createTable. Several property names differ from the
         * entity accessors: impid is subscriberId, name is roomName, contactId is ucaasId,
         * ciDetailId is ciId and ciDetailEmail is ciEmail. The two CI properties map to the
         * columns CI_DETAILS_ID and CI_DETAILS_EMAIL.
         */
        public final static Property
            Impid = new Property(0, String.class, "impid", false, "IMPID"),
            Activationtype = new Property(1, String.class, "activationtype", false, "ACTIVATIONTYPE"),
            Status = new Property(2, String.class, "status", false, "STATUS"),
            ConferenceId = new Property(3, String.class, "conferenceId", false, "CONFERENCE_ID"),
            Name = new Property(4, String.class, "name", false, "NAME"),
            OwnerJid = new Property(5, String.class, "ownerJid", false, "OWNER_JID"),
            JoinUrl = new Property(6, String.class, "joinUrl", false, "JOIN_URL"),
            MucroomJid = new Property(7, String.class, "mucroomJid", false, "MUCROOM_JID"),
            ContactId = new Property(8, String.class, "contactId", true, "CONTACT_ID"),
            CiDetailId = new Property(9, String.class, "ciDetailId", false, "CI_DETAILS_ID"),
            CiDetailEmail = new Property(10, String.class, "ciDetailEmail", false, "CI_DETAILS_EMAIL");
    }


    public UCaaSSubscriberDetailsDao(org.greenrobot.greendao.internal.DaoConfig config, IrisSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // CONTACT_ID is the only NOT NULL column; every other column may hold NULL. The CI columns
        // come last, so a table created here has the same column order as one extended by
        // addCiDetailsColumns.
        db.execSQL("CREATE TABLE " + constraint + "\"UCAA_SSUBSCRIBER_DETAILS\" (" +
                "\"IMPID\" TEXT," + // 0: impid
                "\"ACTIVATIONTYPE\" TEXT," + // 1: activationtype
                "\"STATUS\" TEXT," + // 2: status
                "\"CONFERENCE_ID\" TEXT," + // 3: conferenceId
                "\"NAME\" TEXT," + // 4: name
                "\"OWNER_JID\" TEXT," + // 5: ownerJid
                "\"JOIN_URL\" TEXT," + // 6: joinUrl
                "\"MUCROOM_JID\" TEXT," + // 7: mucroomJid
                "\"CONTACT_ID\" TEXT PRIMARY KEY NOT NULL," + // 8: contactId
                "\"CI_DETAILS_ID\" TEXT," + // 9: ciDetailId
                "\"CI_DETAILS_EMAIL\" TEXT);"); // 10: ciDetailEmail
    }

    /**
     * After the base attach, the entity receives the stored session through its attach method.
     */
    @Override
    protected final void attachEntity(UCaaSSubscriberEntity entity) {
        super.attachEntity(entity);
        entity.attach(daoSession);
    }

    /** @inheritdoc */
    @Override
    public String getKey(UCaaSSubscriberEntity entity) {
        // A null entity yields a null key; otherwise the key is the contact id held in ucaasId.
        if(entity != null) {
            return entity.getUcaasId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(UCaaSSubscriberEntity entity) {
        // Dereferences entity, so it must be non-null. A bean with no ucaasId yet counts as having
        // no key.
        return entity.getUcaasId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /** @inheritdoc */
    @Override
    public UCaaSSubscriberEntity readEntity(Cursor cursor, int offset) {
        // Column 8 is read without an isNull check because the schema forbids NULL in the key
        // column. Every other column maps SQL NULL to a Java null.
        UCaaSSubscriberEntity entity = new UCaaSSubscriberEntity(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // impid
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // activationtype
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // status
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // conferenceId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // name
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // ownerJid
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // joinUrl
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // mucroomJid
            cursor.getString(offset + 8), // contactId
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // ciDetailId
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10) // ciDetailEmail
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, UCaaSSubscriberEntity entity, int offset) {
        // Replaces every field of the given bean from the row, setting a field to null where its
        // column is NULL.
        entity.setSubscriberId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setActivationType(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setStatus(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setConferenceId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setRoomName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setOwnerJid(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setJoinUrl(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setMucRoomJid(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setUcaasId(cursor.getString(offset + 8));
        entity.setCiId(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setCiEmail(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
     }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads the key from position 8, not 0, because CONTACT_ID is the ninth column.
        return cursor.getString(offset + 8);
    }

    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(UCaaSSubscriberEntity entity, long rowId) {
        // The caller-supplied contact id is the key, so the insert row id is not used.
        return entity.getUcaasId();
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, UCaaSSubscriberEntity entity) {
        // Cleared first so that a field that is null now does not keep the previous bean's value
        // in the reused statement. SQLite treats an unbound parameter as NULL.
        stmt.clearBindings();

        String impid = entity.getSubscriberId();
        if (impid != null) {
            stmt.bindString(1, impid);
        }
 
        String activationtype = entity.getActivationType();
        if (activationtype != null) {
            stmt.bindString(2, activationtype);
        }
 
        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(3, status);
        }
 
        String conferenceId = entity.getConferenceId();
        if (conferenceId != null) {
            stmt.bindString(4, conferenceId);
        }
 
        String name = entity.getRoomName();
        if (name != null) {
            stmt.bindString(5, name);
        }
 
        String ownerJid = entity.getOwnerJid();
        if (ownerJid != null) {
            stmt.bindString(6, ownerJid);
        }
 
        String joinUrl = entity.getJoinUrl();
        if (joinUrl != null) {
            stmt.bindString(7, joinUrl);
        }
 
        String mucroomJid = entity.getMucRoomJid();
        if (mucroomJid != null) {
            stmt.bindString(8, mucroomJid);
        }
        // Bound without a null check, so the key must be set before an insert or update, because
        // Android's bindString refuses null.
        stmt.bindString(9, entity.getUcaasId());
 
        String ciDetailId = entity.getCiId();
        if (ciDetailId != null) {
            stmt.bindString(10, ciDetailId);
        }
 
        String ciDetailEmail = entity.getCiEmail();
        if (ciDetailEmail != null) {
            stmt.bindString(11, ciDetailEmail);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, UCaaSSubscriberEntity entity) {
        // Mirrors the SQLiteStatement overload for greenDAO's DatabaseStatement wrapper. Both
        // overloads bind ordinal n to parameter n + 1, so any change must be made in both.
        stmt.clearBindings();

        String impid = entity.getSubscriberId();
        if (impid != null) {
            stmt.bindString(1, impid);
        }
 
        String activationtype = entity.getActivationType();
        if (activationtype != null) {
            stmt.bindString(2, activationtype);
        }
 
        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(3, status);
        }
 
        String conferenceId = entity.getConferenceId();
        if (conferenceId != null) {
            stmt.bindString(4, conferenceId);
        }
 
        String name = entity.getRoomName();
        if (name != null) {
            stmt.bindString(5, name);
        }
 
        String ownerJid = entity.getOwnerJid();
        if (ownerJid != null) {
            stmt.bindString(6, ownerJid);
        }
 
        String joinUrl = entity.getJoinUrl();
        if (joinUrl != null) {
            stmt.bindString(7, joinUrl);
        }
 
        String mucroomJid = entity.getMucRoomJid();
        if (mucroomJid != null) {
            stmt.bindString(8, mucroomJid);
        }
        stmt.bindString(9, entity.getUcaasId());
 
        String ciDetailId = entity.getCiId();
        if (ciDetailId != null) {
            stmt.bindString(10, ciDetailId);
        }
 
        String ciDetailEmail = entity.getCiEmail();
        if (ciDetailEmail != null) {
            stmt.bindString(11, ciDetailEmail);
        }
    }

   /** Helper method to add table migration steps for altering an existing table in the database */
    public static void addCiDetailsColumns(org.greenrobot.greendao.database.Database db, int nextVersion) {
        // Adds the columns only when the target version is 13 or lower; with nextVersion 14,
        // nothing runs. SQLite rejects ADD COLUMN for a column that already exists, so this must
        // run only on a table that lacks the CI columns.
        if (nextVersion <= 13) {
            // ADD COLUMN appends at the end, so a table holding the nine earlier columns gets
            // CI_DETAILS_ID at position 9 and CI_DETAILS_EMAIL at position 10. These match the
            // offsets read and the parameters bound above.
            db.execSQL("ALTER TABLE \"UCAA_SSUBSCRIBER_DETAILS\"  ADD COLUMN \"CI_DETAILS_ID\" TEXT");
            db.execSQL("ALTER TABLE \"UCAA_SSUBSCRIBER_DETAILS\"  ADD COLUMN \"CI_DETAILS_EMAIL\" TEXT");
        }
    }

}
