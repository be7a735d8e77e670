/*
 * Implements OfflineContentDatabase on top of Room. It describes schema version 5 of four tables
 * (offline_videos, api_text_tracks, local_resume_info and video_events), creates them in a new
 * file, checks them after any migration, and hands out one lazily built DAO of each kind.
 * RoomOpenHelper drives the order of calls. A new file gets createAllTables and then onCreate. An
 * older file gets onPreMigrate, the migrations given to the builder, onValidateSchema and
 * onPostMigrate. Every open ends in onOpen, which starts the invalidation tracker.
 */
package tv.vhx.api.client.local.offline;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tv.vhx.api.client.local.continuewatching.LocalResumeInfoDao;
import tv.vhx.api.client.local.continuewatching.LocalResumeInfoDao_Impl;

public final class OfflineContentDatabase_Impl extends OfflineContentDatabase {
  /**
   * Volatile, so a DAO built under the lock in its getter is seen whole by threads that read it
   * without the lock.
   */
  private volatile OfflineVideoDao _offlineVideoDao;

  private volatile ApiTextTrackDao _apiTextTrackDao;

  private volatile LocalResumeInfoDao _localResumeInfoDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // Version 5 must equal the @Database version. Both hashes passed with this delegate must equal
    // the one createAllTables writes to room_master_table. Room compares the stored hash on each
    // open and refuses a file whose hash differs.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // offline_videos is keyed by video id; listThumbnail is the only text column that may not
        // be null, and offlineLicenseId holds raw bytes.
        db.execSQL("CREATE TABLE IF NOT EXISTS `offline_videos` (`id` INTEGER NOT NULL, `title` TEXT, `parentName` TEXT, `listThumbnail` TEXT NOT NULL, `downloadStatus` INTEGER NOT NULL, `downloadOrder` INTEGER NOT NULL, `currentBytes` INTEGER NOT NULL, `totalBytes` INTEGER NOT NULL, `path` TEXT, `licenseUrl` TEXT, `expirationDate` INTEGER NOT NULL, `offlineLicenseId` BLOB, PRIMARY KEY(`id`))");
        // videoId here has no foreign key or index, so deleting a video leaves its tracks in place
        // until they are deleted themselves.
        db.execSQL("CREATE TABLE IF NOT EXISTS `api_text_tracks` (`id` INTEGER NOT NULL, `videoId` INTEGER NOT NULL, `downloadStatus` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // collectionId is the primary key, which is what makes a REPLACE save overwrite a
        // collection's entry.
        db.execSQL("CREATE TABLE IF NOT EXISTS `local_resume_info` (`collectionId` INTEGER NOT NULL, `videoId` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`collectionId`))");
        // AUTOINCREMENT means the ids of deleted rows are never handed out again.
        db.execSQL("CREATE TABLE IF NOT EXISTS `video_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `name` TEXT NOT NULL, `type` TEXT NOT NULL, `platformId` INTEGER NOT NULL, `userId` TEXT, `userEmail` TEXT, `deviceId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `device` TEXT NOT NULL, `platform` TEXT NOT NULL, `platformVersion` TEXT NOT NULL, `seconds` INTEGER, `videoId` INTEGER, `videoTitle` TEXT, `collectionId` INTEGER, `collectionTitle` TEXT, `currentSrc` TEXT NOT NULL, `currentType` TEXT NOT NULL, `currentSubtitle` TEXT, `timecode` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `isDrm` INTEGER NOT NULL, `isFullscreen` INTEGER NOT NULL, `isLive` INTEGER NOT NULL, `isTrailer` INTEGER NOT NULL, `isChromecast` INTEGER NOT NULL, `productId` INTEGER, `siteId` INTEGER)");
        // This is Room's own bookkeeping table, holding a single row with id 42 whose
        // identity_hash is read back on every open.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '19c15ec02ede446c8d1ad5d79ce61656')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        // Drops the four data tables but leaves room_master_table, then tells each builder
        // callback about the destructive migration.
        db.execSQL("DROP TABLE IF EXISTS `offline_videos`");
        db.execSQL("DROP TABLE IF EXISTS `api_text_tracks`");
        db.execSQL("DROP TABLE IF EXISTS `local_resume_info`");
        db.execSQL("DROP TABLE IF EXISTS `video_events`");
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        // Runs only for a new file, after createAllTables, so callbacks see the full schema.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // The opened database is kept and its tracker set up on every open, before the callbacks
        // run.
        mDatabase = db;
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
        // Removes any full-text-search sync triggers before migrating; none of the four tables
        // here is a full-text table.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Nothing is left to do once migrations and validation are done.
      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      /**
       * After a migration, each table must match what createAllTables makes, column for column,
       * or opening the database fails.
       */
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // Expected shape of offline_videos: twelve columns, no foreign keys and no indices. Each
        // Column gives the name, the type affinity, the not-null flag, the position in the primary
        // key (0 when the column is not part of it) and the default value.
        final HashMap<String, TableInfo.Column> _columnsOfflineVideos = new HashMap<String, TableInfo.Column>(12);
        // id, for example, is INTEGER, not null and first in the primary key; a migration that
        // left it nullable would fail validation.
        _columnsOfflineVideos.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineVideos.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineVideos.put("parentName", new TableInfo.Column("parentName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineVideos.put("listThumbnail", new TableInfo.Column("listThumbnail", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineVideos.put("downloadStatus", new TableInfo.Column("downloadStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineVideos.put("downloadOrder", new TableInfo.Column("downloadOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineVideos.put("currentBytes", new TableInfo.Column("currentBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineVideos.put("totalBytes", new TableInfo.Column("totalBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // path may be null; a migration that created it as TEXT NOT NULL would be reported as a
        // mismatch.
        _columnsOfflineVideos.put("path", new TableInfo.Column("path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineVideos.put("licenseUrl", new TableInfo.Column("licenseUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineVideos.put("expirationDate", new TableInfo.Column("expirationDate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineVideos.put("offlineLicenseId", new TableInfo.Column("offlineLicenseId", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty sets mean that a migration adding an index or a foreign key to this table also
        // fails the check.
        final HashSet<TableInfo.ForeignKey> _foreignKeysOfflineVideos = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOfflineVideos = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOfflineVideos = new TableInfo("offline_videos", _columnsOfflineVideos, _foreignKeysOfflineVideos, _indicesOfflineVideos);
        // Reads the table as it exists in the opened file, for comparison by equals.
        final TableInfo _existingOfflineVideos = TableInfo.read(db, "offline_videos");
        if (!_infoOfflineVideos.equals(_existingOfflineVideos)) {
          // Returns on the first mismatch, naming the table, its entity class and both shapes;
          // later tables are not checked.
          return new RoomOpenHelper.ValidationResult(false, "offline_videos(tv.vhx.api.models.video.OfflineVideo).\n"
                  + " Expected:\n" + _infoOfflineVideos + "\n"
                  + " Found:\n" + _existingOfflineVideos);
        }
        // api_text_tracks has three columns and is keyed by id.
        final HashMap<String, TableInfo.Column> _columnsApiTextTracks = new HashMap<String, TableInfo.Column>(3);
        _columnsApiTextTracks.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApiTextTracks.put("videoId", new TableInfo.Column("videoId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApiTextTracks.put("downloadStatus", new TableInfo.Column("downloadStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysApiTextTracks = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesApiTextTracks = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoApiTextTracks = new TableInfo("api_text_tracks", _columnsApiTextTracks, _foreignKeysApiTextTracks, _indicesApiTextTracks);
        final TableInfo _existingApiTextTracks = TableInfo.read(db, "api_text_tracks");
        if (!_infoApiTextTracks.equals(_existingApiTextTracks)) {
          return new RoomOpenHelper.ValidationResult(false, "api_text_tracks(tv.vhx.api.models.video.ApiTextTrack).\n"
                  + " Expected:\n" + _infoApiTextTracks + "\n"
                  + " Found:\n" + _existingApiTextTracks);
        }
        // In local_resume_info, collectionId is the whole primary key.
        final HashMap<String, TableInfo.Column> _columnsLocalResumeInfo = new HashMap<String, TableInfo.Column>(3);
        _columnsLocalResumeInfo.put("collectionId", new TableInfo.Column("collectionId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalResumeInfo.put("videoId", new TableInfo.Column("videoId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalResumeInfo.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocalResumeInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocalResumeInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLocalResumeInfo = new TableInfo("local_resume_info", _columnsLocalResumeInfo, _foreignKeysLocalResumeInfo, _indicesLocalResumeInfo);
        final TableInfo _existingLocalResumeInfo = TableInfo.read(db, "local_resume_info");
        if (!_infoLocalResumeInfo.equals(_existingLocalResumeInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "local_resume_info(tv.vhx.api.models.resume.LocalResumeInfo).\n"
                  + " Expected:\n" + _infoLocalResumeInfo + "\n"
                  + " Found:\n" + _existingLocalResumeInfo);
        }
        // video_events must exist with exactly these twenty-nine columns, so migrations have to
        // leave it in this shape.
        final HashMap<String, TableInfo.Column> _columnsVideoEvents = new HashMap<String, TableInfo.Column>(29);
        // id is the primary key; the not-null flags below follow the CREATE statement in
        // createAllTables column for column.
        _columnsVideoEvents.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoEvents.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoEvents.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoEvents.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoEvents.put("platformId", new TableInfo.Column("platformId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoEvents.put("userId", new TableInfo.Column("userId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoEvents.put("userEmail", new TableInfo.Column("userEmail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoEvents.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoEvents.put("sessionId", new TableInfo.Column("sessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoEvents.put("device", new TableInfo.Column("device", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoEvents.put("platform", new TableInfo.Column("platform", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoEvents.put("platformVersion", new TableInfo.Column("platformVersion", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoEvents.put("seconds", new TableInfo.Column("seconds", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoEvents.put("videoId", new TableInfo.Column("videoId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoEvents.put("videoTitle", new TableInfo.Column("videoTitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoEvents.put("collectionId", new TableInfo.Column("collectionId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoEvents.put("collectionTitle", new TableInfo.Column("collectionTitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoEvents.put("currentSrc", new TableInfo.Column("currentSrc", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoEvents.put("currentType", new TableInfo.Column("currentType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoEvents.put("currentSubtitle", new TableInfo.Column("currentSubtitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoEvents.put("timecode", new TableInfo.Column("timecode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoEvents.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoEvents.put("isDrm", new TableInfo.Column("isDrm", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoEvents.put("isFullscreen", new TableInfo.Column("isFullscreen", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoEvents.put("isLive", new TableInfo.Column("isLive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoEvents.put("isTrailer", new TableInfo.Column("isTrailer", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoEvents.put("isChromecast", new TableInfo.Column("isChromecast", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoEvents.put("productId", new TableInfo.Column("productId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoEvents.put("siteId", new TableInfo.Column("siteId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVideoEvents = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVideoEvents = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVideoEvents = new TableInfo("video_events", _columnsVideoEvents, _foreignKeysVideoEvents, _indicesVideoEvents);
        final TableInfo _existingVideoEvents = TableInfo.read(db, "video_events");
        if (!_infoVideoEvents.equals(_existingVideoEvents)) {
          // Unlike the other three messages, this one names no entity class.
          return new RoomOpenHelper.ValidationResult(false, "video_events.\n"
                  + " Expected:\n" + _infoVideoEvents + "\n"
                  + " Found:\n" + _existingVideoEvents);
        }
        // Reached only when all four tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "19c15ec02ede446c8d1ad5d79ce61656", "19c15ec02ede446c8d1ad5d79ce61656");
    // Names the file from the configuration, which OfflineContentDatabase.build sets to
    // offline_content.db, and attaches the callback built above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The builder sets no open-helper factory, so Room's default one opens the file.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no full-text shadow tables and no views to track.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Changes to these four tables notify observers, which is how LiveData, Flow and Flowable
    // queries run again.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "offline_videos","api_text_tracks","local_resume_info","video_events");
  }

  @Override
  public void clearAllTables() {
    // Deletes every row of the four tables but keeps the tables; false says there are no foreign
    // keys to suspend first. Room refuses this call on the main thread.
    super.performClear(false, "offline_videos", "api_text_tracks", "local_resume_info", "video_events");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Lists, per DAO, the converters Room must be handed instances of when the database is built;
    // the text-track DAO needs none.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(OfflineVideoDao.class, OfflineVideoDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ApiTextTrackDao.class, ApiTextTrackDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(LocalResumeInfoDao.class, LocalResumeInfoDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // There are no auto-migration specs and no auto migrations, so every upgrade uses the
    // migrations passed to addMigrations.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public OfflineVideoDao offlineVideoDao() {
    // Fast path, without locking, once the DAO exists.
    if (_offlineVideoDao != null) {
      return _offlineVideoDao;
    } else {
      // Locks the database object and checks again, so two threads arriving together still create
      // a single DAO.
      synchronized(this) {
        if(_offlineVideoDao == null) {
          _offlineVideoDao = new OfflineVideoDao_Impl(this);
        }
        return _offlineVideoDao;
      }
    }
  }

  @Override
  public ApiTextTrackDao apiTextTrackDao() {
    if (_apiTextTrackDao != null) {
      return _apiTextTrackDao;
    } else {
      // Same double-checked creation as the other getters; every caller then shares this one
      // instance.
      synchronized(this) {
        if(_apiTextTrackDao == null) {
          _apiTextTrackDao = new ApiTextTrackDao_Impl(this);
        }
        return _apiTextTrackDao;
      }
    }
  }

  @Override
  public LocalResumeInfoDao localResumeInfoDao() {
    if (_localResumeInfoDao != null) {
      return _localResumeInfoDao;
    } else {
      // One resume-info DAO per database instance, created on the first request.
      synchronized(this) {
        if(_localResumeInfoDao == null) {
          _localResumeInfoDao = new LocalResumeInfoDao_Impl(this);
        }
        return _localResumeInfoDao;
      }
    }
  }
}
