/*
 * Implements AppDatabase for Room. Its open helper creates the hosts table and an identity hash in
 * a new file. On every open it checks that hash and the stored hosts columns, then starts the
 * invalidation tracker, so observing queries such as the host list Flow see writes. clearAllTables
 * empties hosts, and hostDao() creates its DAO once and returns that instance afterwards.
 */
package net.ralvimex.terminal.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Room's database class for AppDatabase, in the form Room 2.6 generates it. Room.databaseBuilder
 * finds it by name. It creates the `hosts` table with the columns HostDao_Impl binds and reads, and
 * checks on open that the stored table still has them.
 */
public final class AppDatabase_Impl extends AppDatabase {
    private volatile HostDao _hostDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
        // Delegate version 1 must match the version in AppDatabase's @Database annotation.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(final SupportSQLiteDatabase db) {
                // Column names, types and NOT NULL flags follow the Host fields. colorTag and
                // lastConnected are the only nullable columns, and id is the primary key.
                db.execSQL("CREATE TABLE IF NOT EXISTS `hosts` (`id` TEXT NOT NULL, `label` TEXT NOT NULL, `hostname` TEXT NOT NULL, `port` INTEGER NOT NULL, `username` TEXT NOT NULL, `authMethod` TEXT NOT NULL, `colorTag` TEXT, `createdAt` INTEGER NOT NULL, `lastConnected` INTEGER, PRIMARY KEY(`id`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The hash stored here is what Room compares on later opens with the first hash
                // passed to RoomOpenHelper below, so both strings must stay equal.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7d3a1f0c5e2b48a69c1d0e4f3b2a5c67')");
            }

            @Override
            public void dropAllTables(final SupportSQLiteDatabase db) {
                // Called when Room rebuilds the schema destructively; after the table is gone,
                // each registered callback is told.
                db.execSQL("DROP TABLE IF EXISTS `hosts`");
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(final SupportSQLiteDatabase db) {
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(final SupportSQLiteDatabase db) {
                mDatabase = db;
                // Sets up change tracking on this connection so writes to hosts reach observers
                // such as the getAllHosts Flow.
                internalInitInvalidationTracker(db);
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(final SupportSQLiteDatabase db) {
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(final SupportSQLiteDatabase db) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
                // Builds the table Room expects. Each Column gives name, type, NOT NULL and
                // primary-key position, with 1 only for id; the capacity 9 is the column count.
                final HashMap<String, TableInfo.Column> _columnsHosts = new HashMap<String, TableInfo.Column>(9);
                _columnsHosts.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHosts.put("label", new TableInfo.Column("label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHosts.put("hostname", new TableInfo.Column("hostname", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHosts.put("port", new TableInfo.Column("port", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHosts.put("username", new TableInfo.Column("username", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHosts.put("authMethod", new TableInfo.Column("authMethod", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHosts.put("colorTag", new TableInfo.Column("colorTag", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHosts.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsHosts.put("lastConnected", new TableInfo.Column("lastConnected", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysHosts = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesHosts = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoHosts = new TableInfo("hosts", _columnsHosts, _foreignKeysHosts, _indicesHosts);
                // TableInfo.read reads the hosts table as stored in the file. equals compares
                // columns, foreign keys and indices, so a stored table lacking lastConnected, or
                // with port as TEXT, fails here.
                final TableInfo _existingHosts = TableInfo.read(db, "hosts");
                if (!_infoHosts.equals(_existingHosts)) {
                    // An invalid result makes Room refuse the open with this expected-versus-found
                    // text.
                    return new RoomOpenHelper.ValidationResult(false, "hosts(net.ralvimex.terminal.data.Host).\n"
                            + " Expected:\n" + _infoHosts + "\n"
                            + " Found:\n" + _existingHosts);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "7d3a1f0c5e2b48a69c1d0e4f3b2a5c67", "1b0e9c5d2f4a86e3d7c0b1a2f3e4d5c6");
        // The open helper takes the file name and factory from the configuration
        // Room.databaseBuilder produced, with the callback above attached.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
        return config.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Only hosts is tracked; there are no shadow tables or views to map.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "hosts");
    }

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // The delete runs in a transaction, so it either empties hosts fully or not at all.
            _db.execSQL("DELETE FROM `hosts`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // After the transaction ends, a full WAL checkpoint and then VACUUM give the freed
            // pages back. VACUUM runs only outside any enclosing transaction, since SQLite refuses
            // it inside one.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public HostDao hostDao() {
        // Double-checked: the volatile read skips the lock after the first call, and the check
        // under the lock keeps two threads from each creating a HostDao_Impl.
        if (_hostDao != null) {
            return _hostDao;
        }
        synchronized (this) {
            if (_hostDao == null) {
                _hostDao = new HostDao_Impl(this);
            }
            return _hostDao;
        }
    }
}
