/*
 * Carries out each query by binding its arguments to a SQLite statement, running it through Room
 * and mapping the rows back to OfflineVideo. Reads share three cursor helpers: __queryList for
 * ordered lists, __queryFirst for a single row and __queryBoolean for EXISTS checks. Inserts and
 * updates share __bindOfflineVideo, whose parameter positions must match the column order of both
 * the insert and update SQL. Each write runs inside its own transaction, and statements with fixed
 * SQL are set up in the constructor and borrowed for each call. Every database call also starts a
 * Sentry child span under the current span, when one exists, and finishes it when the work ends.
 */
package tv.vhx.api.client.local.offline;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.lifecycle.LiveData;
import androidx.room.CoroutinesRoom;
import androidx.room.EmptyResultSetException;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.sentry.ISpan;
import io.sentry.Sentry;
import io.sentry.SpanStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

import tv.vhx.api.models.video.DownloadStatus;
import tv.vhx.api.models.video.DownloadStatusConverter;
import tv.vhx.api.models.video.OfflineVideo;

public final class OfflineVideoDao_Impl implements OfflineVideoDao {
  private final RoomDatabase db;

  /**
   * Writes a whole entity with INSERT OR REPLACE, binding it through __bindOfflineVideo.
   */
  private final EntityInsertionAdapter<OfflineVideo> __insertionAdapterOfOfflineVideo;

  /**
   * Maps DownloadStatus to and from the integer code kept in the downloadStatus column, both when
   * binding arguments and when reading rows.
   */
  private final DownloadStatusConverter __downloadStatusConverter = new DownloadStatusConverter();

  /**
   * Deletes a row picked only by the entity's id.
   */
  private final EntityDeletionOrUpdateAdapter<OfflineVideo> __deletionAdapterOfOfflineVideo;

  /**
   * Rewrites every column of the row whose id matches the entity.
   */
  private final EntityDeletionOrUpdateAdapter<OfflineVideo> __updateAdapterOfOfflineVideo;

