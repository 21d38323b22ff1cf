/*
 * Builds and upgrades the app's greenDAO schema on an encrypted SQLCipher database and opens
 * sessions over it. A subclass of EncryptedOpenHelper is asked for a writable database with a
 * secret key. Its inner SQLCipher helper opens the file at SCHEMA_VERSION and forwards create,
 * open and upgrade callbacks, wrapped as greenDAO Database objects, to the outer helper. A fresh
 * file gets every table through createAllTables, while an older one runs UpgradingOpenHelper's
 * steps. The resulting Database goes to IrisDaoMaster, whose constructor registers the DAO classes
 * that each IrisSession later configures.
 */
package org.belrito.iris.datamodel.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

import app.logging.Logger2;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.EncryptedDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 14): knows all DAOs.
 */
public class IrisDaoMaster extends AbstractDaoMaster {
    /**
     * Raising this needs a matching range block in UpgradingOpenHelper.onUpgrade. EncryptedOpenHelper also
     * passes it as the version the encrypted file is opened with.
     */
    public static final int SCHEMA_VERSION = 14;

    /**
     * Creates underlying database table using DAOs.
     */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // onCreate passes false here, for a brand-new file only; the upgrade steps call single
        // createTable methods with true instead, so tables that already exist are kept.
        FavoriteDao.createTable(db, ifNotExists);
        MessageDao.createTable(db, ifNotExists);
        ContactDao.createTable(db, ifNotExists);
        ContactDetailsDao.createTable(db, ifNotExists);
        ContactNumberDao.createTable(db, ifNotExists);
        ContactAddressDao.createTable(db, ifNotExists);
        VCardDao.createTable(db, ifNotExists);
        GroupDao.createTable(db, ifNotExists);
        GroupMemberDao.createTable(db, ifNotExists);
        GroupMsgMemberDao.createTable(db, ifNotExists);
        LocationDao.createTable(db, ifNotExists);
        MUCInfoDao.createTable(db, ifNotExists);
        AvatarDao.createTable(db, ifNotExists);
        UCaaSSubscriberDetailsDao.createTable(db, ifNotExists);
        UCaaSPstnAccessNumberDao.createTable(db, ifNotExists);
        CallLogDao.createTable(db, ifNotExists);
    }

    /**
     * The blocks in onUpgrade are additive and run top to bottom. Each block tests a version range, so a
     * database several versions behind runs every step it has skipped. For example, going from 2
     * to 14 runs every block except the first.
     */
    public static class UpgradingOpenHelper extends EncryptedOpenHelper {
        public UpgradingOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, SQLiteDatabaseHook hook) {
            super(context, name, factory, hook);
        }

        /**
         * Applies every migration step whose version range is covered by the upgrade.
         */
        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Logger2.info("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");

            if (oldVersion <= 1 && newVersion >= 2) {
                LocationDao.createTable(db, true);
            }

            if (oldVersion <= 3 && newVersion >= 5) {
                MUCInfoDao.createTable(db, true);
                AvatarDao.createTable(db, true);
                VCardDao.upgradeToVersion5(db);
            }

            if (oldVersion <= 5 && newVersion >= 6) {
                UCaaSSubscriberDetailsDao.createTable(db, true);
                UCaaSPstnAccessNumberDao.createTable(db, true);
            }

            if (oldVersion <= 6 && newVersion >= 8) {
                MUCInfoDao.upgradeToVersion8(db);
            }
            if (oldVersion <= 9 && newVersion >= 10) {
                ContactAddressDao.upgradeToVersion10(db);
            }

            if (oldVersion <= 10 && newVersion >= 11) {
                ContactDao.upgradeToVersion11(db, oldVersion);
            }
            if (oldVersion <= 11 && newVersion >= 12) {
                VCardDao.upgradeToVersion12(db);
            }

            // No lower bound: every upgrade ending at 13 or later runs this, including 13 to 14,
            // and the true flag keeps an existing call-log table. For an upgrade from 12 to 14,
            // only this block and the next one run.
            if (newVersion >= 13) {
                CallLogDao.createTable(db, true);
            }

            if (oldVersion <= 13 && newVersion >= 14) {
                // Receives the starting version along with the database.
                UCaaSSubscriberDetailsDao.addCiDetailsColumns(db, oldVersion);
            }
        }
    }

    /**
     * Registers all DAO classes.
     */
    public IrisDaoMaster(Database db) {
        // registerDaoClass builds the DaoConfig that lands in daoConfigMap. IrisSession's
        // constructor reads a config for each of these sixteen classes, so a DAO added to the
        // session must be registered here as well.
        super(db, SCHEMA_VERSION);

        registerDaoClass(FavoriteDao.class);
        registerDaoClass(MessageDao.class);
        registerDaoClass(ContactDao.class);
        registerDaoClass(ContactDetailsDao.class);
        registerDaoClass(ContactNumberDao.class);
        registerDaoClass(ContactAddressDao.class);
        registerDaoClass(VCardDao.class);
        registerDaoClass(GroupDao.class);
        registerDaoClass(GroupMemberDao.class);
        registerDaoClass(GroupMsgMemberDao.class);
        registerDaoClass(LocationDao.class);
        registerDaoClass(MUCInfoDao.class);
        registerDaoClass(AvatarDao.class);
        registerDaoClass(UCaaSSubscriberDetailsDao.class);
        registerDaoClass(UCaaSPstnAccessNumberDao.class);
        registerDaoClass(CallLogDao.class);
    }

    public IrisSession newSession() {
        // Sessions made this way cache loaded entities per session; the overload below lets the
        // caller pick another scope type.
        return new IrisSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public IrisSession newSession(IdentityScopeType type) {
        return new IrisSession(db, type, daoConfigMap);
    }

    public static abstract class EncryptedOpenHelper extends DatabaseOpenHelper {
        /**
         * Created on the first getWritableDb call and reused afterwards, so all writable databases
         * from this helper come from one SQLCipher helper.
         */
        private CipherOpenHelper openHelper;
        /**
         * Never changed in this class, so the CipherOpenHelper constructor always loads
         * SQLCipher's native libraries before any database is opened.
         */
        private boolean loadLibs = true;

        private final Context context;
        private final String databaseName;
        private final int version;
        private final SQLiteDatabaseHook hook;

        public EncryptedOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, SQLiteDatabaseHook hook) {
            // Both the greenDAO base helper and the SQLCipher helper are given SCHEMA_VERSION;
            // getWritableDb uses only the SQLCipher one.
            super(context, name, factory, SCHEMA_VERSION);
            this.context = context;
            this.databaseName = name;
            this.version = SCHEMA_VERSION;
            this.hook = hook;
        }

        private CipherOpenHelper getHelper() {
            if (openHelper == null) {
                openHelper = new CipherOpenHelper(context, databaseName, version, loadLibs, hook);
            }
            return openHelper;
        }

        @Override
        public void onCreate(Database db) {
            Logger2.info("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Every table is created in one pass at the current version, so no upgrade step runs
            // for a new file.
            IrisDaoMaster.createAllTables(db, false);
        }

        public Database getWritableDb(String secretKey) {
            CipherOpenHelper helper = getHelper();
            // The key goes to SQLCipher's getWritableDatabase, which opens or creates the file. On
            // that open it runs onCreate or onUpgrade through the forwarding callbacks below
            // before the wrapped database is returned.
            return helper.wrap(helper.getWritableDatabase(secretKey));
        }

        private class CipherOpenHelper extends SQLiteOpenHelper {
            public CipherOpenHelper(Context context, String name, int version, boolean loadLibs, SQLiteDatabaseHook hook) {
                super(context, name, null, version, hook);
                if (loadLibs) {
                    net.sqlcipher.database.SQLiteDatabase.loadLibs(context);
                }
            }

            @Override
            public void onCreate(net.sqlcipher.database.SQLiteDatabase db) {
                // Each callback wraps the raw SQLCipher database in an EncryptedDatabase, so the
                // outer helper and the DAOs only see greenDAO's Database interface.
                EncryptedOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onOpen(net.sqlcipher.database.SQLiteDatabase db) {
                EncryptedOpenHelper.this.onOpen(wrap(db));
            }

            @Override
            public void onUpgrade(net.sqlcipher.database.SQLiteDatabase db, int oldVersion, int newVersion) {
                // When the outer helper is an UpgradingOpenHelper, its range blocks run here with
                // the stored version as oldVersion and SCHEMA_VERSION as newVersion.
                EncryptedOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }

            protected Database wrap(net.sqlcipher.database.SQLiteDatabase sqLiteDatabase) {
                return new EncryptedDatabase(sqLiteDatabase);
            }
        }
    }
}
