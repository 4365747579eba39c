/*
 * Binds a ScanSession's four fields into an insert that fails with an error on a constraint
 * conflict. An id of 0 is stored as NULL, so the database assigns the key.
 */
package ru.welronia.markscanner

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class ScanSessionInsertAdapter internal constructor() : EntityInsertAdapter<ScanSession>() {
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `scan_sessions` (`id`,`name`,`createdAt`,`duplicateCount`) VALUES (nullif(?, 0),?,?,?)"

  /**
   * Indexes 1 to 4 follow the column list in createQuery.
   */
  protected override fun bind(statement: SQLiteStatement, entity: ScanSession) {
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.name)
    statement.bindLong(3, entity.createdAt)
    statement.bindLong(4, entity.duplicateCount)
  }
}
