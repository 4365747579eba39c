/*
 * Runs the same insert as the ABORT adapter, except that a row rejected by a constraint is skipped
 * without an error. ScannerDao_Impl uses it for single recorded codes.
 */
package ru.welronia.markscanner

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class ScannedCodeIgnoreInsertAdapter internal constructor() : EntityInsertAdapter<ScannedCode>() {
  /**
   * OR IGNORE skips a conflicting row and the statement still succeeds. As in the ABORT variant,
   * nullif maps an id of 0 to NULL so the database assigns one.
   */
  protected override fun createQuery(): String =
      "INSERT OR IGNORE INTO `scanned_codes` (`id`,`sessionId`,`scannedAt`,`rawValue`,`rawBytes`,`exportBytes`,`identityKey`,`decoder`,`normalizationRule`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ScannedCode) {
    statement.bindLong(1, entity.id)
    statement.bindLong(2, entity.sessionId)
    statement.bindLong(3, entity.scannedAt)
    // A null rawValue or rawBytes becomes SQL NULL. exportBytes and the three text fields after it
    // are non-null and bound directly.
    val _tmpRawValue: String? = entity.rawValue
    if (_tmpRawValue == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpRawValue)
    }
    val _tmpRawBytes: ByteArray? = entity.rawBytes
    if (_tmpRawBytes == null) {
      statement.bindNull(5)
    } else {
      statement.bindBlob(5, _tmpRawBytes)
    }
    statement.bindBlob(6, entity.exportBytes)
    statement.bindText(7, entity.identityKey)
    statement.bindText(8, entity.decoder)
    statement.bindText(9, entity.normalizationRule)
  }
}
