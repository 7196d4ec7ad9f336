/*
 * Stores and reads chat profiles in the `profiles` table of a Room database. Writes go through an
 * insert-or-replace adapter that binds 26 columns by position, and `clear` runs a shared DELETE
 * statement. `get` runs a parameterized SELECT and maps the first matching row back into a
 * `ProfileEntity`. Every operation is handed to `CoroutinesRoom.execute`, which runs it away from
 * the caller and resumes the given continuation, and both writes run inside a transaction. The
 * INSERT column list, the bind indexes and the constructor argument order in `get` all follow the
 * same order, so a change to one must be made to all three.
 */
package vip.zadrot.chat.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class ProfileDao_Impl implements ProfileDao {
    /**
     * Shared by the adapter, the DELETE statement and every query, so all three operations work
     * against one database.
     */
    private final RoomDatabase __db;
    /**
     * Built once in the constructor and reused by every `upsert`, so the INSERT text is not
     * rebuilt for each call.
     */
    private final EntityInsertionAdapter<ProfileEntity> __insertionAdapterOfProfileEntity;
    /**
     * Acquired and released around each `clear` call rather than compiled again each time.
     */
    private final SharedSQLiteStatement __preparedStmtOfClear;

    /**
     * Creates both helpers against the given database; neither runs any SQL until `upsert` or
     * `clear` first uses it.
     */
    public ProfileDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfProfileEntity = new EntityInsertionAdapter<ProfileEntity>(__db) {
            @Override // androidx.room.EntityInsertionAdapter
            protected String createQuery() {
                // OR REPLACE turns a conflict on a primary key or unique constraint into replacing
                // the old row instead of failing, which is what lets `upsert` serve for both
                // insert and update. The 26 placeholders map one-to-one, left to right, onto the
                // column list.
                return "INSERT OR REPLACE INTO `profiles` (`username`,`id`,`tf2Class`,`steamAvatar`,`steamId`,`badgeEmoji`,`badgeText`,`badgeColor`,`badgeIcon`,`device`,`isOnline`,`lastActivity`,`createdAt`,`playtimeSeconds`,`messageCount`,`isAdmin`,`isMuted`,`muteReason`,`mutedUntil`,`isSelf`,`friendStatus`,`viewerIsAdmin`,`birthDay`,`birthMonth`,`birthYear`,`birthdayToday`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override // androidx.room.EntityInsertionAdapter
            protected void bind(SupportSQLiteStatement statement, ProfileEntity entity) {
                // `username` has no null branch, unlike most columns, so it is always bound as
                // text.
                statement.bindString(1, entity.getUsername());
                // A null id is written as SQL NULL rather than 0, so a missing id stays distinct
                // from id 0 when `get` reads it back.
                if (entity.getId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindLong(2, entity.getId().longValue());
                }
                if (entity.getTf2Class() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getTf2Class());
                }
                if (entity.getSteamAvatar() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getSteamAvatar());
                }
                if (entity.getSteamId() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getSteamId());
                }
                if (entity.getBadgeEmoji() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entity.getBadgeEmoji());
                }
                if (entity.getBadgeText() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getBadgeText());
                }
                if (entity.getBadgeColor() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.getBadgeColor());
                }
                if (entity.getBadgeIcon() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.getBadgeIcon());
                }
                if (entity.getDevice() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.getDevice());
                }
                // SQLite has no boolean type, so flags are stored as 1 or 0; `get` turns any
                // nonzero value back into true.
                statement.bindLong(11, entity.isOnline() ? 1L : 0L);
                if (entity.getLastActivity() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, entity.getLastActivity());
                }
                if (entity.getCreatedAt() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, entity.getCreatedAt());
                }
                // These two values are primitives with no null case, so they are always bound; a
                // profile with no messages stores 0.
                statement.bindLong(14, entity.getPlaytimeSeconds());
                statement.bindLong(15, entity.getMessageCount());
                statement.bindLong(16, entity.isAdmin() ? 1L : 0L);
                statement.bindLong(17, entity.isMuted() ? 1L : 0L);
                if (entity.getMuteReason() == null) {
                    statement.bindNull(18);
                } else {
                    statement.bindString(18, entity.getMuteReason());
                }
                if (entity.getMutedUntil() == null) {
                    statement.bindNull(19);
                } else {
                    statement.bindString(19, entity.getMutedUntil());
                }
                statement.bindLong(20, entity.isSelf() ? 1L : 0L);
                // `friendStatus` is bound with no null branch, just like `username`.
                statement.bindString(21, entity.getFriendStatus());
                statement.bindLong(22, entity.getViewerIsAdmin() ? 1L : 0L);
                // The birth date parts are boxed integers widened to long for binding. A missing
                // part stays NULL, so a profile with only day and month known stores NULL for the
                // year.
                if (entity.getBirthDay() == null) {
                    statement.bindNull(23);
                } else {
                    statement.bindLong(23, entity.getBirthDay().intValue());
                }
                if (entity.getBirthMonth() == null) {
                    statement.bindNull(24);
                } else {
                    statement.bindLong(24, entity.getBirthMonth().intValue());
                }
                if (entity.getBirthYear() == null) {
                    statement.bindNull(25);
                } else {
                    statement.bindLong(25, entity.getBirthYear().intValue());
                }
                statement.bindLong(26, entity.getBirthdayToday() ? 1L : 0L);
            }
        };
        // With no WHERE clause, this removes every profile row, not only those for one user.
        this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                return "DELETE FROM profiles";
            }
        };
    }

    @Override // vip.zadrot.chat.data.db.ProfileDao
    public Object upsert(final ProfileEntity item, Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override // java.util.concurrent.Callable
            public Unit call() throws Exception {
                // `setTransactionSuccessful` is reached only after the insert returns. If the
                // insert throws, the `finally` ends the transaction without it, and the write is
                // rolled back.
                ProfileDao_Impl.this.__db.beginTransaction();
                try {
                    ProfileDao_Impl.this.__insertionAdapterOfProfileEntity.insert(item);
                    ProfileDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    ProfileDao_Impl.this.__db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override // vip.zadrot.chat.data.db.ProfileDao
    public Object clear(Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override // java.util.concurrent.Callable
            public Unit call() throws Exception {
                // The statement is acquired before the transaction starts and released in the
                // outer `finally`, so it goes back to the shared statement even when the delete or
                // the commit throws.
                SupportSQLiteStatement _stmt = ProfileDao_Impl.this.__preparedStmtOfClear.acquire();
                try {
                    ProfileDao_Impl.this.__db.beginTransaction();
                    try {
                        // The count of deleted rows is discarded, so clearing an already empty
                        // table finishes with no error.
                        _stmt.executeUpdateDelete();
                        ProfileDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        ProfileDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    ProfileDao_Impl.this.__preparedStmtOfClear.release(_stmt);
                }
            }
        }, $completion);
    }

    @Override // vip.zadrot.chat.data.db.ProfileDao
    public Object get(String username, Continuation<? super ProfileEntity> $completion) {
        // The query object is taken from Room's pool with room for one argument, and it is
        // released in the `finally` after the cursor closes.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM profiles WHERE username = ?", 1);
        _statement.bindString(1, username);
        // Lets cancellation of the calling coroutine abort a running query instead of waiting for
        // it to finish.
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        // False marks this as a read that does not need a transaction.
        return CoroutinesRoom.execute(this.__db, false, _cancellationSignal, new Callable<ProfileEntity>() {
            @Override // java.util.concurrent.Callable
            public ProfileEntity call() throws Exception {
                Integer _tmpBirthDay;
                Integer _tmpBirthMonth;
                Integer _tmpBirthYear;
                Cursor _cursor = DBUtil.query(ProfileDao_Impl.this.__db, _statement, false, _cancellationSignal);
                try {
                    // Columns are found by name, so the column order that SELECT * returns does
                    // not matter. A column missing from the table makes this throw before any row
                    // is read.
                    int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    int _cursorIndexOfTf2Class = CursorUtil.getColumnIndexOrThrow(_cursor, "tf2Class");
                    int _cursorIndexOfSteamAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "steamAvatar");
                    int _cursorIndexOfSteamId = CursorUtil.getColumnIndexOrThrow(_cursor, "steamId");
                    int _cursorIndexOfBadgeEmoji = CursorUtil.getColumnIndexOrThrow(_cursor, "badgeEmoji");
                    int _cursorIndexOfBadgeText = CursorUtil.getColumnIndexOrThrow(_cursor, "badgeText");
                    int _cursorIndexOfBadgeColor = CursorUtil.getColumnIndexOrThrow(_cursor, "badgeColor");
                    int _cursorIndexOfBadgeIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "badgeIcon");
                    int _cursorIndexOfDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "device");
                    int _cursorIndexOfIsOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "isOnline");
                    int _cursorIndexOfLastActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "lastActivity");
                    int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
                    int _cursorIndexOfPlaytimeSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "playtimeSeconds");
                    int _cursorIndexOfMessageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "messageCount");
                    int _cursorIndexOfIsAdmin = CursorUtil.getColumnIndexOrThrow(_cursor, "isAdmin");
                    int _cursorIndexOfIsMuted = CursorUtil.getColumnIndexOrThrow(_cursor, "isMuted");
                    int _cursorIndexOfMuteReason = CursorUtil.getColumnIndexOrThrow(_cursor, "muteReason");
                    int _cursorIndexOfMutedUntil = CursorUtil.getColumnIndexOrThrow(_cursor, "mutedUntil");
                    int _cursorIndexOfIsSelf = CursorUtil.getColumnIndexOrThrow(_cursor, "isSelf");
                    int _cursorIndexOfFriendStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "friendStatus");
                    int _cursorIndexOfViewerIsAdmin = CursorUtil.getColumnIndexOrThrow(_cursor, "viewerIsAdmin");
                    int _cursorIndexOfBirthDay = CursorUtil.getColumnIndexOrThrow(_cursor, "birthDay");
                    int _cursorIndexOfBirthMonth = CursorUtil.getColumnIndexOrThrow(_cursor, "birthMonth");
                    int _cursorIndexOfBirthYear = CursorUtil.getColumnIndexOrThrow(_cursor, "birthYear");
                    int _cursorIndexOfBirthdayToday = CursorUtil.getColumnIndexOrThrow(_cursor, "birthdayToday");
                    ProfileEntity _result = null;
                    // On an empty result `moveToFirst` is false and `_result` stays null. When
                    // several rows match, only the first one is mapped.
                    if (_cursor.moveToFirst()) {
                        String _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
                        // Checking `isNull` first keeps a stored NULL as a null `Long` rather than
                        // the numeric value the cursor would give.
                        Long _tmpId = _cursor.isNull(_cursorIndexOfId) ? null : Long.valueOf(_cursor.getLong(_cursorIndexOfId));
                        String _tmpTf2Class = _cursor.isNull(_cursorIndexOfTf2Class) ? null : _cursor.getString(_cursorIndexOfTf2Class);
                        String _tmpSteamAvatar = _cursor.isNull(_cursorIndexOfSteamAvatar) ? null : _cursor.getString(_cursorIndexOfSteamAvatar);
                        String _tmpSteamId = _cursor.isNull(_cursorIndexOfSteamId) ? null : _cursor.getString(_cursorIndexOfSteamId);
                        String _tmpBadgeEmoji = _cursor.isNull(_cursorIndexOfBadgeEmoji) ? null : _cursor.getString(_cursorIndexOfBadgeEmoji);
                        String _tmpBadgeText = _cursor.isNull(_cursorIndexOfBadgeText) ? null : _cursor.getString(_cursorIndexOfBadgeText);
                        String _tmpBadgeColor = _cursor.isNull(_cursorIndexOfBadgeColor) ? null : _cursor.getString(_cursorIndexOfBadgeColor);
                        String _tmpBadgeIcon = _cursor.isNull(_cursorIndexOfBadgeIcon) ? null : _cursor.getString(_cursorIndexOfBadgeIcon);
                        String _tmpDevice = _cursor.isNull(_cursorIndexOfDevice) ? null : _cursor.getString(_cursorIndexOfDevice);
                        // Any nonzero integer counts as true, matching the 1 or 0 written by
                        // `bind`.
                        boolean _tmpIsOnline = _cursor.getInt(_cursorIndexOfIsOnline) != 0;
                        String _tmpLastActivity = _cursor.isNull(_cursorIndexOfLastActivity) ? null : _cursor.getString(_cursorIndexOfLastActivity);
                        String _tmpCreatedAt = _cursor.isNull(_cursorIndexOfCreatedAt) ? null : _cursor.getString(_cursorIndexOfCreatedAt);
                        long _tmpPlaytimeSeconds = _cursor.getLong(_cursorIndexOfPlaytimeSeconds);
                        // Read as int even though it was bound as long; a stored count above the
                        // int range would not come back as written.
                        int _tmpMessageCount = _cursor.getInt(_cursorIndexOfMessageCount);
                        boolean _tmpIsAdmin = _cursor.getInt(_cursorIndexOfIsAdmin) != 0;
                        boolean _tmpIsMuted = _cursor.getInt(_cursorIndexOfIsMuted) != 0;
                        String _tmpMuteReason = _cursor.isNull(_cursorIndexOfMuteReason) ? null : _cursor.getString(_cursorIndexOfMuteReason);
                        String _tmpMutedUntil = _cursor.isNull(_cursorIndexOfMutedUntil) ? null : _cursor.getString(_cursorIndexOfMutedUntil);
                        boolean _tmpIsSelf = _cursor.getInt(_cursorIndexOfIsSelf) != 0;
                        // Read with no `isNull` check, matching the way `bind` always writes this
                        // column.
                        String _tmpFriendStatus = _cursor.getString(_cursorIndexOfFriendStatus);
                        boolean _tmpViewerIsAdmin = _cursor.getInt(_cursorIndexOfViewerIsAdmin) != 0;
                        // The birth parts keep NULL as null, so a partly known birth date
                        // round-trips unchanged.
                        if (_cursor.isNull(_cursorIndexOfBirthDay)) {
                            _tmpBirthDay = null;
                        } else {
                            _tmpBirthDay = Integer.valueOf(_cursor.getInt(_cursorIndexOfBirthDay));
                        }
                        if (_cursor.isNull(_cursorIndexOfBirthMonth)) {
                            _tmpBirthMonth = null;
                        } else {
                            _tmpBirthMonth = Integer.valueOf(_cursor.getInt(_cursorIndexOfBirthMonth));
                        }
                        if (_cursor.isNull(_cursorIndexOfBirthYear)) {
                            _tmpBirthYear = null;
                        } else {
                            _tmpBirthYear = Integer.valueOf(_cursor.getInt(_cursorIndexOfBirthYear));
                        }
                        boolean _tmpBirthdayToday = _cursor.getInt(_cursorIndexOfBirthdayToday) != 0;
                        // Arguments follow the same order as the INSERT column list; moving a
                        // field in the entity's constructor means changing this call too.
                        _result = new ProfileEntity(_tmpUsername, _tmpId, _tmpTf2Class, _tmpSteamAvatar, _tmpSteamId, _tmpBadgeEmoji, _tmpBadgeText, _tmpBadgeColor, _tmpBadgeIcon, _tmpDevice, _tmpIsOnline, _tmpLastActivity, _tmpCreatedAt, _tmpPlaytimeSeconds, _tmpMessageCount, _tmpIsAdmin, _tmpIsMuted, _tmpMuteReason, _tmpMutedUntil, _tmpIsSelf, _tmpFriendStatus, _tmpViewerIsAdmin, _tmpBirthDay, _tmpBirthMonth, _tmpBirthYear, _tmpBirthdayToday);
                    }
                    return _result;
                } finally {
                    // The cursor is closed before the statement goes back to the pool, and both
                    // steps run even when mapping throws.
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    /**
     * Returns an empty list because every column maps straight to a string, long, int or boolean
     * and needs no type converter.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
