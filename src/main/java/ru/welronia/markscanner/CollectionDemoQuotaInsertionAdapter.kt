/*
 * Binds a CollectionDemoQuota to an INSERT OR REPLACE statement, so on a key conflict the new row
 * replaces the stored one.
 */
package ru.welronia.markscanner

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class CollectionDemoQuotaInsertionAdapter internal constructor() : EntityInsertAdapter<CollectionDemoQuota>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `collection_demo_quota` (`sessionId`,`codeIdsJson`) VALUES (?,?)"
    /**
     * Placeholder indexes start at 1 and follow the column order in createQuery.
     */
    override fun bind(statement: SQLiteStatement, entity: CollectionDemoQuota) {
        statement.bindLong(1, entity.sessionId)
        statement.bindText(2, entity.codeIdsJson)
    }
}
