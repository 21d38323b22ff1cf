/*
 * Stores MUCInfo room events in table MUC_INFO, which has 15 columns: an autoincrement ID, a NOT
 * NULL integer MUC_INFO_TYPE, and 13 nullable fields. bindValues binds Properties ordinal n at
 * index n + 1, and readEntity reads ordinal n at offset + n. Adding a column therefore means
 * matching changes in Properties, createTable, both of those methods and an upgrade step. An
 * insert with a null id lets SQLite assign one, which updateKeyAfterInsert writes back.
 * upgradeToVersion8 brings an older table up to the layout createTable builds.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "MUC_INFO".
 */
public class MUCInfoDao extends AbstractDao<MUCInfo, Long> {

    public static final String TABLENAME = "MUC_INFO";

    /**
     * Properties of entity MUCInfo; ordinal n is read at cursor offset + n and bound at index n + 1.
     */
    public static class Properties {
        public static final Property Id = new Property(0, Long.class, "id", true, "ID");
        public static final Property MucInfoType = new Property(1, Integer.class, "mucInfoType", false, "MUC_INFO_TYPE");
        public static final Property Action = new Property(2, String.class, "action", false, "ACTION");
        public static final Property Status = new Property(3, String.class, "status", false, "STATUS");
        public static final Property RoomJid = new Property(4, String.class, "roomJid", false, "ROOM_JID");
        public static final Property ParticipantNick = new Property(5, String.class, "participantNick", false, "PARTICIPANT_NICK");
        public static final Property CreatedTs = new Property(6, Long.class, "createdTs", false, "CREATED_TS");
        public static final Property Timeout = new Property(7, Long.class, "timeout", false, "TIMEOUT");
        public static final Property ErrorCode = new Property(8, String.class, "errorCode", false, "ERROR_CODE");
        public static final Property ErrorType = new Property(9, String.class, "errorType", false, "ERROR_TYPE");
        public static final Property FirstName = new Property(10, String.class, "firstName", false, "FIRST_NAME");
        public static final Property LastName = new Property(11, String.class, "lastName", false, "LAST_NAME");
        public static final Property MucKey = new Property(12, String.class, "mucKey", false, "MUC_KEY");
        public static final Property InviterJid = new Property(13, String.class, "inviterJid", false, "INVITER_JID");
        public static final Property Participants = new Property(14, String.class, "participants", false, "PARTICIPANTS");
    }

    public MUCInfoDao(DaoConfig config) {
        super(config);
    }

    public MUCInfoDao(DaoConfig config, IrisSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // A new table receives MUC_KEY and INVITER_JID directly; an existing table gets them only
        // through upgradeToVersion8.
        db.execSQL("CREATE TABLE " + constraint + "\"MUC_INFO\" (" +
                "\"ID\" INTEGER PRIMARY KEY AUTOINCREMENT," +
                "\"MUC_INFO_TYPE\" INTEGER NOT NULL," +
                "\"ACTION\" TEXT," +
                "\"STATUS\" TEXT," +
                "\"ROOM_JID\" TEXT," +
                "\"PARTICIPANT_NICK\" TEXT," +
                "\"CREATED_TS\" INTEGER," +
                "\"TIMEOUT\" INTEGER," +
                "\"ERROR_CODE\" TEXT," +
                "\"ERROR_TYPE\" TEXT," +
                "\"FIRST_NAME\" TEXT," +
                "\"LAST_NAME\" TEXT," +
                "\"MUC_KEY\" TEXT," +
                "\"INVITER_JID\" TEXT," +
                "\"PARTICIPANTS\" TEXT);");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, MUCInfo entity) {
        // Clearing makes a null field become NULL instead of a value kept from the entity bound
        // before on a reused statement.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves ID as NULL, so SQLite assigns the next id on insert.
            stmt.bindLong(1, id);
        }
        // Bound without a null check, which matches the NOT NULL column: every row gets a type.
        stmt.bindLong(2, entity.getMucInfoType());
        String action = entity.getAction();
        if (action != null) {
            stmt.bindString(3, action);
        }
        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(4, status);
        }
        String roomJid = entity.getRoomJid();
        if (roomJid != null) {
            stmt.bindString(5, roomJid);
        }
        String participantNick = entity.getParticipantNick();
        if (participantNick != null) {
            stmt.bindString(6, participantNick);
        }
        Long createdTs = entity.getCreatedTs();
        if (createdTs != null) {
            // A null createdTs is stored as NULL and read back as null, not as 0.
            stmt.bindLong(7, createdTs);
        }
        Long timeout = entity.getTimeout();
        if (timeout != null) {
            stmt.bindLong(8, timeout);
        }
        String errorCode = entity.getErrorCode();
        if (errorCode != null) {
            stmt.bindString(9, errorCode);
        }
        String errorType = entity.getErrorType();
        if (errorType != null) {
            stmt.bindString(10, errorType);
        }
        String firstName = entity.getFirstName();
        if (firstName != null) {
            stmt.bindString(11, firstName);
        }
        String lastName = entity.getLastName();
        if (lastName != null) {
            stmt.bindString(12, lastName);
        }
        String mucKey = entity.getMucKey();
        if (mucKey != null) {
            stmt.bindString(13, mucKey);
        }
        String inviterJid = entity.getInviterJid();
        if (inviterJid != null) {
            stmt.bindString(14, inviterJid);
        }
        String participants = entity.getParticipants();
        if (participants != null) {
            // The participants are stored as a single TEXT value at the last index, 15.
            stmt.bindString(15, participants);
        }
    }

    @Override
    protected final void bindValues(android.database.sqlite.SQLiteStatement stmt, MUCInfo entity) {
        bindValues(new org.greenrobot.greendao.database.StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is read at ordinal 0, as in readEntity.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public MUCInfo readEntity(Cursor cursor, int offset) {
        MUCInfo entity = new MUCInfo();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, MUCInfo entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        // This field is read without an isNull check because the column is NOT NULL, unlike every
        // other field read here.
        entity.setMucInfoType(cursor.getInt(offset + 1));
        entity.setAction(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setStatus(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setRoomJid(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setParticipantNick(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCreatedTs(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setTimeout(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setErrorCode(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setErrorType(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setFirstName(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setLastName(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setMucKey(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setInviterJid(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setParticipants(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
    }

    @Override
    protected final Long updateKeyAfterInsert(MUCInfo entity, long rowId) {
        // The id SQLite assigned is put into the entity and returned as its key; for example,
        // rowId 12 sets id 12.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(MUCInfo entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(MUCInfo entity) {
        // The entity must not be null, since getId is called on it directly.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /**
     * Version 8 added the invite key and the inviter.
     */
    public static void upgradeToVersion8(Database db) {
        // ALTER TABLE ADD COLUMN leaves both new columns NULL in existing rows, which readEntity
        // reads back as null. Adding a column that already exists makes SQLite fail, so this may
        // run only on a table that lacks them.
        db.execSQL("ALTER TABLE \"MUC_INFO\" ADD COLUMN \"MUC_KEY\" TEXT");
        db.execSQL("ALTER TABLE \"MUC_INFO\" ADD COLUMN \"INVITER_JID\" TEXT");
    }
}
