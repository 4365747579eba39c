/*
 * Loads one page of a session's codes for Paging and attaches each code's ChzCodeInfo. The parent
 * LimitOffsetPagingSource wraps the query built by pagedCodes with LIMIT and OFFSET and passes it
 * to convertRows. convertRows reads the page twice on the same statement. The first pass collects
 * code ids. The DAO's relation loader then fills an id map, and the second pass builds the rows
 * using that map. The table names passed to the constructor decide which changes invalidate the
 * source.
 */
package ru.welronia.markscanner

import androidx.collection.LongSparseArray
import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

/**
 * Keeps the DAO so convertRows can call its relation loader on the connection it already holds.
 * The remaining arguments go to LimitOffsetPagingSource unchanged.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class CodesPagingSource internal constructor(
  sourceQuery: RoomRawQuery,
  private val dao: ScannerDao_Impl,
  db: RoomDatabase,
  vararg tables: String,
) : LimitOffsetPagingSource<CollectionCodeRow>(sourceQuery, db, *tables) {
  /**
   * Runs on a read-only connection without a transaction. It returns one CollectionCodeRow per
   * result row, in the query's order. itemCount is not used here.
   */
  protected override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int): List<CollectionCodeRow> {
    return performSuspending(db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
        limitOffsetQuery.getBindingFunction().invoke(_stmt)
        try {
          val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
          val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
          val _columnIndexOfScannedAt: Int = getColumnIndexOrThrow(_stmt, "scannedAt")
          val _columnIndexOfRawValue: Int = getColumnIndexOrThrow(_stmt, "rawValue")
          val _columnIndexOfRawBytes: Int = getColumnIndexOrThrow(_stmt, "rawBytes")
          val _columnIndexOfExportBytes: Int = getColumnIndexOrThrow(_stmt, "exportBytes")
          val _columnIndexOfIdentityKey: Int = getColumnIndexOrThrow(_stmt, "identityKey")
          val _columnIndexOfDecoder: Int = getColumnIndexOrThrow(_stmt, "decoder")
          val _columnIndexOfNormalizationRule: Int = getColumnIndexOrThrow(_stmt, "normalizationRule")
          val _columnIndexOfCodeNumber: Int = getColumnIndexOrThrow(_stmt, "codeNumber")
          // Keys are the page's code ids, each with a null value. The relation loader needs every
          // id before it can load all info rows with one query, which is why the first loop only
          // gathers keys.
          val _map: LongSparseArray<ChzCodeInfo?> = LongSparseArray<ChzCodeInfo?>()
          while (_stmt.step()) {
            val _tmpKey: Long
            _tmpKey = _stmt.getLong(_columnIndexOfId)
            _map.put(_tmpKey, null)
          }
          // Rewinds the statement while keeping its bindings, so the second loop reads the same
          // rows again from the start.
          _stmt.reset()
          // Fills _map in place. Ids that have no info row keep their null value.
          dao.__fetchRelationshipchzCodeInfoAsruWelroniaMarkscannerChzCodeInfo(_connection, _map)
          val _result: MutableList<CollectionCodeRow> = mutableListOf()
          while (_stmt.step()) {
            val _item: CollectionCodeRow
            val _tmpScan: ScannedCode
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
            _tmpScan =
                ScannedCode(_tmpId,_tmpSessionId,_tmpScannedAt,_tmpRawValue,_tmpRawBytes,_tmpExportBytes,_tmpIdentityKey,_tmpDecoder,_tmpNormalizationRule)
            val _tmpCodeNumber: Long
            // codeNumber comes from the subquery in the paging SQL, not from a scanned_codes
            // column.
            _tmpCodeNumber = _stmt.getLong(_columnIndexOfCodeNumber)
            val _tmpInfo_1: ChzCodeInfo?
            val _tmpKey_1: Long
            _tmpKey_1 = _stmt.getLong(_columnIndexOfId)
            // Looks up the info by the same id column used as the key in the first pass. A code
            // without an info row gets null.
            _tmpInfo_1 = _map.get(_tmpKey_1)
            _item = CollectionCodeRow(_tmpScan,_tmpCodeNumber,_tmpInfo_1)
            _result.add(_item)
          }
          _result
        } finally {
          _stmt.close()
        }
      }
  }
}
