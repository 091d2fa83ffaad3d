/*
 * Implements HostDao on a RoomDatabase, turning Host objects into rows of the hosts table and
 * back. The constructor builds one reusable statement object per write: insert, delete, full
 * update and last-connected update. The suspend methods hand their work to CoroutinesRoom.execute,
 * which resumes the caller's continuation with the result. Each write runs inside its own
 * transaction, begun before the statement and ended in a finally block. Reads look up column
 * indices by name, then either return one Host or emit a fresh list through a Flow each time the
 * hosts table changes.
 */
package net.ralvimex.terminal.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public final class HostDao_Impl implements HostDao {
    private final RoomDatabase __db;
    /**
     * Shared by every insert. Each call binds a Host into this adapter's statement, so the bind
     * order must match the column list in createQuery.
     */
    private final EntityInsertionAdapter<Host> __insertionAdapterOfHost;
    private final EntityDeletionOrUpdateAdapter<Host> __deletionAdapterOfHost;
    private final EntityDeletionOrUpdateAdapter<Host> __updateAdapterOfHost;
    /**
     * The single statement behind updateLastConnected. Each acquire must be paired with a release
     * so the statement can be handed out again.
     */
    private final SharedSQLiteStatement __preparedStmtOfUpdateLastConnected;

    public HostDao_Impl(final RoomDatabase db) {
        this.__db = db;
        this.__insertionAdapterOfHost = new EntityInsertionAdapter<Host>(db) {
            @Override
            protected String createQuery() {
                // OR REPLACE means a Host whose id already exists replaces the stored row instead
                // of failing. insertHost therefore also acts as an upsert.
                return "INSERT OR REPLACE INTO `hosts` (`id`,`label`,`hostname`,`port`,`username`,`authMethod`,`colorTag`,`createdAt`,`lastConnected`) VALUES (?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, Host entity) {
                // Parameter indices 1 to 9 follow the column order in the query above. Reordering
                // one side without the other writes values into the wrong columns.
                statement.bindString(1, entity.getId());
                statement.bindString(2, entity.getLabel());
                statement.bindString(3, entity.getHostname());
                statement.bindLong(4, entity.getPort());
                statement.bindString(5, entity.getUsername());
                statement.bindString(6, entity.getAuthMethod());
                // colorTag and lastConnected are the only fields checked for null here. Every
                // other getter is bound directly.
                if (entity.getColorTag() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getColorTag());
                }
                statement.bindLong(8, entity.getCreatedAt());
                if (entity.getLastConnected() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindLong(9, entity.getLastConnected());
                }
            }
        };
        this.__deletionAdapterOfHost = new EntityDeletionOrUpdateAdapter<Host>(db) {
            @Override
            protected String createQuery() {
                // Only the id is bound, so the row with that id is removed whatever the Host's
                // other fields hold. An id with no row deletes nothing.
                return "DELETE FROM `hosts` WHERE `id` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, Host entity) {
                statement.bindString(1, entity.getId());
            }
        };
        this.__updateAdapterOfHost = new EntityDeletionOrUpdateAdapter<Host>(db) {
            @Override
            protected String createQuery() {
                // OR ABORT makes a constraint failure raise an error and undo this statement. The
                // id is both the first SET value and the WHERE key, so an update keeps each row's
                // id.
                return "UPDATE OR ABORT `hosts` SET `id` = ?,`label` = ?,`hostname` = ?,`port` = ?,`username` = ?,`authMethod` = ?,`colorTag` = ?,`createdAt` = ?,`lastConnected` = ? WHERE `id` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, Host entity) {
                statement.bindString(1, entity.getId());
                statement.bindString(2, entity.getLabel());
                statement.bindString(3, entity.getHostname());
                statement.bindLong(4, entity.getPort());
                statement.bindString(5, entity.getUsername());
                statement.bindString(6, entity.getAuthMethod());
                if (entity.getColorTag() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getColorTag());
                }
                statement.bindLong(8, entity.getCreatedAt());
                if (entity.getLastConnected() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindLong(9, entity.getLastConnected());
                }
                // The tenth parameter is the WHERE id. A Host whose id matches no row changes
                // nothing.
                statement.bindString(10, entity.getId());
            }
        };
        // The query text never varies, so one compiled statement is reused. It writes only
        // lastConnected and leaves every other column as stored.
        this.__preparedStmtOfUpdateLastConnected = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                return "UPDATE hosts SET lastConnected = ? WHERE id = ?";
            }
        };
    }

    @Override
    public Object insertHost(final Host host, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // If insert throws, setTransactionSuccessful is skipped. endTransaction in the
                // finally block then ends the transaction without committing.
                HostDao_Impl.this.__db.beginTransaction();
                try {
                    HostDao_Impl.this.__insertionAdapterOfHost.insert(host);
                    HostDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    HostDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteHost(final Host host, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                HostDao_Impl.this.__db.beginTransaction();
                try {
                    // Same transaction pattern as insertHost; a failed delete leaves the table
                    // unchanged.
                    HostDao_Impl.this.__deletionAdapterOfHost.handle(host);
                    HostDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    HostDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object updateHost(final Host host, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                HostDao_Impl.this.__db.beginTransaction();
                try {
                    // Writes every column of the matching row from the given Host. Fields not
                    // meant to change must already hold their stored values.
                    HostDao_Impl.this.__updateAdapterOfHost.handle(host);
                    HostDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    HostDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object updateLastConnected(final String id, final long timestamp, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The statement is acquired and bound before the transaction starts. The outer
                // finally releases it even if the update or the transaction fails, so the shared
                // statement stays usable.
                SupportSQLiteStatement _stmt = HostDao_Impl.this.__preparedStmtOfUpdateLastConnected.acquire();
                // Index 1 is the SET value and index 2 is the WHERE id. Example: id "a1" with
                // timestamp 1700 sets lastConnected to 1700 on row a1 only; an unknown id changes
                // no rows.
                _stmt.bindLong(1, timestamp);
                _stmt.bindString(2, id);
                try {
                    HostDao_Impl.this.__db.beginTransaction();
                    try {
                        _stmt.executeUpdateDelete();
                        HostDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        HostDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    HostDao_Impl.this.__preparedStmtOfUpdateLastConnected.release(_stmt);
                }
            }
        }, continuation);
    }

    @Override
    public Flow<List<Host>> getAllHosts() {
        // SQLite sorts NULL below any value, so in a descending sort never-connected hosts fall
        // after every connected one, newest createdAt first. Example: A(last 50), B(null, created
        // 30), C(last 80), D(null, created 40) come out as C, A, D, B.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM hosts ORDER BY lastConnected DESC, createdAt DESC", 0);
        // The table list names what Room watches. Any write to hosts reruns the callable and emits
        // a new list. false means the read is not wrapped in a transaction.
        return CoroutinesRoom.createFlow(this.__db, false, new String[]{"hosts"}, new Callable<List<Host>>() {
            @Override
            public List<Host> call() throws Exception {
                // The same _statement serves every rerun of this callable, so it is not released
                // here.
                Cursor _cursor = DBUtil.query(HostDao_Impl.this.__db, _statement, false, null);
                try {
                    // Indices are looked up by name on each run because SELECT * leaves column
                    // order to the table schema. A missing column throws rather than filling the
                    // wrong field.
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
                    int _cursorIndexOfHostname = CursorUtil.getColumnIndexOrThrow(_cursor, "hostname");
                    int _cursorIndexOfPort = CursorUtil.getColumnIndexOrThrow(_cursor, "port");
                    int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
                    int _cursorIndexOfAuthMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "authMethod");
                    int _cursorIndexOfColorTag = CursorUtil.getColumnIndexOrThrow(_cursor, "colorTag");
                    int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
                    int _cursorIndexOfLastConnected = CursorUtil.getColumnIndexOrThrow(_cursor, "lastConnected");
                    // Sized from the row count up front. An empty table yields an empty list, not
                    // null.
                    List<Host> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        String _tmpId = _cursor.getString(_cursorIndexOfId);
                        String _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
                        String _tmpHostname = _cursor.getString(_cursorIndexOfHostname);
                        int _tmpPort = _cursor.getInt(_cursorIndexOfPort);
                        String _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
                        String _tmpAuthMethod = _cursor.getString(_cursorIndexOfAuthMethod);
                        // isNull is checked first so a NULL cell becomes a Java null rather than
                        // whatever getString or getLong returns for it. The other columns are read
                        // without this check.
                        String _tmpColorTag = _cursor.isNull(_cursorIndexOfColorTag) ? null : _cursor.getString(_cursorIndexOfColorTag);
                        long _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                        Long _tmpLastConnected = _cursor.isNull(_cursorIndexOfLastConnected) ? null : _cursor.getLong(_cursorIndexOfLastConnected);
                        Host _item = new Host(_tmpId, _tmpLabel, _tmpHostname, _tmpPort, _tmpUsername, _tmpAuthMethod, _tmpColorTag, _tmpCreatedAt, _tmpLastConnected);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // The query outlives any single run because the Flow may call this callable many
            // times. It is released only when the callable is finalized.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public Object getHostById(String id, Continuation<? super Host> continuation) {
        // The id is the only bind argument. This query runs once, so it is released in the finally
        // block after the cursor closes.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM hosts WHERE id = ?", 1);
        _statement.bindString(1, id);
        // Passed to execute so that cancelling the calling coroutine can also stop the running
        // query.
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.__db, false, _cancellationSignal, new Callable<Host>() {
            @Override
            public Host call() throws Exception {
                Host _result;
                Cursor _cursor = DBUtil.query(HostDao_Impl.this.__db, _statement, false, null);
                try {
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
                    int _cursorIndexOfHostname = CursorUtil.getColumnIndexOrThrow(_cursor, "hostname");
                    int _cursorIndexOfPort = CursorUtil.getColumnIndexOrThrow(_cursor, "port");
                    int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
                    int _cursorIndexOfAuthMethod = CursorUtil.getColumnIndexOrThrow(_cursor, "authMethod");
                    int _cursorIndexOfColorTag = CursorUtil.getColumnIndexOrThrow(_cursor, "colorTag");
                    int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
                    int _cursorIndexOfLastConnected = CursorUtil.getColumnIndexOrThrow(_cursor, "lastConnected");
                    // Only the first matching row is read. No match leaves _result null, and that
                    // null goes back to the caller.
                    if (_cursor.moveToFirst()) {
                        String _tmpId = _cursor.getString(_cursorIndexOfId);
                        String _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
                        String _tmpHostname = _cursor.getString(_cursorIndexOfHostname);
                        int _tmpPort = _cursor.getInt(_cursorIndexOfPort);
                        String _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
                        String _tmpAuthMethod = _cursor.getString(_cursorIndexOfAuthMethod);
                        String _tmpColorTag = _cursor.isNull(_cursorIndexOfColorTag) ? null : _cursor.getString(_cursorIndexOfColorTag);
                        long _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                        Long _tmpLastConnected = _cursor.isNull(_cursorIndexOfLastConnected) ? null : _cursor.getLong(_cursorIndexOfLastConnected);
                        _result = new Host(_tmpId, _tmpLabel, _tmpHostname, _tmpPort, _tmpUsername, _tmpAuthMethod, _tmpColorTag, _tmpCreatedAt, _tmpLastConnected);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    // Released only after the cursor is closed, because the cursor was produced
                    // from this statement.
                    _statement.release();
                }
            }
        }, continuation);
    }

    /**
     * Every Host field is bound and read as a plain SQLite string or integer, so no type converter
     * is listed.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
