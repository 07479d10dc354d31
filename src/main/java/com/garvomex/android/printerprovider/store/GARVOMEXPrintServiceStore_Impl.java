/*
 * Room database at schema version 4 with two tables: garvomex_print_service_db holds the signed-in
 * user's JWT and org id, and targets caches nodes with their addresses, node type and optional
 * certificate fingerprint and algorithm. createOpenHelper gives RoomOpenHelper a delegate that
 * creates, drops and validates these tables, together with the identity hash that
 * room_master_table records. The DAO getters lazily build one UserJWTDao_Impl and one
 * TargetDao_Impl per database instance. The invalidation tracker watches both tables so observers
 * learn of changes made through the DAOs.
 */
package com.garvomex.android.printerprovider.store;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The store at version 4: the `garvomex_print_service_db` and `targets` tables exactly as
 * UserJWTDao_Impl and TargetDao_Impl read and write them. Room.databaseBuilder loads this class by name.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class GARVOMEXPrintServiceStore_Impl extends GARVOMEXPrintServiceStore {
  // volatile so the unlocked check in userJWTDao sees a fully built DAO created on another thread.
  private volatile UserJWTDao _userJWTDao;

  private volatile TargetDao _targetDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // RoomOpenHelper compares version 4 with the file's version and runs migrations when they
    // differ. It also compares the hash passed after the delegate with room_master_table, so a
    // schema change without a version change fails the open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // userJwt is the primary key, so each distinct token is its own row.
        db.execSQL("CREATE TABLE IF NOT EXISTS `garvomex_print_service_db` (`userJwt` TEXT NOT NULL, `org_id` TEXT NOT NULL, PRIMARY KEY(`userJwt`))");
        // cert_fingerprint and cert_algorithm are the only nullable columns; a target without a
        // fingerprint keeps NULL in both.
        db.execSQL("CREATE TABLE IF NOT EXISTS `targets` (`id` TEXT NOT NULL, `target_addresses` TEXT NOT NULL, `node_type` TEXT NOT NULL, `cert_fingerprint` BLOB, `cert_algorithm` TEXT, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The single row records the identity hash, which must equal the one given to
        // RoomOpenHelper below.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c217e5f03724c8dc6d362a2da23dbe6c')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        // Only the two entity tables are dropped; createAllTables rewrites room_master_table's row
        // with INSERT OR REPLACE.
        db.execSQL("DROP TABLE IF EXISTS `garvomex_print_service_db`");
        db.execSQL("DROP TABLE IF EXISTS `targets`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // The base class runs later queries through mDatabase, so it is set before the
        // invalidation tracker starts on the same connection.
        mDatabase = db;
        internalInitInvalidationTracker(db);
      }

      // Room runs this after the migrations, and on a store that has no room_master_table.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // Each expected column gives name, SQL type, not-null flag and primary-key position (1 for
        // the key, 0 otherwise). TableInfo.read takes the same facts from the file, and any
        // difference fails the open with the message below.
        final HashMap<String, TableInfo.Column> _columnsUserJwt = new HashMap<String, TableInfo.Column>(2);
        _columnsUserJwt.put("userJwt", new TableInfo.Column("userJwt", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserJwt.put("org_id", new TableInfo.Column("org_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final TableInfo _infoUserJwt = new TableInfo("garvomex_print_service_db", _columnsUserJwt, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingUserJwt = TableInfo.read(db, "garvomex_print_service_db");
        // Tables are checked in turn, and the first mismatch is returned without checking the
        // next.
        if (!_infoUserJwt.equals(_existingUserJwt)) {
          return new RoomOpenHelper.ValidationResult(false, "garvomex_print_service_db(com.garvomex.android.printerprovider.store.UserJWT).\n"
                  + " Expected:\n" + _infoUserJwt + "\n"
                  + " Found:\n" + _existingUserJwt);
        }
        final HashMap<String, TableInfo.Column> _columnsTargets = new HashMap<String, TableInfo.Column>(5);
        _columnsTargets.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTargets.put("target_addresses", new TableInfo.Column("target_addresses", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTargets.put("node_type", new TableInfo.Column("node_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Nullability must match exactly: a file where cert_fingerprint is NOT NULL fails
        // validation.
        _columnsTargets.put("cert_fingerprint", new TableInfo.Column("cert_fingerprint", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTargets.put("cert_algorithm", new TableInfo.Column("cert_algorithm", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final TableInfo _infoTargets = new TableInfo("targets", _columnsTargets, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingTargets = TableInfo.read(db, "targets");
        if (!_infoTargets.equals(_existingTargets)) {
          return new RoomOpenHelper.ValidationResult(false, "targets(com.garvomex.android.printerprovider.store.Target).\n"
                  + " Expected:\n" + _infoTargets + "\n"
                  + " Found:\n" + _existingTargets);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "c217e5f03724c8dc6d362a2da23dbe6c");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no FTS shadow tables and no views.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "garvomex_print_service_db", "targets");
  }

  @Override
  public void clearAllTables() {
    // Refuses the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction: if either fails, endTransaction without success rolls
      // both back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `garvomex_print_service_db`");
      _db.execSQL("DELETE FROM `targets`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Room checks these lists against the converters supplied to its builder.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(UserJWTDao.class, UserJWTDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TargetDao.class, TargetDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public UserJWTDao userJWTDao() {
    // Double-checked locking: later calls return without the lock, and the second check under the
    // lock stops two racing threads from building two DAOs.
    if (_userJWTDao != null) {
      return _userJWTDao;
    }
    synchronized(this) {
      if (_userJWTDao == null) {
        _userJWTDao = new UserJWTDao_Impl(this);
      }
      return _userJWTDao;
    }
  }

  @Override
  public TargetDao targetDao() {
    // Same lazy, locked creation as userJWTDao.
    if (_targetDao != null) {
      return _targetDao;
    }
    synchronized(this) {
      if (_targetDao == null) {
        _targetDao = new TargetDao_Impl(this);
      }
      return _targetDao;
    }
  }
}
