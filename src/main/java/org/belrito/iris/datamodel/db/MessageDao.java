/*
 * Maps rows of the MESSAGE table to MessageBean objects and back through greenDAO's AbstractDao.
 * createTable defines fourteen columns, and their order fixes the positions used everywhere else:
 * Property ordinal n is read from cursor position offset + n and bound to statement parameter n +
 * 1. The primary key is the text message id. The caller supplies it rather than the database
 * generating it, so getKey, readKey and updateKeyAfterInsert all return that id. Reads rebuild
 * beans from a cursor, and writes bind bean fields into reused insert or update statements. Each
 * bean the base class attaches also receives the session given to the constructor.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;

/**
 * DAO for table "MESSAGE".
*/
public class MessageDao extends AbstractDao<MessageBean, String> {

    /**
     * Must equal the table name written in the CREATE TABLE statement of createTable.
     */
    public static final String TABLENAME = "MESSAGE";
    /**
     * Kept so attachEntity can give the same session to each bean the base class attaches.
     */
    private IrisSession daoSession;

    /**
     * Properties of entity MessageBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 13 follow the column order of createTable. Changing an ordinal or a column
         * position without also changing the cursor offsets and bind indexes would read and write
         * the wrong columns. Only MsgId is flagged as the primary key.
         */
        public final static Property
            MsgId = new Property(0, String.class, "msgId", true, "MSG_ID"),
            WindowId = new Property(1, String.class, "windowId", false, "WINDOW_ID"),
            Type = new Property(2, String.class, "type", false, "TYPE"),
            To = new Property(3, String.class, "to", false, "TO"),
            From = new Property(4, String.class, "from", false, "FROM"),
            Lang = new Property(5, String.class, "lang", false, "LANG"),
            Body = new Property(6, String.class, "body", false, "BODY"),
            Participant = new Property(7, String.class, "participant", false, "PARTICIPANT"),
            MsgStatus = new Property(8, Integer.class, "msgStatus", false, "MSG_STATUS"),
            IsSender = new Property(9, Boolean.class, "isSender", false, "IS_SENDER"),
            GuestFirst = new Property(10, String.class, "guestFirst", false, "GUEST_FIRST"),
            GuestLast = new Property(11, String.class, "guestLast", false, "GUEST_LAST"),
            CreatedTs = new Property(12, Long.class, "createdTs", false, "CREATED_TS"),
            UpdatedTs = new Property(13, Long.class, "updatedTs", false, "UPDATED_TS");
    }


    /**
     * Passes the session to the base class and also stores it for attachEntity.
     */
    public MessageDao(org.greenrobot.greendao.internal.DaoConfig config, IrisSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement becomes CREATE TABLE IF NOT EXISTS and does nothing
        // when the table is already there. With false, SQLite fails if the table exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column names are double-quoted, so TO and FROM, which are SQL keywords, are accepted as
        // identifiers. IS_SENDER is an INTEGER holding 1 or 0, and both timestamps are INTEGER
        // columns read back as long.
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE\" (" +
                "\"MSG_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: msgId
                "\"WINDOW_ID\" TEXT," + // 1: windowId
                "\"TYPE\" TEXT," + // 2: type
                "\"TO\" TEXT," + // 3: to
                "\"FROM\" TEXT," + // 4: from
                "\"LANG\" TEXT," + // 5: lang
                "\"BODY\" TEXT," + // 6: body
                "\"PARTICIPANT\" TEXT," + // 7: participant
                "\"MSG_STATUS\" INTEGER," + // 8: msgStatus
                "\"IS_SENDER\" INTEGER," + // 9: isSender
                "\"GUEST_FIRST\" TEXT," + // 10: guestFirst
                "\"GUEST_LAST\" TEXT," + // 11: guestLast
                "\"CREATED_TS\" INTEGER," + // 12: createdTs
                "\"UPDATED_TS\" INTEGER);"); // 13: updatedTs
    }

    /**
     * After the base class attaches the bean, the stored session is set on it through
     * __setDaoSession.
     */
    @Override
    protected final void attachEntity(MessageBean entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public String getKey(MessageBean entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getMsgId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(MessageBean entity) {
        // Unlike getKey, this dereferences entity, so it needs a non-null bean. A bean whose
        // message id is still null counts as having no key.
        return entity.getMsgId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true tells greenDAO that existing MESSAGE rows may be updated in place.
        return true;
    }

    /** @inheritdoc */
    @Override
    public MessageBean readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first, so SQL NULL becomes a Java null rather than 0,
        // 0L or false. IS_SENDER is read as a short and compared with 0: a stored 1 gives true, 0
        // gives false and NULL gives null. Arguments are passed in column order, so they must
        // match the constructor's parameter order.
        MessageBean entity = new MessageBean(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // msgId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // windowId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // type
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // to
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // from
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // lang
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // body
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // participant
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // msgStatus
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // isSender
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // guestFirst
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // guestLast
            cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12), // createdTs
            cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13) // updatedTs
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, MessageBean entity, int offset) {
        // Overwrites every field of an existing bean from the row at offset, with the same null
        // handling as the constructing readEntity. A field whose column is NULL is set to null
        // rather than left as it was.
        entity.setMsgId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setWindowId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTo(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setFrom(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setLang(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setBody(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setParticipant(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setMsgStatus(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setIsSender(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setGuestFirst(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setGuestLast(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setCreatedTs(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
        entity.setUpdatedTs(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
     }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is column 0, MSG_ID. Offset shifts all positions when the MESSAGE columns do not
        // start at cursor column 0.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(MessageBean entity, long rowId) {
        // The insert row id is ignored, because the key is the caller-supplied message id, which
        // is returned unchanged.
        return entity.getMsgId();
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, MessageBean entity) {
        // Clearing first matters because the statement is reused. A field that is null now must
        // not keep the value bound for the previous bean, and SQLite treats an unbound parameter
        // as NULL.
        stmt.clearBindings();

        // Bind indexes are ordinal plus one because SQL parameters count from 1. For example,
        // msgId at ordinal 0 goes to parameter 1, and updatedTs at ordinal 13 goes to parameter
        // 14.
        String msgId = entity.getMsgId();
        if (msgId != null) {
            stmt.bindString(1, msgId);
        }
 
        String windowId = entity.getWindowId();
        if (windowId != null) {
            stmt.bindString(2, windowId);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }
 
        String to = entity.getTo();
        if (to != null) {
            stmt.bindString(4, to);
        }
 
        String from = entity.getFrom();
        if (from != null) {
            stmt.bindString(5, from);
        }
 
        String lang = entity.getLang();
        if (lang != null) {
            stmt.bindString(6, lang);
        }
 
        String body = entity.getBody();
        if (body != null) {
            stmt.bindString(7, body);
        }
 
        String participant = entity.getParticipant();
        if (participant != null) {
            stmt.bindString(8, participant);
        }
 
        Integer msgStatus = entity.getMsgStatus();
        if (msgStatus != null) {
            stmt.bindLong(9, msgStatus);
        }
 
        // The Boolean is stored as 1L for true and 0L for false, which readEntity turns back into
        // a Boolean with getShort != 0.
        Boolean isSender = entity.isSender();
        if (isSender != null) {
            stmt.bindLong(10, isSender ? 1L: 0L);
        }
 
        String guestFirst = entity.getGuestFirst();
        if (guestFirst != null) {
            stmt.bindString(11, guestFirst);
        }
 
        String guestLast = entity.getGuestLast();
        if (guestLast != null) {
            stmt.bindString(12, guestLast);
        }
 
        Long createdTs = entity.getCreatedTs();
        if (createdTs != null) {
            stmt.bindLong(13, createdTs);
        }
 
        Long updatedTs = entity.getUpdatedTs();
        if (updatedTs != null) {
            stmt.bindLong(14, updatedTs);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, MessageBean entity) {
        // Binds exactly as the SQLiteStatement overload does, but for greenDAO's DatabaseStatement
        // wrapper. The two must be kept in step, or rows written through one path would differ
        // from rows written through the other.
        stmt.clearBindings();

        String msgId = entity.getMsgId();
        if (msgId != null) {
            stmt.bindString(1, msgId);
        }
 
        String windowId = entity.getWindowId();
        if (windowId != null) {
            stmt.bindString(2, windowId);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }
 
        String to = entity.getTo();
        if (to != null) {
            stmt.bindString(4, to);
        }
 
        String from = entity.getFrom();
        if (from != null) {
            stmt.bindString(5, from);
        }
 
        String lang = entity.getLang();
        if (lang != null) {
            stmt.bindString(6, lang);
        }
 
        String body = entity.getBody();
        if (body != null) {
            stmt.bindString(7, body);
        }
 
        String participant = entity.getParticipant();
        if (participant != null) {
            stmt.bindString(8, participant);
        }
 
        Integer msgStatus = entity.getMsgStatus();
        if (msgStatus != null) {
            stmt.bindLong(9, msgStatus);
        }
 
        Boolean isSender = entity.isSender();
        if (isSender != null) {
            stmt.bindLong(10, isSender ? 1L: 0L);
        }
 
        String guestFirst = entity.getGuestFirst();
        if (guestFirst != null) {
            stmt.bindString(11, guestFirst);
        }
 
        String guestLast = entity.getGuestLast();
        if (guestLast != null) {
            stmt.bindString(12, guestLast);
        }
 
        Long createdTs = entity.getCreatedTs();
        if (createdTs != null) {
            stmt.bindLong(13, createdTs);
        }
 
        Long updatedTs = entity.getUpdatedTs();
        if (updatedTs != null) {
            stmt.bindLong(14, updatedTs);
        }
    }

}
