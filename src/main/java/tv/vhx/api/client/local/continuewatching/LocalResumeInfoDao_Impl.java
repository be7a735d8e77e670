/*
 * Room-backed storage for resume entries (collection id, video id, update time) in the
 * `local_resume_info` table: saves and deletes by collection return Completables, the lookup
 * returns a Single, and clearing the table runs at once on the calling thread. The constructor
 * builds one insertion adapter and two delete statements, which every later call reuses against
 * the same database. Each operation opens a child span under the current Sentry span if one
 * exists, does its work inside a database transaction, and finishes the span in a `finally` block.
 */
package tv.vhx.api.client.local.continuewatching;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.sentry.ISpan;
import io.sentry.Sentry;
import io.sentry.SpanStatus;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import tv.vhx.api.models.DateTypeConverter;
import tv.vhx.api.models.resume.LocalResumeInfo;

public final class LocalResumeInfoDao_Impl implements LocalResumeInfoDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<LocalResumeInfo> __insertionAdapterOfLocalResumeInfo;

  /**
   * Maps `Date` to `Long` when binding rows and back when reading them; the insert binding and
   * `get` share this one instance.
   */
  private final DateTypeConverter __dateTypeConverter = new DateTypeConverter();

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public LocalResumeInfoDao_Impl(final RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfLocalResumeInfo = new EntityInsertionAdapter<LocalResumeInfo>(__db) {
      @Override
      protected String createQuery() {
        // OR REPLACE makes a row that clashes with the table's constraints replace the stored row
        // instead of failing the insert.
        return "INSERT OR REPLACE INTO `local_resume_info` (`collectionId`,`videoId`,`updatedAt`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final LocalResumeInfo entity) {
        statement.bindLong(1, entity.getCollectionId());
        statement.bindLong(2, entity.getVideoId());
        // When the converter yields null, the column is bound as NULL; `get` later rejects such a
        // row with an IllegalStateException.
        final Long _tmp = __dateTypeConverter.toLong(entity.getUpdatedAt());
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, _tmp);
        }
      }
    };
    // A shared statement hands out one compiled statement; each `acquire` must be paired with
    // `release`, which the callers do in `finally`.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM local_resume_info WHERE collectionId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM local_resume_info";
        return _query;
      }
    };
  }

  @Override
  public Completable save(final LocalResumeInfo localResumeInfo) {
    // Nothing runs until the Completable is subscribed; the span, transaction and insert then run
    // on the subscribing thread.
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        ISpan ispan = Sentry.getSpan();
        ISpan child = ispan != null ? ispan
                .startChild("db.sql.room", "tv.vhx.api.client.local.continuewatching.LocalResumeInfoDao") : null;
        db.beginTransaction();
        try {
          __insertionAdapterOfLocalResumeInfo.insert(localResumeInfo);
          db.setTransactionSuccessful();
          // OK is set only on the success path, so a span ended by an exception is finished
          // without that status.
          if (child != null) child.setStatus(SpanStatus.OK);
          return null;
        } finally {
          db.endTransaction();
          if (child != null) child.finish();
        }
      }
    });
  }

  @Override
  public Completable save(final LocalResumeInfo... localResumeInfo) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        ISpan ispan = Sentry.getSpan();
        ISpan child = ispan != null ? ispan
                .startChild("db.sql.room", "tv.vhx.api.client.local.continuewatching.LocalResumeInfoDao") : null;
        db.beginTransaction();
        try {
          // All entities go in one transaction: if any insert throws, the transaction is not
          // marked successful and `endTransaction` rolls back the whole batch.
          __insertionAdapterOfLocalResumeInfo.insert(localResumeInfo);
          db.setTransactionSuccessful();
          if (child != null) child.setStatus(SpanStatus.OK);
          return null;
        } finally {
          db.endTransaction();
          if (child != null) child.finish();
        }
      }
    });
  }

  @Override
  public Completable delete(final long collectionId) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        ISpan ispan = Sentry.getSpan();
        ISpan child = ispan != null ? ispan
                .startChild("db.sql.room", "tv.vhx.api.client.local.continuewatching.LocalResumeInfoDao") : null;
        // The statement is bound before the transaction starts, and the outer `finally` releases
        // it even if the transaction throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, collectionId);
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            if (child != null) child.setStatus(SpanStatus.OK);
            return null;
          } finally {
            db.endTransaction();
            if (child != null) child.finish();
          }
        } finally {
          __preparedStmtOfDelete.release(_stmt);
        }
      }
    });
  }

  @Override
  public void deleteAll() {
    ISpan ispan = Sentry.getSpan();
    ISpan child = ispan != null ? ispan
            .startChild("db.sql.room", "tv.vhx.api.client.local.continuewatching.LocalResumeInfoDao") : null;
    // Room's guard that this blocking call is not made inside a suspending transaction on the
    // current thread.
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        db.setTransactionSuccessful();
        if (child != null) child.setStatus(SpanStatus.OK);
      } finally {
        db.endTransaction();
        if (child != null) child.finish();
      }
    } finally {
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public Single<LocalResumeInfo> get(final long collectionId) {
    final String _sql = "SELECT * FROM local_resume_info WHERE collectionId = ?";
    // The query is taken from Room's pool and bound as soon as `get` is called, not on
    // subscription. It is released only in the callable's `finalize`, so each subscription reruns
    // the same bound query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, collectionId);
    return RxRoom.createSingle(new Callable<LocalResumeInfo>() {
      @Override
      public LocalResumeInfo call() throws Exception {
        ISpan ispan = Sentry.getSpan();
        ISpan child = ispan != null ? ispan
                .startChild("db.sql.room", "tv.vhx.api.client.local.continuewatching.LocalResumeInfoDao") : null;
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfCollectionId = CursorUtil.getColumnIndexOrThrow(_cursor, "collectionId");
          final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "videoId");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final LocalResumeInfo _result;
          // Only the first matching row is read; any further rows are ignored.
          if (_cursor.moveToFirst()) {
            final long _tmpCollectionId;
            _tmpCollectionId = _cursor.getLong(_cursorIndexOfCollectionId);
            final long _tmpVideoId;
            _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfUpdatedAt);
            }
            final Date _tmpUpdatedAt;
            _tmpUpdatedAt = __dateTypeConverter.toDate(_tmp);
            // A stored NULL (or one the converter turns to null) in `updatedAt` ends here, and the
            // Single fails instead of building an entity.
            if (_tmpUpdatedAt == null) {
              throw new IllegalStateException("Expected NON-NULL 'java.util.Date', but it was NULL.");
            }
            _result = new LocalResumeInfo(_tmpCollectionId,_tmpVideoId,_tmpUpdatedAt);
          } else {
            _result = null;
          }
          // With no row for the id, the Single fails with EmptyResultSetException instead of
          // emitting null, which RxJava does not allow.
          if(_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          // The cursor is closed and the span finished whether the read succeeded or threw.
          _cursor.close();
          if (child != null) child.finish();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * This DAO needs no converters supplied from outside; `DateTypeConverter` is created directly in
   * the field above.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