  /**
   * Each SharedSQLiteStatement is borrowed with acquire and must be given back with release in a
   * finally block, or later calls cannot reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfUpdateLicense;

  private final SharedSQLiteStatement __preparedStmtOfUpdateDownloadPath;

  /**
   * The constructor only records the SQL text and binding for each write; Room compiles a
   * statement when it is first acquired.
   */
  public OfflineVideoDao_Impl(final RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfOfflineVideo = new EntityInsertionAdapter<OfflineVideo>(__db) {
      @Override
      protected String createQuery() {
        // This column order fixes parameter positions 1 to 12, which __bindOfflineVideo fills in
        // the same order.
        return "INSERT OR REPLACE INTO `offline_videos` (`id`,`title`,`parentName`,`listThumbnail`,`downloadStatus`,`downloadOrder`,`currentBytes`,`totalBytes`,`path`,`licenseUrl`,`expirationDate`,`offlineLicenseId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final OfflineVideo entity) {
        __bindOfflineVideo(statement, entity);
      }
    };
    this.__deletionAdapterOfOfflineVideo = new EntityDeletionOrUpdateAdapter<OfflineVideo>(__db) {
      @Override
      protected String createQuery() {
        return "DELETE FROM `offline_videos` WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final OfflineVideo entity) {
        // Only the key is bound, so the other fields of the passed entity play no part in choosing
        // the row.
        statement.bindLong(1, entity.getId());
      }
    };
    this.__updateAdapterOfOfflineVideo = new EntityDeletionOrUpdateAdapter<OfflineVideo>(__db) {
      @Override
      protected String createQuery() {
        // The first twelve placeholders set the columns, and the thirteenth, in the WHERE clause,
        // picks the row by its id.
        return "UPDATE OR ABORT `offline_videos` SET `id` = ?,`title` = ?,`parentName` = ?,`listThumbnail` = ?,`downloadStatus` = ?,`downloadOrder` = ?,`currentBytes` = ?,`totalBytes` = ?,`path` = ?,`licenseUrl` = ?,`expirationDate` = ?,`offlineLicenseId` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final OfflineVideo entity) {
        __bindOfflineVideo(statement, entity);
        // Position 13 is the WHERE id; position 1 was already bound to the same id, so the key is
        // rewritten with its own value.
        statement.bindLong(13, entity.getId());
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM offline_videos WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM offline_videos";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateLicense = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE offline_videos SET licenseUrl = ?, expirationDate = ?, offlineLicenseId = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateDownloadPath = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE offline_videos SET path = ? WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public Single<List<OfflineVideo>> getAll() {
    final String _sql = "SELECT * FROM offline_videos ORDER BY downloadOrder";
    // The statement is acquired once, when the Single is built, and the same bound statement
    // serves every subscription; it goes back to Room only when the callable is finalized.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<List<OfflineVideo>>() {
      @Override
      public List<OfflineVideo> call() throws Exception {
        return __queryList(_statement);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<OfflineVideo>> allAsLiveData() {
    final String _sql = "SELECT * FROM offline_videos ORDER BY downloadOrder";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Room reruns the query and posts a fresh list whenever its invalidation tracker sees a write
    // to offline_videos; false means the query is not wrapped in a transaction.
    return db.getInvalidationTracker().createLiveData(new String[] {"offline_videos"}, false, new Callable<List<OfflineVideo>>() {
      @Override
      public List<OfflineVideo> call() throws Exception {
        return __queryList(_statement);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flow<List<OfflineVideo>> allAsFlow() {
    final String _sql = "SELECT * FROM offline_videos ORDER BY downloadOrder";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Emits the ordered list once the Flow is collected and again after each change to
    // offline_videos.
    return CoroutinesRoom.createFlow(db, false, new String[] {"offline_videos"}, new Callable<List<OfflineVideo>>() {
      @Override
      public List<OfflineVideo> call() throws Exception {
        return __queryList(_statement);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flowable<OfflineVideo> getAsFlowable(final long id) {
    final String _sql = "SELECT * FROM offline_videos WHERE id = ?";
    // The Flowable re-queries after each change to offline_videos, so a subscriber follows later
    // edits to this one row.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // A missing row yields null, which the Flowable skips rather than emits.
    return RxRoom.createFlowable(db, false, new String[] {"offline_videos"}, new Callable<OfflineVideo>() {
      @Override
      public OfflineVideo call() throws Exception {
        return __queryFirst(_statement);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<OfflineVideo> get(final long id) {
    final String _sql = "SELECT * FROM offline_videos WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    return RxRoom.createSingle(new Callable<OfflineVideo>() {
      @Override
      public OfflineVideo call() throws Exception {
        final OfflineVideo _result = __queryFirst(_statement);
        // A Single cannot emit null, so a missing id makes it fail with EmptyResultSetException.
        if(_result == null) {
          throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
        }
        return _result;
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<OfflineVideo> firstWithStatus(final DownloadStatus status) {
    final String _sql = "SELECT * FROM offline_videos WHERE downloadStatus = ? ORDER BY downloadOrder LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The status is bound as its integer code, the same form that __bindOfflineVideo stores.
    final int _tmp = __downloadStatusConverter.toCode(status);
    _statement.bindLong(_argIndex, _tmp);
    return RxRoom.createSingle(new Callable<OfflineVideo>() {
      @Override
      public OfflineVideo call() throws Exception {
        final OfflineVideo _result = __queryFirst(_statement);
        // When no video has that status the Single fails with EmptyResultSetException rather than
        // succeeding, so callers need an error path for an empty queue.
        if(_result == null) {
          throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
        }
        return _result;
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public int countWithStatus(final List<? extends DownloadStatus> statuses) {
    // Unlike the Rx and coroutine reads, this one runs at once on the caller's thread and returns
    // a plain int.
    ISpan ispan = Sentry.getSpan();
    ISpan child = ispan != null ? ispan
            .startChild("db.sql.room", "tv.vhx.api.client.local.offline.OfflineVideoDao") : null;
    // The IN list gets one placeholder per status; the statuses themselves are bound below.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT COUNT(*) FROM offline_videos WHERE downloadStatus IN (");
    final int _inputSize = statuses.size();
    // Three statuses give IN (?,?,?), and the loop below binds their codes at positions 1 to 3; an
    // empty list adds no placeholders.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (DownloadStatus _item : statuses) {
      final int _tmp = __downloadStatusConverter.toCode(_item);
      _statement.bindLong(_argIndex, _tmp);
      _argIndex++;
    }
    // Room's check that this blocking call is not made inside a suspending transaction.
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      // Cursor, span and pooled statement are all released here, since no wrapper keeps this
      // statement for a later run.
      _cursor.close();
      if (child != null) child.finish();
      _statement.release();
    }
  }

  @Override
  public Single<Boolean> has(final long id) {
    // EXISTS yields 0 or 1, which __queryBoolean turns into false or true.
    final String _sql = "SELECT EXISTS(SELECT 1 FROM offline_videos WHERE id = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    return RxRoom.createSingle(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        return __queryBoolean(_statement);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<Boolean> hasWithStatus(final long id, final DownloadStatus status) {
    final String _sql = "SELECT EXISTS(SELECT 1 FROM offline_videos WHERE id = ? AND downloadStatus = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    final int _tmp = __downloadStatusConverter.toCode(status);
    // Position 1 holds the id and position 2 the status code, matching the order of the two
    // placeholders.
    _statement.bindLong(_argIndex, _tmp);
    return RxRoom.createSingle(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        return __queryBoolean(_statement);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object withStatus(final DownloadStatus status,
      final Continuation<? super List<OfflineVideo>> $completion) {
    final String _sql = "SELECT * FROM offline_videos WHERE downloadStatus = ? ORDER BY downloadOrder";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final int _tmp = __downloadStatusConverter.toCode(status);
    _statement.bindLong(_argIndex, _tmp);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<OfflineVideo>>() {
      @Override
      public List<OfflineVideo> call() throws Exception {
        // A suspend call runs the query only once, so the statement is released as soon as that
        // run ends, even if it throws.
        try {
          return __queryList(_statement);
        } finally {
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Single<List<OfflineVideo>> withoutStatus(final DownloadStatus status) {
    // Returns the rows in every other status, still in queue order.
    final String _sql = "SELECT * FROM offline_videos WHERE downloadStatus != ? ORDER BY downloadOrder";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final int _tmp = __downloadStatusConverter.toCode(status);
    _statement.bindLong(_argIndex, _tmp);
    return RxRoom.createSingle(new Callable<List<OfflineVideo>>() {
      @Override
      public List<OfflineVideo> call() throws Exception {
        return __queryList(_statement);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object getNextDownloadOrder(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COALESCE(MAX(downloadOrder) + 1, 0) FROM offline_videos";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        ISpan ispan = Sentry.getSpan();
        ISpan child = ispan != null ? ispan
                .startChild("db.sql.room", "tv.vhx.api.client.local.offline.OfflineVideoDao") : null;
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Integer _result;
          // MAX over an empty table is NULL, so COALESCE yields 0; orders 0, 3 and 7 yield 7 + 1 =
          // 8, read here from column 0 of the single row.
          if (_cursor.moveToFirst()) {
            _result = _cursor.getInt(0);
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          if (child != null) child.finish();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Single<Integer> count() {
    final String _sql = "SELECT COUNT(*) FROM offline_videos";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createSingle(new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        ISpan ispan = Sentry.getSpan();
        ISpan child = ispan != null ? ispan
                .startChild("db.sql.room", "tv.vhx.api.client.local.offline.OfflineVideoDao") : null;
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            _result = _cursor.getInt(0);
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          if (child != null) child.finish();
        }
      }

      @Override
      protected void finalize() {
        // The statement is kept for later subscriptions and released only when the callable is
        // finalized.
        _statement.release();
      }
    });
  }

  @Override
  public void save(final OfflineVideo offlineVideo) {
    // The span gets status OK only after setTransactionSuccessful, so a failed insert finishes the
    // span without that status.
    ISpan ispan = Sentry.getSpan();
    ISpan child = ispan != null ? ispan
            .startChild("db.sql.room", "tv.vhx.api.client.local.offline.OfflineVideoDao") : null;
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // Saving an id that already exists overwrites every column of that row.
      __insertionAdapterOfOfflineVideo.insert(offlineVideo);
      db.setTransactionSuccessful();
      if (child != null) child.setStatus(SpanStatus.OK);
    } finally {
      db.endTransaction();
      if (child != null) child.finish();
    }
  }

  @Override
  public void update(final OfflineVideo offlineVideo) {
    ISpan ispan = Sentry.getSpan();
    ISpan child = ispan != null ? ispan
            .startChild("db.sql.room", "tv.vhx.api.client.local.offline.OfflineVideoDao") : null;
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // handle binds the entity and runs the UPDATE; an id with no row changes nothing and raises
      // no error.
      __updateAdapterOfOfflineVideo.handle(offlineVideo);
      db.setTransactionSuccessful();
      if (child != null) child.setStatus(SpanStatus.OK);
    } finally {
      db.endTransaction();
      if (child != null) child.finish();
    }
  }

  @Override
  public void delete(final OfflineVideo offlineVideo) {
    ISpan ispan = Sentry.getSpan();
    ISpan child = ispan != null ? ispan
            .startChild("db.sql.room", "tv.vhx.api.client.local.offline.OfflineVideoDao") : null;
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // Only the entity's id is bound, and an id with no matching row deletes nothing.
      __deletionAdapterOfOfflineVideo.handle(offlineVideo);
      db.setTransactionSuccessful();
      if (child != null) child.setStatus(SpanStatus.OK);
    } finally {
      db.endTransaction();
      if (child != null) child.finish();
    }
  }

  @Override
  public Object delete(final long id, final Continuation<? super Unit> $completion) {
    // true makes Room run this callable on its transaction executor rather than its query
    // executor.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        ISpan ispan = Sentry.getSpan();
        ISpan child = ispan != null ? ispan
                .startChild("db.sql.room", "tv.vhx.api.client.local.offline.OfflineVideoDao") : null;
        // The statement is borrowed and bound before the try blocks, and the outer finally hands
        // it back even if the delete or transaction fails.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            if (child != null) child.setStatus(SpanStatus.OK);
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
            if (child != null) child.finish();
          }
        } finally {
          __preparedStmtOfDelete.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public void deleteAll() {
    ISpan ispan = Sentry.getSpan();
    ISpan child = ispan != null ? ispan
            .startChild("db.sql.room", "tv.vhx.api.client.local.offline.OfflineVideoDao") : null;
    db.assertNotSuspendingTransaction();
    // Clears the whole table in one statement, inside a transaction like the other writes.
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
  public void updateLicense(final long id, final String licenseUrl, final long expirationDate,
      final byte[] offlineLicenseId) {
    ISpan ispan = Sentry.getSpan();
    ISpan child = ispan != null ? ispan
            .startChild("db.sql.room", "tv.vhx.api.client.local.offline.OfflineVideoDao") : null;
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLicense.acquire();
    int _argIndex = 1;
    // A null URL or license id is stored as SQL NULL, while expirationDate is always bound as a
    // number.
    if (licenseUrl == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, licenseUrl);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, expirationDate);
    _argIndex = 3;
    if (offlineLicenseId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindBlob(_argIndex, offlineLicenseId);
    }
    _argIndex = 4;
    // Position 4 is the WHERE id, so an id with no row leaves the table unchanged.
    _stmt.bindLong(_argIndex, id);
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
      __preparedStmtOfUpdateLicense.release(_stmt);
    }
  }

  @Override
  public void updateDownloadPath(final long id, final String path) {
    ISpan ispan = Sentry.getSpan();
    ISpan child = ispan != null ? ispan
            .startChild("db.sql.room", "tv.vhx.api.client.local.offline.OfflineVideoDao") : null;
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDownloadPath.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, path);
    _argIndex = 2;
    // Position 1 is the new path and position 2 picks the row by id.
    _stmt.bindLong(_argIndex, id);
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
      __preparedStmtOfUpdateDownloadPath.release(_stmt);
    }
  }

  /**
   * Fills positions 1 to 12 in the column order shared by the insert and update SQL; nullable
   * strings and the license blob are bound as SQL NULL when absent.
   */
  private void __bindOfflineVideo(final SupportSQLiteStatement statement,
      final OfflineVideo entity) {
    statement.bindLong(1, entity.getId());
    if (entity.getTitle() == null) {
      statement.bindNull(2);
    } else {
      statement.bindString(2, entity.getTitle());
    }
    if (entity.getParentName() == null) {
      statement.bindNull(3);
    } else {
      statement.bindString(3, entity.getParentName());
    }
    // The thumbnail goes through getListThumbnailOrBlank and bindString directly, without the null
    // branch the other strings take.
    statement.bindString(4, entity.getListThumbnailOrBlank());
    final int _tmp = __downloadStatusConverter.toCode(entity.getDownloadStatus());
    statement.bindLong(5, _tmp);
    statement.bindLong(6, entity.getDownloadOrder());
    // The legacy byte counters and path go to the currentBytes, totalBytes and path columns, the
    // same columns the cursor converter reads back into them.
    statement.bindLong(7, entity.getLegacyCurrentBytes());
    statement.bindLong(8, entity.getLegacyTotalBytes());
    if (entity.getLegacyPath() == null) {
      statement.bindNull(9);
    } else {
      statement.bindString(9, entity.getLegacyPath());
    }
    if (entity.getLicenseUrl() == null) {
      statement.bindNull(10);
    } else {
      statement.bindString(10, entity.getLicenseUrl());
    }
    statement.bindLong(11, entity.getExpirationDate());
    if (entity.getOfflineLicenseId() == null) {
      statement.bindNull(12);
    } else {
      statement.bindBlob(12, entity.getOfflineLicenseId());
    }
  }

  /**
   * Maps every row, in query order, into an OfflineVideo; no rows give an empty list, not null.
   * The cursor is closed and the span finished even if mapping throws, while releasing the
   * statement is left to the caller.
   */
  private List<OfflineVideo> __queryList(final RoomSQLiteQuery _statement) {
    ISpan ispan = Sentry.getSpan();
    ISpan child = ispan != null ? ispan
            .startChild("db.sql.room", "tv.vhx.api.client.local.offline.OfflineVideoDao") : null;
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // Sizing the list from getCount means it does not need to grow while rows are added.
      final List<OfflineVideo> _result = new ArrayList<OfflineVideo>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(__entityCursorConverter_tvVhxApiModelsVideoOfflineVideo(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      if (child != null) child.finish();
    }
  }

  /**
   * The first row of the query, or null when it has none.
   */
  private OfflineVideo __queryFirst(final RoomSQLiteQuery _statement) {
    ISpan ispan = Sentry.getSpan();
    ISpan child = ispan != null ? ispan
            .startChild("db.sql.room", "tv.vhx.api.client.local.offline.OfflineVideoDao") : null;
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final OfflineVideo _result;
      if (_cursor.moveToFirst()) {
        _result = __entityCursorConverter_tvVhxApiModelsVideoOfflineVideo(_cursor);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      if (child != null) child.finish();
    }
  }

  /**
   * Reads column 0 of the first row, where any nonzero value counts as true; a missing row or a
   * NULL value throws EmptyResultSetException instead of returning null.
   */
  private Boolean __queryBoolean(final RoomSQLiteQuery _statement) {
    ISpan ispan = Sentry.getSpan();
    ISpan child = ispan != null ? ispan
            .startChild("db.sql.room", "tv.vhx.api.client.local.offline.OfflineVideoDao") : null;
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final Boolean _result;
      if (_cursor.moveToFirst()) {
        final Integer _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(0);
        }
        // A NULL column keeps _result null, which the check below turns into an exception.
        _result = _tmp == null ? null : _tmp != 0;
      } else {
        _result = null;
      }
      if(_result == null) {
        throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
      }
      return _result;
    } finally {
      _cursor.close();
      if (child != null) child.finish();
    }
  }

  /**
   * Finds each column by name rather than by position, so the mapping holds for SELECT * whatever
   * the table's column order; a missing column makes getColumnIndexOrThrow throw
   * IllegalArgumentException. The lookups run again for every row that __queryList maps.
   */
  private OfflineVideo __entityCursorConverter_tvVhxApiModelsVideoOfflineVideo(final Cursor cursor) {
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(cursor, "id");
    final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(cursor, "title");
    final int _cursorIndexOfParentName = CursorUtil.getColumnIndexOrThrow(cursor, "parentName");
    final int _cursorIndexOfListThumbnailOrBlank = CursorUtil.getColumnIndexOrThrow(cursor, "listThumbnail");
    final int _cursorIndexOfDownloadStatus = CursorUtil.getColumnIndexOrThrow(cursor, "downloadStatus");
    final int _cursorIndexOfDownloadOrder = CursorUtil.getColumnIndexOrThrow(cursor, "downloadOrder");
    final int _cursorIndexOfLegacyCurrentBytes = CursorUtil.getColumnIndexOrThrow(cursor, "currentBytes");
    final int _cursorIndexOfLegacyTotalBytes = CursorUtil.getColumnIndexOrThrow(cursor, "totalBytes");
    final int _cursorIndexOfLegacyPath = CursorUtil.getColumnIndexOrThrow(cursor, "path");
    final int _cursorIndexOfLicenseUrl = CursorUtil.getColumnIndexOrThrow(cursor, "licenseUrl");
    final int _cursorIndexOfExpirationDate = CursorUtil.getColumnIndexOrThrow(cursor, "expirationDate");
    final int _cursorIndexOfOfflineLicenseId = CursorUtil.getColumnIndexOrThrow(cursor, "offlineLicenseId");
    final long _tmpId;
    _tmpId = cursor.getLong(_cursorIndexOfId);
    final String _tmpTitle;
    if (cursor.isNull(_cursorIndexOfTitle)) {
      _tmpTitle = null;
    } else {
      _tmpTitle = cursor.getString(_cursorIndexOfTitle);
    }
    final String _tmpParentName;
    if (cursor.isNull(_cursorIndexOfParentName)) {
      _tmpParentName = null;
    } else {
      _tmpParentName = cursor.getString(_cursorIndexOfParentName);
    }
    final String _tmpListThumbnailOrBlank;
    // listThumbnail is read without a null check, which matches the non-null string that
    // __bindOfflineVideo always writes there.
    _tmpListThumbnailOrBlank = cursor.getString(_cursorIndexOfListThumbnailOrBlank);
    final DownloadStatus _tmpDownloadStatus;
    final int _tmp;
    _tmp = cursor.getInt(_cursorIndexOfDownloadStatus);
    // The stored integer code goes back through the same converter that produced it, which keeps
    // reads and writes in step.
    _tmpDownloadStatus = __downloadStatusConverter.toStatus(_tmp);
    final int _tmpDownloadOrder;
    _tmpDownloadOrder = cursor.getInt(_cursorIndexOfDownloadOrder);
    final long _tmpLegacyCurrentBytes;
    _tmpLegacyCurrentBytes = cursor.getLong(_cursorIndexOfLegacyCurrentBytes);
    final long _tmpLegacyTotalBytes;
    _tmpLegacyTotalBytes = cursor.getLong(_cursorIndexOfLegacyTotalBytes);
    final String _tmpLegacyPath;
    if (cursor.isNull(_cursorIndexOfLegacyPath)) {
      _tmpLegacyPath = null;
    } else {
      _tmpLegacyPath = cursor.getString(_cursorIndexOfLegacyPath);
    }
    final String _tmpLicenseUrl;
    if (cursor.isNull(_cursorIndexOfLicenseUrl)) {
      _tmpLicenseUrl = null;
    } else {
      _tmpLicenseUrl = cursor.getString(_cursorIndexOfLicenseUrl);
    }
    final long _tmpExpirationDate;
    _tmpExpirationDate = cursor.getLong(_cursorIndexOfExpirationDate);
    final byte[] _tmpOfflineLicenseId;
    if (cursor.isNull(_cursorIndexOfOfflineLicenseId)) {
      _tmpOfflineLicenseId = null;
    } else {
      _tmpOfflineLicenseId = cursor.getBlob(_cursorIndexOfOfflineLicenseId);
    }
    // The constructor arguments follow the table's column order, from id through offlineLicenseId.
    return new OfflineVideo(_tmpId,_tmpTitle,_tmpParentName,_tmpListThumbnailOrBlank,_tmpDownloadStatus,_tmpDownloadOrder,_tmpLegacyCurrentBytes,_tmpLegacyTotalBytes,_tmpLegacyPath,_tmpLicenseUrl,_tmpExpirationDate,_tmpOfflineLicenseId);
  }

  /**
   * Room needs no type converters passed in from outside, since the status converter is created
   * here as a field.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
