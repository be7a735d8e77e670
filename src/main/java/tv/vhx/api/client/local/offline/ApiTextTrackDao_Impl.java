/*
 * Implements ApiTextTrackDao over one RoomDatabase. Inserts go through an INSERT OR REPLACE
 * adapter, deletion goes through one shared reusable statement, and both queries share __queryList
 * to turn cursor rows into entities. Each operation opens a Sentry child span tagged "db.sql.room"
 * under the current span, when there is one, and finishes it when done. Writes run in their own
 * transaction on the caller's thread, while reads run only when the returned Single is subscribed.
 */
package tv.vhx.api.client.local.offline;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Single;
import io.sentry.ISpan;
import io.sentry.Sentry;
import io.sentry.SpanStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import tv.vhx.api.models.video.ApiTextTrack;

public final class ApiTextTrackDao_Impl implements ApiTextTrackDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<ApiTextTrack> __insertionAdapterOfApiTextTrack;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ApiTextTrackDao_Impl(final RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfApiTextTrack = new EntityInsertionAdapter<ApiTextTrack>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `api_text_tracks` (`id`,`videoId`,`downloadStatus`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final ApiTextTrack entity) {
        // Placeholders are 1-based and follow the column list in createQuery, so changing the
        // order of either breaks the other.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getVideoId());
        statement.bindLong(3, entity.getDownloadStatus());
      }
    };
    // Compiled once and shared; each use acquires it and then releases it.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM api_text_tracks";
        return _query;
      }
    };
  }

  @Override
  public Single<List<ApiTextTrack>> getForVideo(final long videoId) {
    final String _sql = "SELECT * FROM api_text_tracks WHERE videoId = ?";
    // Takes a pooled query with one argument slot, filled at index 1.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, videoId);
    // The query runs on each subscription and reuses the same bound statement, so subscribing
    // again reads the table again.
    return RxRoom.createSingle(new Callable<List<ApiTextTrack>>() {
      @Override
      public List<ApiTextTrack> call() throws Exception {
        return __queryList(_statement);
      }

      // The statement goes back to Room's pool only when this callable is collected, because the
      // Single may be subscribed again until then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<List<ApiTextTrack>> withStatus(final int downloadStatus) {
    final String _sql = "SELECT * FROM api_text_tracks WHERE downloadStatus = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, downloadStatus);
    return RxRoom.createSingle(new Callable<List<ApiTextTrack>>() {
      @Override
      public List<ApiTextTrack> call() throws Exception {
        return __queryList(_statement);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public void save(final ApiTextTrack apiTextTrack) {
    // With no active Sentry span, no child is started and every span call below is skipped.
    ISpan ispan = Sentry.getSpan();
    ISpan child = ispan != null ? ispan
            .startChild("db.sql.room", "tv.vhx.api.client.local.offline.ApiTextTrackDao") : null;
    // This is Room's check that a blocking call is not made from inside a suspending transaction.
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      __insertionAdapterOfApiTextTrack.insert(apiTextTrack);
      // Marked successful only after the insert. If the insert throws, endTransaction rolls back
      // and the span gets no OK status, though it is still finished.
      db.setTransactionSuccessful();
      if (child != null) child.setStatus(SpanStatus.OK);
    } finally {
      db.endTransaction();
      if (child != null) child.finish();
    }
  }

  @Override
  public void deleteAll() {
    ISpan ispan = Sentry.getSpan();
    ISpan child = ispan != null ? ispan
            .startChild("db.sql.room", "tv.vhx.api.client.local.offline.ApiTextTrackDao") : null;
    db.assertNotSuspendingTransaction();
    // Acquired outside the transaction and released in the outer finally, so it is returned even
    // when the transaction fails.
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

  private List<ApiTextTrack> __queryList(final RoomSQLiteQuery _statement) {
    ISpan ispan = Sentry.getSpan();
    ISpan child = ispan != null ? ispan
            .startChild("db.sql.room", "tv.vhx.api.client.local.offline.ApiTextTrackDao") : null;
    // The cursor is not copied into memory first, and the query has no cancellation signal.
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // Columns are found by name once per query; a missing column throws before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "videoId");
      final int _cursorIndexOfDownloadStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadStatus");
      // Sized to the row count, so the list does not grow while it fills.
      final List<ApiTextTrack> _result = new ArrayList<ApiTextTrack>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpVideoId;
        _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
        final int _tmpDownloadStatus;
        _tmpDownloadStatus = _cursor.getInt(_cursorIndexOfDownloadStatus);
        _result.add(new ApiTextTrack(_tmpId,_tmpVideoId,_tmpDownloadStatus));
      }
      return _result;
    } finally {
      // Closing and finishing here also cover a mapping failure; reads never set a span status.
      _cursor.close();
      if (child != null) child.finish();
    }
  }

  /**
   * Empty, because every column maps to a long or int without a type converter.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
