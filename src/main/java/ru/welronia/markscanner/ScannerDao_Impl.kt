/*
 * Implements ScannerDao on top of a RoomDatabase. Reads run on a read-only connection without a
 * transaction, single writes run inside a write transaction, and createImportedSession and record
 * run the inherited logic inside one transaction. Observing methods return Flows that re-run their
 * query whenever a listed table changes, and pagedCodes hands its query to CodesPagingSource,
 * which calls back into the relation loader at the bottom to attach ChzCodeInfo rows. The text
 * search clause is repeated in pagedCodes, filteredCodeIds, observeCodeCount, selectionCount and
 * selectionIdPage, and the status category filter in the first two, so an edit to one copy must be
 * mirrored in the others.
 */
package ru.welronia.markscanner

import androidx.collection.LongSparseArray
import androidx.paging.PagingSource
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchLongSparseArray
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Holds the database and one instance of each insert adapter, created once in init and reused by
 * every call. The two ScannedCode adapters bind the same columns and differ only in what the
 * database does on a constraint conflict.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class ScannerDao_Impl(
  __db: RoomDatabase,
) : ScannerDao() {
  private val __db: RoomDatabase

  /**
   * Decodes the ogvs, certDocs and expirationDates text columns inside the relation loader; no
   * other method in this class uses it.
   */
  private val __chzInfoConverters: ChzInfoConverters = ChzInfoConverters()

  private val __insertAdapterOfScanSession: EntityInsertAdapter<ScanSession>

  /**
   * IGNORE variant, used by insertCode so that a row rejected by a constraint is skipped instead
   * of raising an error.
   */
  private val __insertAdapterOfScannedCode: EntityInsertAdapter<ScannedCode>

  /**
   * ABORT variant, used by insertImportedCodes so that a rejected row raises an error and stops
   * the batch.
   */
  private val __insertAdapterOfScannedCode_1: EntityInsertAdapter<ScannedCode>

  init {
    this.__db = __db
    this.__insertAdapterOfScanSession = ScanSessionInsertAdapter()
    this.__insertAdapterOfScannedCode = ScannedCodeIgnoreInsertAdapter()
    this.__insertAdapterOfScannedCode_1 = ScannedCodeAbortInsertAdapter()
  }

  /**
   * Inserts inside a write transaction and returns the row id of the new session. A session passed
   * with id 0 gets a database-assigned id because the adapter binds 0 as NULL.
   */
  public override suspend fun createSession(session: ScanSession): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfScanSession.insertAndReturnId(_connection, session)
    _result
  }

  /**
   * Goes through the IGNORE adapter, so a code that breaks a constraint is not stored. Room's
   * insertAndReturnId then reports -1 instead of a row id, which tells a skipped insert apart from
   * a new one.
   */
  protected override suspend fun insertCode(code: ScannedCode): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfScannedCode.insertAndReturnId(_connection, code)
    _result
  }

  /**
   * The whole list is inserted in one write transaction through the ABORT adapter. The first row
   * that breaks a constraint throws, and the rows already written by this call roll back with it.
   * An empty list writes nothing.
   */
  protected override suspend fun insertImportedCodes(codes: List<ScannedCode>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfScannedCode_1.insert(_connection, codes)
  }

  /**
   * Runs the inherited implementation inside one transaction. The database work it does therefore
   * commits together or, if it throws, rolls back together.
   */
  public override suspend fun createImportedSession(
    name: String,
    fileCodes: List<ScannedCode>,
    duplicatesInFile: Int,
  ): Long = performInTransactionSuspending(__db) {
    super@ScannerDao_Impl.createImportedSession(name, fileCodes, duplicatesInFile)
  }

  /**
   * Uses the same transactional wrapping as createImportedSession, so the inherited logic's reads
   * and writes commit or roll back as a unit.
   */
  public override suspend fun record(code: ScannedCode): CodeRecordResult = performInTransactionSuspending(__db) {
    super@ScannerDao_Impl.record(code)
  }

  public override fun observeSessions(): Flow<List<SessionSummary>> {
    // The LEFT JOIN keeps sessions that have no codes. COUNT(c.id) skips the NULL row the join
    // produces for them, so an empty session reports codeCount 0 rather than 1. Newest sessions
    // come first, and id breaks ties between equal createdAt values.
    val _sql: String = "\n        SELECT s.id, s.name, s.createdAt, s.duplicateCount, COUNT(c.id) AS codeCount\n        FROM scan_sessions s LEFT JOIN scanned_codes c ON c.sessionId = s.id\n        GROUP BY s.id ORDER BY s.createdAt DESC, s.id DESC\n    "
    // Re-runs the query and emits a new list whenever either table changes, because the code
    // counts depend on scanned_codes as well as scan_sessions.
    return createFlow(__db, false, arrayOf("scan_sessions", "scanned_codes")) {
      _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<SessionSummary> = mutableListOf()
        while (_stmt.step()) {
          val _item: SessionSummary
          val _tmpId: Long
          // Columns are read by position, so this order must match the SELECT list: id, name,
          // createdAt, duplicateCount, codeCount.
          _tmpId = _stmt.getLong(0)
          val _tmpName: String
          _tmpName = _stmt.getText(1)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(2)
          val _tmpDuplicateCount: Long
          _tmpDuplicateCount = _stmt.getLong(3)
          val _tmpCodeCount: Long
          _tmpCodeCount = _stmt.getLong(4)
          _item = SessionSummary(_tmpId,_tmpName,_tmpCreatedAt,_tmpDuplicateCount,_tmpCodeCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeHomeStatistics(): Flow<HomeStatistics> {
    // Each scalar subquery yields exactly one value, so this statement always returns one row,
    // with counts of 0 on empty tables. The error branch below is therefore not reached by this
    // SQL.
    val _sql: String = """
        |SELECT (SELECT COUNT(*) FROM scan_sessions) AS sessionCount,
        |        (SELECT COUNT(*) FROM scanned_codes) AS codeCount
        """.trimMargin()
    // Watches both tables, so adding or removing either a session or a code re-emits the
    // statistics.
    return createFlow(__db, false, arrayOf("scan_sessions", "scanned_codes")) {
      _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: HomeStatistics
        if (_stmt.step()) {
          val _tmpSessionCount: Long
          _tmpSessionCount = _stmt.getLong(0)
          val _tmpCodeCount: Long
          _tmpCodeCount = _stmt.getLong(1)
          _result = HomeStatistics(_tmpSessionCount,_tmpCodeCount)
        } else {
          error("The query result was empty, but expected a single row to return a NON-NULL object of type 'ru.welronia.markscanner.HomeStatistics'.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Builds the paging query for one session and returns a new CodesPagingSource on every call,
   * since a PagingSource cannot be reused after it has been invalidated.
   */
  public override fun pagedCodes(
    sessionId: Long,
    query: String,
    filter: Int,
  ): PagingSource<Int, CollectionCodeRow> {
    // codeNumber is the 1-based position of a code in its session by id: ids 5, 9 and 12 give 12
    // the number 3, whatever search or filter applies. An empty query matches every row; otherwise
    // the query must occur in exportBytes read as text or in rawValue, with a NULL rawValue
    // treated as empty. A filter of 0 disables the category test; otherwise the CASE value must
    // equal the filter. The first WHEN that holds wins, so a code with errorCode set and status
    // RETIRED falls in 3, not 2, and a code with no info row is 3.
    val _sql: String = "SELECT c.*, (SELECT COUNT(*) FROM scanned_codes n WHERE n.sessionId = c.sessionId AND n.id <= c.id) AS codeNumber \n    FROM scanned_codes c LEFT JOIN chz_code_info i ON i.codeId = c.id\n    WHERE c.sessionId = ?\n        AND (? = '' OR instr(CAST(c.exportBytes AS TEXT), ?) > 0\n            OR instr(COALESCE(c.rawValue, ''), ?) > 0)\n AND (? = 0 OR (\n    CASE\n        WHEN i.codeId IS NULL OR i.lastSuccessAt IS NULL OR i.errorCode IS NOT NULL\n            OR TRIM(COALESCE(i.status, '')) = '' THEN 3\n        WHEN i.status IN ('RETIRED', 'WITHDRAWN', 'WRITTEN_OFF', 'DISAGGREGATION',\n                'DISAGGREGATED', 'APPLIED_NOT_PAID', 'BLOCKED', 'ANNULLED', 'CANCELLED')\n            OR i.statusEx IN ('IN_GRAY_ZONE', 'RESERVED_NOT_USED', 'LOST_INVENTORY',\n                'RETIRED_CANCELLATION', 'FTS_RESPOND_NOT_OK', 'EAS_RESPOND_NOT_OK',\n                'LOAN_RETIRED', 'REMARK_RETIRED')\n            OR (i.ogvs IS NOT NULL AND TRIM(i.ogvs) NOT IN ('', '[]', 'null')) THEN 2\n        WHEN i.status = 'INTRODUCED' THEN 1\n        ELSE 4\n    END\n) = ?) ORDER BY c.id DESC"
    // Bindings follow placeholder order: sessionId, then the query three times (the empty test and
    // both instr calls), then the filter twice (the zero test and the CASE comparison). Adding a
    // placeholder means renumbering every index after it.
    val _rawQuery: RoomRawQuery = RoomRawQuery(_sql) { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, sessionId)
      _argIndex = 2
      _stmt.bindText(_argIndex, query)
      _argIndex = 3
      _stmt.bindText(_argIndex, query)
      _argIndex = 4
      _stmt.bindText(_argIndex, query)
      _argIndex = 5
      val _tmpFilter: Long = filter.toLong()
      _stmt.bindLong(_argIndex, _tmpFilter)
      _argIndex = 6
      _stmt.bindLong(_argIndex, _tmpFilter)
    }
    // The table names make the source invalidate when codes or their info rows change. Passing
    // this DAO lets convertRows reach the relation loader on the same connection.
    return CodesPagingSource(
      _rawQuery,
      this,
      __db,
      "chz_code_info",
      "scanned_codes"
    )
  }

  /**
   * Returns the ids of the rows pagedCodes would list for the same arguments, in the same
   * newest-first order. Its WHERE clause and ORDER BY must be kept identical to the paging query
   * for the two to agree.
   */
  public override suspend fun filteredCodeIds(
    sessionId: Long,
    query: String,
    filter: Int,
  ): List<Long> {
    val _sql: String = "SELECT c.id \n    FROM scanned_codes c LEFT JOIN chz_code_info i ON i.codeId = c.id\n    WHERE c.sessionId = ?\n        AND (? = '' OR instr(CAST(c.exportBytes AS TEXT), ?) > 0\n            OR instr(COALESCE(c.rawValue, ''), ?) > 0)\n AND (? = 0 OR (\n    CASE\n        WHEN i.codeId IS NULL OR i.lastSuccessAt IS NULL OR i.errorCode IS NOT NULL\n            OR TRIM(COALESCE(i.status, '')) = '' THEN 3\n        WHEN i.status IN ('RETIRED', 'WITHDRAWN', 'WRITTEN_OFF', 'DISAGGREGATION',\n                'DISAGGREGATED', 'APPLIED_NOT_PAID', 'BLOCKED', 'ANNULLED', 'CANCELLED')\n            OR i.statusEx IN ('IN_GRAY_ZONE', 'RESERVED_NOT_USED', 'LOST_INVENTORY',\n                'RETIRED_CANCELLATION', 'FTS_RESPOND_NOT_OK', 'EAS_RESPOND_NOT_OK',\n                'LOAN_RETIRED', 'REMARK_RETIRED')\n            OR (i.ogvs IS NOT NULL AND TRIM(i.ogvs) NOT IN ('', '[]', 'null')) THEN 2\n        WHEN i.status = 'INTRODUCED' THEN 1\n        ELSE 4\n    END\n) = ?) ORDER BY c.id DESC"
    // Unlike pagedCodes, this loads every matching id at once, with no LIMIT, on a read-only
    // connection.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        _argIndex = 2
        _stmt.bindText(_argIndex, query)
        _argIndex = 3
        _stmt.bindText(_argIndex, query)
        _argIndex = 4
        _stmt.bindText(_argIndex, query)
        _argIndex = 5
        val _tmpFilter: Long = filter.toLong()
        _stmt.bindLong(_argIndex, _tmpFilter)
        _argIndex = 6
        _stmt.bindLong(_argIndex, _tmpFilter)
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts rows matching the search only, without the category filter. It watches only
   * scanned_codes, so changes to info rows do not re-emit a count.
   */
  public override fun observeCodeCount(sessionId: Long, query: String): Flow<Long> {
    val _sql: String = "\n        SELECT COUNT(*) FROM scanned_codes WHERE sessionId = ?\n        AND (? = '' OR instr(CAST(exportBytes AS TEXT), ?) > 0\n            OR instr(COALESCE(rawValue, ''), ?) > 0)\n    "
    return createFlow(__db, false, arrayOf("scanned_codes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        _argIndex = 2
        _stmt.bindText(_argIndex, query)
        _argIndex = 3
        _stmt.bindText(_argIndex, query)
        _argIndex = 4
        _stmt.bindText(_argIndex, query)
        val _result: Long
        if (_stmt.step()) {
          val _tmp: Long
          _tmp = _stmt.getLong(0)
          _result = _tmp
        } else {
          // COUNT(*) always produces a row, so this default applies only if the statement yields
          // nothing.
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the session with this id, or null when none exists.
   */
  public override suspend fun sessionForMerge(id: Long): ScanSession? {
    val _sql: String = "SELECT * FROM scan_sessions WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // Columns are located by name because of SELECT *. A column missing from the table throws
        // here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDuplicateCount: Int = getColumnIndexOrThrow(_stmt, "duplicateCount")
        val _result: ScanSession?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDuplicateCount: Long
          _tmpDuplicateCount = _stmt.getLong(_columnIndexOfDuplicateCount)
          _result = ScanSession(_tmpId,_tmpName,_tmpCreatedAt,_tmpDuplicateCount)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Checks whether a code with this identityKey is already in the session, without loading any
   * row.
   */
  protected override suspend fun containsCode(sessionId: Long, identityKey: String): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM scanned_codes WHERE sessionId = ? AND identityKey = ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        _argIndex = 2
        _stmt.bindText(_argIndex, identityKey)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          // EXISTS yields 1 or 0, which becomes true or false.
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts every code in the session, with no search applied.
   */
  protected override suspend fun sessionCodeCount(sessionId: Long): Long {
    val _sql: String = "SELECT COUNT(*) FROM scanned_codes WHERE sessionId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        val _result: Long
        if (_stmt.step()) {
          val _tmp: Long
          _tmp = _stmt.getLong(0)
          _result = _tmp
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun lastCodeId(sessionId: Long): Long {
    // COALESCE turns the NULL that MAX gives for a session without codes into 0, so the query
    // always returns a number.
    val _sql: String = "SELECT COALESCE(MAX(id), 0) FROM scanned_codes WHERE sessionId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        val _result: Long
        if (_stmt.step()) {
          val _tmp: Long
          _tmp = _stmt.getLong(0)
          _result = _tmp
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the session's codes with id up to and including upperId that match the search; the
   * category filter is not applied. Example: codes 3, 7 and 10 with upperId 7 and an empty query
   * give 2.
   */
  public override suspend fun selectionCount(
    sessionId: Long,
    upperId: Long,
    query: String,
  ): Long {
    val _sql: String = """
        |SELECT COUNT(*) FROM scanned_codes WHERE sessionId = ? AND id <= ?
        |        AND (? = '' OR instr(CAST(exportBytes AS TEXT), ?) > 0
        |            OR instr(COALESCE(rawValue, ''), ?) > 0)
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, upperId)
        _argIndex = 3
        _stmt.bindText(_argIndex, query)
        _argIndex = 4
        _stmt.bindText(_argIndex, query)
        _argIndex = 5
        _stmt.bindText(_argIndex, query)
        val _result: Long
        if (_stmt.step()) {
          val _tmp: Long
          _tmp = _stmt.getLong(0)
          _result = _tmp
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the next page of at most 500 matching ids greater than afterId and not above upperId,
   * in ascending order. Passing the last id of each page as the next afterId walks the whole
   * range, and a page shorter than 500 marks its end. Codes with ids above upperId are never
   * included, however many pages are read.
   */
  public override suspend fun selectionIdPage(
    sessionId: Long,
    afterId: Long,
    upperId: Long,
    query: String,
  ): List<Long> {
    // Ascending order is what makes the last id of a page a correct afterId for the next call;
    // with any other order, rows could be skipped or repeated.
    val _sql: String = """
        |SELECT id FROM scanned_codes WHERE sessionId = ?
        |        AND id > ? AND id <= ?
        |        AND (? = '' OR instr(CAST(exportBytes AS TEXT), ?) > 0
        |            OR instr(COALESCE(rawValue, ''), ?) > 0)
        |        ORDER BY id LIMIT 500
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, afterId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, upperId)
        _argIndex = 4
        _stmt.bindText(_argIndex, query)
        _argIndex = 5
        _stmt.bindText(_argIndex, query)
        _argIndex = 6
        _stmt.bindText(_argIndex, query)
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Loads the listed codes that belong to this session, ordered by id rather than by the order of
   * ids. Ids that are absent, or that belong to another session, are simply missing from the
   * result. One placeholder is generated per id.
   */
  public override suspend fun codesByIds(sessionId: Long, ids: List<Long>): List<ScannedCode> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM scanned_codes WHERE sessionId = ? AND id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append(" ORDER BY id")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        _argIndex = 2
        // Id bindings start at index 2 because index 1 holds sessionId.
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfScannedAt: Int = getColumnIndexOrThrow(_stmt, "scannedAt")
        val _columnIndexOfRawValue: Int = getColumnIndexOrThrow(_stmt, "rawValue")
        val _columnIndexOfRawBytes: Int = getColumnIndexOrThrow(_stmt, "rawBytes")
        val _columnIndexOfExportBytes: Int = getColumnIndexOrThrow(_stmt, "exportBytes")
        val _columnIndexOfIdentityKey: Int = getColumnIndexOrThrow(_stmt, "identityKey")
        val _columnIndexOfDecoder: Int = getColumnIndexOrThrow(_stmt, "decoder")
        val _columnIndexOfNormalizationRule: Int = getColumnIndexOrThrow(_stmt, "normalizationRule")
        val _result: MutableList<ScannedCode> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: ScannedCode
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSessionId: Long
          _tmpSessionId = _stmt.getLong(_columnIndexOfSessionId)
          val _tmpScannedAt: Long
          _tmpScannedAt = _stmt.getLong(_columnIndexOfScannedAt)
          val _tmpRawValue: String?
          if (_stmt.isNull(_columnIndexOfRawValue)) {
            _tmpRawValue = null
          } else {
            _tmpRawValue = _stmt.getText(_columnIndexOfRawValue)
          }
          val _tmpRawBytes: ByteArray?
          if (_stmt.isNull(_columnIndexOfRawBytes)) {
            _tmpRawBytes = null
          } else {
            _tmpRawBytes = _stmt.getBlob(_columnIndexOfRawBytes)
          }
          val _tmpExportBytes: ByteArray
          _tmpExportBytes = _stmt.getBlob(_columnIndexOfExportBytes)
          val _tmpIdentityKey: String
          _tmpIdentityKey = _stmt.getText(_columnIndexOfIdentityKey)
          val _tmpDecoder: String
          _tmpDecoder = _stmt.getText(_columnIndexOfDecoder)
          val _tmpNormalizationRule: String
          _tmpNormalizationRule = _stmt.getText(_columnIndexOfNormalizationRule)
          _item_1 =
              ScannedCode(_tmpId,_tmpSessionId,_tmpScannedAt,_tmpRawValue,_tmpRawBytes,_tmpExportBytes,_tmpIdentityKey,_tmpDecoder,_tmpNormalizationRule)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to 500 codes of the session with id greater than afterId, in ascending order.
   * Continuing from the last returned id reads the whole session, and a page with fewer than 500
   * rows is the last one.
   */
  public override suspend fun exportPage(sessionId: Long, afterId: Long): List<ScannedCode> {
    val _sql: String = "SELECT * FROM scanned_codes WHERE sessionId = ? AND id > ? ORDER BY id LIMIT 500"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, afterId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfScannedAt: Int = getColumnIndexOrThrow(_stmt, "scannedAt")
        val _columnIndexOfRawValue: Int = getColumnIndexOrThrow(_stmt, "rawValue")
        val _columnIndexOfRawBytes: Int = getColumnIndexOrThrow(_stmt, "rawBytes")
        val _columnIndexOfExportBytes: Int = getColumnIndexOrThrow(_stmt, "exportBytes")
        val _columnIndexOfIdentityKey: Int = getColumnIndexOrThrow(_stmt, "identityKey")
        val _columnIndexOfDecoder: Int = getColumnIndexOrThrow(_stmt, "decoder")
        val _columnIndexOfNormalizationRule: Int = getColumnIndexOrThrow(_stmt, "normalizationRule")
        val _result: MutableList<ScannedCode> = mutableListOf()
        while (_stmt.step()) {
          val _item: ScannedCode
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSessionId: Long
          _tmpSessionId = _stmt.getLong(_columnIndexOfSessionId)
          val _tmpScannedAt: Long
          _tmpScannedAt = _stmt.getLong(_columnIndexOfScannedAt)
          val _tmpRawValue: String?
          if (_stmt.isNull(_columnIndexOfRawValue)) {
            _tmpRawValue = null
          } else {
            _tmpRawValue = _stmt.getText(_columnIndexOfRawValue)
          }
          val _tmpRawBytes: ByteArray?
          if (_stmt.isNull(_columnIndexOfRawBytes)) {
            _tmpRawBytes = null
          } else {
            _tmpRawBytes = _stmt.getBlob(_columnIndexOfRawBytes)
          }
          val _tmpExportBytes: ByteArray
          _tmpExportBytes = _stmt.getBlob(_columnIndexOfExportBytes)
          val _tmpIdentityKey: String
          _tmpIdentityKey = _stmt.getText(_columnIndexOfIdentityKey)
          val _tmpDecoder: String
          _tmpDecoder = _stmt.getText(_columnIndexOfDecoder)
          val _tmpNormalizationRule: String
          _tmpNormalizationRule = _stmt.getText(_columnIndexOfNormalizationRule)
          _item =
              ScannedCode(_tmpId,_tmpSessionId,_tmpScannedAt,_tmpRawValue,_tmpRawBytes,_tmpExportBytes,_tmpIdentityKey,_tmpDecoder,_tmpNormalizationRule)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the number of rows changed, which is 0 when no session has this id.
   */
  public override suspend fun renameSession(id: Long, name: String): Int {
    val _sql: String = "UPDATE scan_sessions SET name = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
        // Read after step on the same connection, so it reports the changes made by this
        // statement.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the session row and returns how many rows this DELETE removed from scan_sessions,
   * which is 0 for an unknown id.
   */
  public override suspend fun deleteSession(id: Long): Int {
    val _sql: String = "DELETE FROM scan_sessions WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves a code to another session by its id alone; the code's current session is not checked.
   * Returns 0 when no code has this codeId.
   */
  public override suspend fun moveCodeToSession(codeId: Long, sessionId: Long): Int {
    val _sql: String = "UPDATE scanned_codes SET sessionId = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, codeId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overwrites the stored duplicate count and returns nothing, so a session id that matches no row
   * goes unnoticed.
   */
  public override suspend fun setSessionDuplicateCount(id: Long, count: Long) {
    val _sql: String = "UPDATE scan_sessions SET duplicateCount = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, count)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Both id and sessionId must match, so a code id that belongs to another session deletes nothing
   * and returns 0.
   */
  public override suspend fun deleteCode(id: Long, sessionId: Long): Int {
    val _sql: String = "DELETE FROM scanned_codes WHERE id = ? AND sessionId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _argIndex = 2
        _stmt.bindLong(_argIndex, sessionId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the listed ids only where they belong to sessionId and returns how many rows were
   * removed. Ids not found in that session are ignored.
   */
  public override suspend fun deleteCodes(sessionId: Long, ids: List<Long>): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM scanned_codes WHERE sessionId = ? AND id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        _argIndex = 2
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // A single step runs the whole DELETE for every bound id.
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fills the values of _map in place. Each key is a code id; after the call its value is that
   * code's ChzCodeInfo, or stays null when the code has no info row. CodesPagingSource relies on
   * this to attach info to a whole page with one query.
   */
  internal fun __fetchRelationshipchzCodeInfoAsruWelroniaMarkscannerChzCodeInfo(_connection:
      SQLiteConnection, _map: LongSparseArray<ChzCodeInfo?>) {
    // With no keys there is nothing to query.
    if (_map.isEmpty()) {
      return
    }
    // Large key sets are fetched in chunks to stay below SQLite's bound-variable limit.
    if (_map.size() > 999) {
      // Splits the keys into batches, loads each batch with a recursive call on a smaller map, and
      // copies the filled values back into _map.
      recursiveFetchLongSparseArray(_map, false) { _tmpMap ->
        __fetchRelationshipchzCodeInfoAsruWelroniaMarkscannerChzCodeInfo(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    // Columns are read below by position 0 to 42, so this list's order must not change without
    // changing those reads to match.
    _stringBuilder.append("SELECT `codeId`,`requestedCis`,`productName`,`status`,`statusEx`,`ownerName`,`ownerInn`,`gtin`,`tnVedEaes`,`tnVedEaesGroup`,`lastSuccessAt`,`lastAttemptAt`,`errorCode`,`errorMessage`,`brand`,`productGroup`,`productGroupId`,`producerName`,`producerInn`,`manufacturerName`,`manufacturerInn`,`importerName`,`importerInn`,`applicationDate`,`producedDate`,`introducedDate`,`emissionDate`,`expirationDate`,`withdrawReason`,`withdrawReasonOther`,`ogvs`,`markWithdraw`,`isMultipleSales`,`certDocs`,`expirationDates`,`partialInnerUnitCount`,`partialSoldUnitCount`,`partialRest`,`partialCorrectRest`,`nkCardCount`,`nkCheckedAt`,`infoSource`,`overviewJson` FROM `chz_code_info` WHERE `codeId` IN (")
    val _inputSize: Int = _map.size()
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    // Binds one value per map key, in the map's key order.
    for (i in 0 until _map.size()) {
      val _item: Long = _map.keyAt(i)
      _stmt.bindLong(_argIndex, _item)
      _argIndex++
    }
    try {
      // If codeId is absent from the result, no row can be matched to a key, so every value is
      // left null.
      val _columnIndexOfCodeId: Int = getColumnIndex(_stmt, "codeId")
      if (_columnIndexOfCodeId == -1) {
        return
      }
      while (_stmt.step()) {
        val _key: Long
        _key = _stmt.getLong(_columnIndexOfCodeId)
        // Skips rows whose codeId was not requested.
        if (_map.containsKey(_key)) {
          val _item_1: ChzCodeInfo?
          val _tmpCodeId: Long
          // Reads the value by position 0, which is codeId in the SELECT list, so it equals _key.
          _tmpCodeId = _stmt.getLong(0)
          val _tmpRequestedCis: String?
          if (_stmt.isNull(1)) {
            _tmpRequestedCis = null
          } else {
            _tmpRequestedCis = _stmt.getText(1)
          }
          val _tmpProductName: String?
          if (_stmt.isNull(2)) {
            _tmpProductName = null
          } else {
            _tmpProductName = _stmt.getText(2)
          }
          val _tmpStatus: String?
          if (_stmt.isNull(3)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getText(3)
          }
          val _tmpStatusEx: String?
          if (_stmt.isNull(4)) {
            _tmpStatusEx = null
          } else {
            _tmpStatusEx = _stmt.getText(4)
          }
          val _tmpOwnerName: String?
          if (_stmt.isNull(5)) {
            _tmpOwnerName = null
          } else {
            _tmpOwnerName = _stmt.getText(5)
          }
          val _tmpOwnerInn: String?
          if (_stmt.isNull(6)) {
            _tmpOwnerInn = null
          } else {
            _tmpOwnerInn = _stmt.getText(6)
          }
          val _tmpGtin: String?
          if (_stmt.isNull(7)) {
            _tmpGtin = null
          } else {
            _tmpGtin = _stmt.getText(7)
          }
          val _tmpTnVedEaes: String?
          if (_stmt.isNull(8)) {
            _tmpTnVedEaes = null
          } else {
            _tmpTnVedEaes = _stmt.getText(8)
          }
          val _tmpTnVedEaesGroup: String?
          if (_stmt.isNull(9)) {
            _tmpTnVedEaesGroup = null
          } else {
            _tmpTnVedEaesGroup = _stmt.getText(9)
          }
          val _tmpLastSuccessAt: Long?
          if (_stmt.isNull(10)) {
            _tmpLastSuccessAt = null
          } else {
            _tmpLastSuccessAt = _stmt.getLong(10)
          }
          val _tmpLastAttemptAt: Long
          _tmpLastAttemptAt = _stmt.getLong(11)
          val _tmpErrorCode: String?
          if (_stmt.isNull(12)) {
            _tmpErrorCode = null
          } else {
            _tmpErrorCode = _stmt.getText(12)
          }
          val _tmpErrorMessage: String?
          if (_stmt.isNull(13)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(13)
          }
          val _tmpBrand: String?
          if (_stmt.isNull(14)) {
            _tmpBrand = null
          } else {
            _tmpBrand = _stmt.getText(14)
          }
          val _tmpProductGroup: String?
          if (_stmt.isNull(15)) {
            _tmpProductGroup = null
          } else {
            _tmpProductGroup = _stmt.getText(15)
          }
          val _tmpProductGroupId: Long?
          if (_stmt.isNull(16)) {
            _tmpProductGroupId = null
          } else {
            _tmpProductGroupId = _stmt.getLong(16)
          }
          val _tmpProducerName: String?
          if (_stmt.isNull(17)) {
            _tmpProducerName = null
          } else {
            _tmpProducerName = _stmt.getText(17)
          }
          val _tmpProducerInn: String?
          if (_stmt.isNull(18)) {
            _tmpProducerInn = null
          } else {
            _tmpProducerInn = _stmt.getText(18)
          }
          val _tmpManufacturerName: String?
          if (_stmt.isNull(19)) {
            _tmpManufacturerName = null
          } else {
            _tmpManufacturerName = _stmt.getText(19)
          }
          val _tmpManufacturerInn: String?
          if (_stmt.isNull(20)) {
            _tmpManufacturerInn = null
          } else {
            _tmpManufacturerInn = _stmt.getText(20)
          }
          val _tmpImporterName: String?
          if (_stmt.isNull(21)) {
            _tmpImporterName = null
          } else {
            _tmpImporterName = _stmt.getText(21)
          }
          val _tmpImporterInn: String?
          if (_stmt.isNull(22)) {
            _tmpImporterInn = null
          } else {
            _tmpImporterInn = _stmt.getText(22)
          }
          val _tmpApplicationDate: String?
          if (_stmt.isNull(23)) {
            _tmpApplicationDate = null
          } else {
            _tmpApplicationDate = _stmt.getText(23)
          }
          val _tmpProducedDate: String?
          if (_stmt.isNull(24)) {
            _tmpProducedDate = null
          } else {
            _tmpProducedDate = _stmt.getText(24)
          }
          val _tmpIntroducedDate: String?
          if (_stmt.isNull(25)) {
            _tmpIntroducedDate = null
          } else {
            _tmpIntroducedDate = _stmt.getText(25)
          }
          val _tmpEmissionDate: String?
          if (_stmt.isNull(26)) {
            _tmpEmissionDate = null
          } else {
            _tmpEmissionDate = _stmt.getText(26)
          }
          val _tmpExpirationDate: String?
          if (_stmt.isNull(27)) {
            _tmpExpirationDate = null
          } else {
            _tmpExpirationDate = _stmt.getText(27)
          }
          val _tmpWithdrawReason: String?
          if (_stmt.isNull(28)) {
            _tmpWithdrawReason = null
          } else {
            _tmpWithdrawReason = _stmt.getText(28)
          }
          val _tmpWithdrawReasonOther: String?
          if (_stmt.isNull(29)) {
            _tmpWithdrawReasonOther = null
          } else {
            _tmpWithdrawReasonOther = _stmt.getText(29)
          }
          val _tmp: String?
          if (_stmt.isNull(30)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(30)
          }
          // ogvs is stored as text and decoded by the converter; a NULL column passes null to it.
          val _tmpOgvs: List<String>?
          _tmpOgvs = __chzInfoConverters.stringsFromStorage(_tmp)
          val _tmpMarkWithdraw: Boolean?
          val _tmp_1: Int?
          if (_stmt.isNull(31)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(31).toInt()
          }
          // Booleans are stored as integers: NULL stays null, 0 becomes false and any other value
          // becomes true.
          _tmpMarkWithdraw = if (_tmp_1 == null) null else _tmp_1 != 0
          val _tmpIsMultipleSales: Boolean?
          val _tmp_2: Int?
          if (_stmt.isNull(32)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(32).toInt()
          }
          _tmpIsMultipleSales = if (_tmp_2 == null) null else _tmp_2 != 0
          val _tmp_3: String?
          if (_stmt.isNull(33)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(33)
          }
          val _tmpCertDocs: List<ChzCertificate>?
          _tmpCertDocs = __chzInfoConverters.certificatesFromStorage(_tmp_3)
          val _tmp_4: String?
          if (_stmt.isNull(34)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getText(34)
          }
          val _tmpExpirationDates: List<String>?
          _tmpExpirationDates = __chzInfoConverters.stringsFromStorage(_tmp_4)
          val _tmpPartialInnerUnitCount: String?
          if (_stmt.isNull(35)) {
            _tmpPartialInnerUnitCount = null
          } else {
            _tmpPartialInnerUnitCount = _stmt.getText(35)
          }
          val _tmpPartialSoldUnitCount: String?
          if (_stmt.isNull(36)) {
            _tmpPartialSoldUnitCount = null
          } else {
            _tmpPartialSoldUnitCount = _stmt.getText(36)
          }
          val _tmpPartialRest: String?
          if (_stmt.isNull(37)) {
            _tmpPartialRest = null
          } else {
            _tmpPartialRest = _stmt.getText(37)
          }
          val _tmpPartialCorrectRest: Boolean?
          val _tmp_5: Int?
          if (_stmt.isNull(38)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getLong(38).toInt()
          }
          _tmpPartialCorrectRest = if (_tmp_5 == null) null else _tmp_5 != 0
          val _tmpNkCardCount: Int?
          if (_stmt.isNull(39)) {
            _tmpNkCardCount = null
          } else {
            _tmpNkCardCount = _stmt.getLong(39).toInt()
          }
          val _tmpNkCheckedAt: Long?
          if (_stmt.isNull(40)) {
            _tmpNkCheckedAt = null
          } else {
            _tmpNkCheckedAt = _stmt.getLong(40)
          }
          val _tmpInfoSource: String
          // infoSource is read without a NULL check, like lastAttemptAt above, because both are
          // non-null parameters of ChzCodeInfo.
          _tmpInfoSource = _stmt.getText(41)
          val _tmpOverviewJson: String?
          if (_stmt.isNull(42)) {
            _tmpOverviewJson = null
          } else {
            _tmpOverviewJson = _stmt.getText(42)
          }
          _item_1 =
              ChzCodeInfo(_tmpCodeId,_tmpRequestedCis,_tmpProductName,_tmpStatus,_tmpStatusEx,_tmpOwnerName,_tmpOwnerInn,_tmpGtin,_tmpTnVedEaes,_tmpTnVedEaesGroup,_tmpLastSuccessAt,_tmpLastAttemptAt,_tmpErrorCode,_tmpErrorMessage,_tmpBrand,_tmpProductGroup,_tmpProductGroupId,_tmpProducerName,_tmpProducerInn,_tmpManufacturerName,_tmpManufacturerInn,_tmpImporterName,_tmpImporterInn,_tmpApplicationDate,_tmpProducedDate,_tmpIntroducedDate,_tmpEmissionDate,_tmpExpirationDate,_tmpWithdrawReason,_tmpWithdrawReasonOther,_tmpOgvs,_tmpMarkWithdraw,_tmpIsMultipleSales,_tmpCertDocs,_tmpExpirationDates,_tmpPartialInnerUnitCount,_tmpPartialSoldUnitCount,_tmpPartialRest,_tmpPartialCorrectRest,_tmpNkCardCount,_tmpNkCheckedAt,_tmpInfoSource,_tmpOverviewJson)
          // Replaces the null placeholder for this code id with the loaded info.
          _map.put(_key, _item_1)
        }
      }
    } finally {
      _stmt.close()
    }
  }

  /**
   * Reports an empty list of required converters. ChzInfoConverters is constructed directly in
   * this class's own field instead.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
