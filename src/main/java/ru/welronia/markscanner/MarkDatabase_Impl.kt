/*
 * Creates, validates and tracks the four tables behind MarkDatabase: scan sessions, scanned codes,
 * one info row per code and one quota row per session. createOpenDelegate returns the version 6
 * delegate that Room calls to create the tables on a new database, drop them, run hooks around
 * migrations and, on open, check that the live schema matches the expected one column for column.
 * Cascading foreign keys chain the tables, so deleting a session removes its codes, their info
 * rows and its quota row. That chain only works because onOpen turns on foreign keys for each
 * connection. The two DAO accessors hand out lazily built single instances bound to this database.
 */
package ru.welronia.markscanner

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

public class MarkDatabase_Impl : MarkDatabase() {
  /**
   * Built on the first scannerDao call and reused after that. Kotlin's default lazy is
   * synchronized, so concurrent first calls still share one instance.
   */
  private val scannerDaoLazy: Lazy<ScannerDao> = lazy {
    ScannerDao_Impl(this)
  }

  /**
   * Follows the same lazy single-instance rule as scannerDaoLazy, for chzInfoDao.
   */
  private val chzInfoDaoLazy: Lazy<ChzInfoDao> = lazy {
    ChzInfoDao_Impl(this)
  }

  /**
   * Builds a new delegate on each call. The first hash string passed here is the same one
   * createAllTables writes into room_master_table, and Room compares it on later opens to detect a
   * schema change.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(6, "f40ff29a82d93f2afea8120d9cc40331", "5e16e298ee2d793fe325f33d46eb6443") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Sessions keep a running duplicateCount beside their name and creation time. Because id
        // is AUTOINCREMENT, SQLite does not reuse the ids of deleted sessions.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `scan_sessions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `duplicateCount` INTEGER NOT NULL)")
        // Each code belongs to exactly one session. rawValue and rawBytes may both be null, while
        // exportBytes, identityKey, decoder and normalizationRule are required. Deleting the
        // session deletes its codes.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `scanned_codes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionId` INTEGER NOT NULL, `scannedAt` INTEGER NOT NULL, `rawValue` TEXT, `rawBytes` BLOB, `exportBytes` BLOB NOT NULL, `identityKey` TEXT NOT NULL, `decoder` TEXT NOT NULL, `normalizationRule` TEXT NOT NULL, FOREIGN KEY(`sessionId`) REFERENCES `scan_sessions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Unique over the pair (sessionId, identityKey). For example, key K may appear once in
        // session 1 and once in session 2, but a second K in session 1 is rejected by this index.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_scanned_codes_sessionId_identityKey` ON `scanned_codes` (`sessionId`, `identityKey`)")
        // Holds at most one row per scanned code, because codeId is the primary key, and the row
        // is deleted with its code. Only lastAttemptAt and infoSource are NOT NULL, and infoSource
        // takes 'CHZ' when an insert leaves it out.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chz_code_info` (`codeId` INTEGER NOT NULL, `requestedCis` TEXT, `productName` TEXT, `status` TEXT, `statusEx` TEXT, `ownerName` TEXT, `ownerInn` TEXT, `gtin` TEXT, `tnVedEaes` TEXT, `tnVedEaesGroup` TEXT, `lastSuccessAt` INTEGER, `lastAttemptAt` INTEGER NOT NULL, `errorCode` TEXT, `errorMessage` TEXT, `brand` TEXT, `productGroup` TEXT, `productGroupId` INTEGER, `producerName` TEXT, `producerInn` TEXT, `manufacturerName` TEXT, `manufacturerInn` TEXT, `importerName` TEXT, `importerInn` TEXT, `applicationDate` TEXT, `producedDate` TEXT, `introducedDate` TEXT, `emissionDate` TEXT, `expirationDate` TEXT, `withdrawReason` TEXT, `withdrawReasonOther` TEXT, `ogvs` TEXT, `markWithdraw` INTEGER, `isMultipleSales` INTEGER, `certDocs` TEXT, `expirationDates` TEXT, `partialInnerUnitCount` TEXT, `partialSoldUnitCount` TEXT, `partialRest` TEXT, `partialCorrectRest` INTEGER, `nkCardCount` INTEGER, `nkCheckedAt` INTEGER, `infoSource` TEXT NOT NULL DEFAULT 'CHZ', `overviewJson` TEXT, PRIMARY KEY(`codeId`), FOREIGN KEY(`codeId`) REFERENCES `scanned_codes`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Holds at most one row per session, with its code ids kept as JSON text. The JSON has no
        // foreign key, so only deleting the session removes the row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `collection_demo_quota` (`sessionId` INTEGER NOT NULL, `codeIdsJson` TEXT NOT NULL, PRIMARY KEY(`sessionId`), FOREIGN KEY(`sessionId`) REFERENCES `scan_sessions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id keeps a single row, so recreating the tables overwrites
        // the stored hash rather than adding a second one.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f40ff29a82d93f2afea8120d9cc40331')")
      }

      // Drops the four entity tables but leaves room_master_table in place. Room uses this when it
      // rebuilds the schema instead of migrating it.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `scan_sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `scanned_codes`")
        connection.execSQL("DROP TABLE IF EXISTS `chz_code_info`")
        connection.execSQL("DROP TABLE IF EXISTS `collection_demo_quota`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Sets up change tracking on this connection for the tables listed in
        // createInvalidationTracker.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes FTS sync triggers before any migration step runs.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the four tables in order and stops at the first mismatch, returning false with the
      // expected and found TableInfo in the message. It returns true only when all four match.
      // Each expected column is given as name, type, notNull, primary key position and default, so
      // id is ("INTEGER", true, 1) and every other scan_sessions column has position 0.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsScanSessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsScanSessions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanSessions.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanSessions.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanSessions.put("duplicateCount", TableInfo.Column("duplicateCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysScanSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesScanSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoScanSessions: TableInfo = TableInfo("scan_sessions", _columnsScanSessions, _foreignKeysScanSessions, _indicesScanSessions)
        // Reads the table's live columns, foreign keys and indices from this connection for
        // comparison.
        val _existingScanSessions: TableInfo = TableInfo.read(connection, "scan_sessions")
        // Any difference, such as a changed type, nullability, key position or default, fails
        // validation for the whole database.
        if (!_infoScanSessions.equals(_existingScanSessions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |scan_sessions(ru.welronia.markscanner.ScanSession).
              | Expected:
              |""".trimMargin() + _infoScanSessions + """
              |
              | Found:
              |""".trimMargin() + _existingScanSessions)
        }
        val _columnsScannedCodes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsScannedCodes.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScannedCodes.put("sessionId", TableInfo.Column("sessionId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScannedCodes.put("scannedAt", TableInfo.Column("scannedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScannedCodes.put("rawValue", TableInfo.Column("rawValue", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScannedCodes.put("rawBytes", TableInfo.Column("rawBytes", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScannedCodes.put("exportBytes", TableInfo.Column("exportBytes", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScannedCodes.put("identityKey", TableInfo.Column("identityKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScannedCodes.put("decoder", TableInfo.Column("decoder", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScannedCodes.put("normalizationRule", TableInfo.Column("normalizationRule", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysScannedCodes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The arguments are parent table, ON DELETE, ON UPDATE, child columns and parent columns.
        // They must match the CASCADE and NO ACTION clauses in createAllTables.
        _foreignKeysScannedCodes.add(TableInfo.ForeignKey("scan_sessions", "CASCADE", "NO ACTION", listOf("sessionId"), listOf("id")))
        val _indicesScannedCodes: MutableSet<TableInfo.Index> = mutableSetOf()
        // Must mirror the unique index created in createAllTables, including its name, both
        // columns and ASC order, or validation fails.
        _indicesScannedCodes.add(TableInfo.Index("index_scanned_codes_sessionId_identityKey", true, listOf("sessionId", "identityKey"), listOf("ASC", "ASC")))
        val _infoScannedCodes: TableInfo = TableInfo("scanned_codes", _columnsScannedCodes, _foreignKeysScannedCodes, _indicesScannedCodes)
        val _existingScannedCodes: TableInfo = TableInfo.read(connection, "scanned_codes")
        if (!_infoScannedCodes.equals(_existingScannedCodes)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |scanned_codes(ru.welronia.markscanner.ScannedCode).
              | Expected:
              |""".trimMargin() + _infoScannedCodes + """
              |
              | Found:
              |""".trimMargin() + _existingScannedCodes)
        }
        val _columnsChzCodeInfo: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChzCodeInfo.put("codeId", TableInfo.Column("codeId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChzCodeInfo.put("requestedCis", TableInfo.Column("requestedCis", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChzCodeInfo.put("productName", TableInfo.Column("productName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChzCodeInfo.put("status", TableInfo.Column("status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChzCodeInfo.put("statusEx", TableInfo.Column("statusEx", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChzCodeInfo.put("ownerName", TableInfo.Column("ownerName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChzCodeInfo.put("ownerInn", TableInfo.Column("ownerInn", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChzCodeInfo.put("gtin", TableInfo.Column("gtin", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChzCodeInfo.put("tnVedEaes", TableInfo.Column("tnVedEaes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChzCodeInfo.put("tnVedEaesGroup", TableInfo.Column("tnVedEaesGroup", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChzCodeInfo.put("lastSuccessAt", TableInfo.Column("lastSuccessAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChzCodeInfo.put("lastAttemptAt", TableInfo.Column("lastAttemptAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChzCodeInfo.put("errorCode", TableInfo.Column("errorCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChzCodeInfo.put("errorMessage", TableInfo.Column("errorMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChzCodeInfo.put("brand", TableInfo.Column("brand", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChzCodeInfo.put("productGroup", TableInfo.Column("productGroup", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChzCodeInfo.put("productGroupId", TableInfo.Column("productGroupId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChzCodeInfo.put("producerName", TableInfo.Column("producerName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChzCodeInfo.put("producerInn", TableInfo.Column("producerInn", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChzCodeInfo.put("manufacturerName", TableInfo.Column("manufacturerName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChzCodeInfo.put("manufacturerInn", TableInfo.Column("manufacturerInn", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChzCodeInfo.put("importerName", TableInfo.Column("importerName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChzCodeInfo.put("importerInn", TableInfo.Column("importerInn", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChzCodeInfo.put("applicationDate", TableInfo.Column("applicationDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChzCodeInfo.put("producedDate", TableInfo.Column("producedDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChzCodeInfo.put("introducedDate", TableInfo.Column("introducedDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChzCodeInfo.put("emissionDate", TableInfo.Column("emissionDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChzCodeInfo.put("expirationDate", TableInfo.Column("expirationDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChzCodeInfo.put("withdrawReason", TableInfo.Column("withdrawReason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChzCodeInfo.put("withdrawReasonOther", TableInfo.Column("withdrawReasonOther", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChzCodeInfo.put("ogvs", TableInfo.Column("ogvs", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChzCodeInfo.put("markWithdraw", TableInfo.Column("markWithdraw", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChzCodeInfo.put("isMultipleSales", TableInfo.Column("isMultipleSales", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChzCodeInfo.put("certDocs", TableInfo.Column("certDocs", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChzCodeInfo.put("expirationDates", TableInfo.Column("expirationDates", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChzCodeInfo.put("partialInnerUnitCount", TableInfo.Column("partialInnerUnitCount", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChzCodeInfo.put("partialSoldUnitCount", TableInfo.Column("partialSoldUnitCount", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChzCodeInfo.put("partialRest", TableInfo.Column("partialRest", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChzCodeInfo.put("partialCorrectRest", TableInfo.Column("partialCorrectRest", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChzCodeInfo.put("nkCardCount", TableInfo.Column("nkCardCount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChzCodeInfo.put("nkCheckedAt", TableInfo.Column("nkCheckedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The default is given as the quoted SQL literal, to match DEFAULT 'CHZ' in the CREATE
        // statement. Changing one without the other fails validation.
        _columnsChzCodeInfo.put("infoSource", TableInfo.Column("infoSource", "TEXT", true, 0, "'CHZ'", TableInfo.CREATED_FROM_ENTITY))
        _columnsChzCodeInfo.put("overviewJson", TableInfo.Column("overviewJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChzCodeInfo: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // codeId points at scanned_codes.id, which continues the cascade: deleting a session
        // deletes its codes, and deleting a code deletes its info row.
        _foreignKeysChzCodeInfo.add(TableInfo.ForeignKey("scanned_codes", "CASCADE", "NO ACTION", listOf("codeId"), listOf("id")))
        val _indicesChzCodeInfo: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChzCodeInfo: TableInfo = TableInfo("chz_code_info", _columnsChzCodeInfo, _foreignKeysChzCodeInfo, _indicesChzCodeInfo)
        val _existingChzCodeInfo: TableInfo = TableInfo.read(connection, "chz_code_info")
        if (!_infoChzCodeInfo.equals(_existingChzCodeInfo)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |chz_code_info(ru.welronia.markscanner.ChzCodeInfo).
              | Expected:
              |""".trimMargin() + _infoChzCodeInfo + """
              |
              | Found:
              |""".trimMargin() + _existingChzCodeInfo)
        }
        val _columnsCollectionDemoQuota: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // sessionId is both the primary key and the foreign key, which is what limits each session
        // to one quota row.
        _columnsCollectionDemoQuota.put("sessionId", TableInfo.Column("sessionId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCollectionDemoQuota.put("codeIdsJson", TableInfo.Column("codeIdsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCollectionDemoQuota: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysCollectionDemoQuota.add(TableInfo.ForeignKey("scan_sessions", "CASCADE", "NO ACTION", listOf("sessionId"), listOf("id")))
        val _indicesCollectionDemoQuota: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCollectionDemoQuota: TableInfo = TableInfo("collection_demo_quota", _columnsCollectionDemoQuota, _foreignKeysCollectionDemoQuota, _indicesCollectionDemoQuota)
        val _existingCollectionDemoQuota: TableInfo = TableInfo.read(connection, "collection_demo_quota")
        if (!_infoCollectionDemoQuota.equals(_existingCollectionDemoQuota)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |collection_demo_quota(ru.welronia.markscanner.CollectionDemoQuota).
              | Expected:
              |""".trimMargin() + _infoCollectionDemoQuota + """
              |
              | Found:
              |""".trimMargin() + _existingCollectionDemoQuota)
        }
        // Reached only after all four tables have matched.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * There are no shadow tables or views, so the tracker watches just the four base tables named
   * here. A new table must be added to this list for observers to hear about its changes.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "scan_sessions", "scanned_codes", "chz_code_info", "collection_demo_quota")
  }

  public override fun clearAllTables() {
    // true marks that these tables have foreign keys between them, which Room's clear logic takes
    // into account while deleting every row of the four listed tables.
    super.performClear(true, "scan_sessions", "scanned_codes", "chz_code_info", "collection_demo_quota")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports, so Room can check
   * that every required converter was supplied when the database is built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ScannerDao::class, ScannerDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ChzInfoDao::class, ChzInfoDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so the returned set is empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so Room gets no automatic migration steps from this database.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the same ScannerDao_Impl on every call, created on first use.
   */
  public override fun scannerDao(): ScannerDao = scannerDaoLazy.value

  public override fun chzInfoDao(): ChzInfoDao = chzInfoDaoLazy.value
}
