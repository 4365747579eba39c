/*
 * Reads and writes per-code information rows in chz_code_info, each keyed by the id of a scanned
 * code. Paging and count queries walk a session's scanned codes, and the observe queries turn
 * filtered, sorted information into flows for display. Incoming results go through record, which
 * decides whether a row is replaced, kept, or only gets its failure fields updated.
 * reserveDemoCodes keeps up to five code ids per session in a JSON quota row, so repeated calls
 * return the same codes. retainDuplicateInformation copies the better of two rows onto the code
 * that is kept.
 */
package ru.welronia.markscanner

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow
import org.json.JSONArray

@Dao
abstract class ChzInfoDao {
    /**
     * Keyset paging returns at most 200 codes with id in (afterId, upperId], ascending; the next
     * call passes the last returned id as afterId, while a fixed upperId leaves out codes added
     * after paging began.
     */
    @Query("""
        SELECT s.id, s.gtin, s.sessionId, s.ki, s.createdAt, s.status, s.syncedAt
        FROM scanned_codes s WHERE s.sessionId=:sessionId AND s.id>:afterId AND s.id<=:upperId
        ORDER BY s.id LIMIT 200""")
    abstract suspend fun page(sessionId: Long, afterId: Long, upperId: Long): List<ScannedCode>
    @Query("SELECT * FROM chz_code_info WHERE codeId=:id") protected abstract suspend fun current(id: Long): ChzCodeInfo?
    @Query("SELECT EXISTS(SELECT 1 FROM scanned_codes WHERE id=:id)") protected abstract suspend fun exists(id: Long): Boolean
    @Query("SELECT EXISTS(SELECT 1 FROM sessions WHERE id=:sessionId)") protected abstract suspend fun sessionExists(sessionId: Long): Boolean
    /**
     * A sessionId of 0 covers every session and an empty query skips the substring match on
     * kiDigits; CHZ rows without a success sort first, then the newest NK check, then the newest
     * overview.
     */
    @Query("""
        SELECT c.* FROM chz_code_info c
        JOIN scanned_codes codes ON codes.id=c.codeId
        WHERE (:sessionId=0 OR codes.sessionId=:sessionId)
        AND (:query='' OR c.kiDigits LIKE '%' || :query || '%')
        ORDER BY CASE WHEN c.infoSource='CHZ' AND c.lastSuccessAt IS NULL THEN 0 ELSE 1 END,
            c.nkCheckedAt DESC, c.overviewUpdatedAt DESC LIMIT :limit""")
    abstract fun observe(sessionId: Long, limit: Int, query: String): Flow<List<ChzCodeInfo>>
    /**
     * The three categories overlap, so one row can add to several counts; a session flagged
     * useProductGroup counts each of its rows as having a card.
     */
    @Query("""
        SELECT counts.errorCount, counts.productFoundCount, counts.cardPresentCount
        FROM (
            SELECT 1 AS sortOrder,
                SUM(CASE WHEN c.lastErrorCode IS NOT NULL OR c.overviewErrorCode IS NOT NULL THEN 1 ELSE 0 END) AS errorCount,
                SUM(CASE WHEN c.productName IS NOT NULL OR c.infoSource='SERVICE' THEN 1 ELSE 0 END) AS productFoundCount,
                SUM(CASE WHEN COALESCE(params.useProductGroup, 0)=1 OR c.nkCardPublished IS NOT NULL OR c.nkCardCount IS NOT NULL THEN 1 ELSE 0 END) AS cardPresentCount
            FROM chz_code_info c
            JOIN scanned_codes codes ON codes.id=c.codeId
            LEFT JOIN collection_session_parameters params ON params.sessionId=codes.sessionId
            WHERE (:sessionId=0 OR codes.sessionId=:sessionId)
            AND (:query='' OR c.kiDigits LIKE '%' || :query || '%')
        ) AS counts""")
    abstract fun observeFilterCounts(sessionId: Long, query: String): Flow<CollectionFilterCounts>
    /**
     * Uses the same predicates as observeFilterCounts, so the list matches its count: filter 0
     * means errors, 1 means product found, 2 means card present, and any other value matches no
     * rows.
     */
    @Query("""
        SELECT c.* FROM chz_code_info c
        JOIN scanned_codes codes ON codes.id=c.codeId
        WHERE (:sessionId=0 OR codes.sessionId=:sessionId)
        AND (:query='' OR c.kiDigits LIKE '%' || :query || '%')
        AND (
            (:filter=0 AND (c.lastErrorCode IS NOT NULL OR c.overviewErrorCode IS NOT NULL))
            OR (:filter=1 AND (c.productName IS NOT NULL OR c.infoSource='SERVICE'))
            OR (:filter=2 AND (
                COALESCE((SELECT useProductGroup FROM collection_session_parameters WHERE sessionId=codes.sessionId), 0)=1
                OR c.nkCardPublished IS NOT NULL OR c.nkCardCount IS NOT NULL
            ))
        )
        ORDER BY CASE WHEN c.infoSource='CHZ' AND c.lastSuccessAt IS NULL THEN 0 ELSE 1 END,
            c.nkCheckedAt DESC, c.overviewUpdatedAt DESC LIMIT :limit""")
    abstract fun observeVisible(sessionId: Long, limit: Int, query: String, filter: Int): Flow<List<ChzCodeInfo>>
    @Query("SELECT EXISTS(SELECT 1 FROM chz_code_info i JOIN scanned_codes c ON c.id=i.codeId WHERE c.sessionId=:sessionId)")
    abstract fun observeHasInformation(sessionId: Long): Flow<Boolean>
    /**
     * Emits true once any row of the session came from SERVICE.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM chz_code_info i JOIN scanned_codes c ON c.id=i.codeId WHERE c.sessionId=:sessionId AND i.infoSource='SERVICE')")
    abstract fun observeHasDemoInformation(sessionId: Long): Flow<Boolean>
    /**
     * Returns the number of information rows deleted.
     */
    @Query("DELETE FROM chz_code_info WHERE codeId IN (SELECT id FROM scanned_codes WHERE sessionId=:sessionId)")
    abstract suspend fun clearInformation(sessionId: Long): Int
    @Query("SELECT * FROM chz_code_info WHERE codeId=:codeId") abstract fun observeCode(codeId: Long): Flow<ChzCodeInfo?>
    @Query("SELECT * FROM collection_demo_quota WHERE sessionId=:sessionId") abstract suspend fun demoQuota(sessionId: Long): CollectionDemoQuota?
    @Insert(onConflict = OnConflictStrategy.REPLACE) abstract suspend fun putDemoQuota(quota: CollectionDemoQuota)
    /**
     * Returns an empty list for an unknown session; corrupt stored ids (more than five,
     * non-positive, or repeated) make require throw IllegalArgumentException.
     */
    open suspend fun reserveDemoCodes(sessionId: Long): List<ScannedCode> {
        if (!sessionExists(sessionId)) return emptyList()
        val reserved = demoQuota(sessionId)?.let { quota ->
            JSONArray(quota.codeIdsJson).let { array ->
                require(array.length() <= 5)
                (0 until array.length()).map { index ->
                    array.getLong(index).also { require(it > 0) }
                }.also { require(it.distinct().size == it.size) }
            }
        } ?: emptyList()
        val reservedSet = reserved.toSet()
        // Tops up from the five newest codes, skipping any already reserved, so fewer than five
        // may be added. Example: reserved [7,9] and newest [12,11,9,8,7] give added [12,11,8] and
        // ids [7,9,12,11,8].
        val added = if (reserved.size >= 5) emptyList()
        else latestDemoCodes(sessionId).filter { it.id !in reservedSet }.take(5 - reserved.size).map { it.id }
        val ids = reserved + added
        // The quota row is written only when something was added, so earlier reservations are
        // never dropped.
        if (added.isNotEmpty()) putDemoQuota(CollectionDemoQuota(sessionId, JSONArray(ids).toString()))
        // The lookup has no ordering, and reserved codes that were deleted since are simply
        // missing from the result.
        return if (ids.isEmpty()) emptyList() else demoCodesByIds(sessionId, ids)
    }
    @Query("SELECT * FROM scanned_codes WHERE sessionId=:sessionId ORDER BY id DESC LIMIT 5")
    protected abstract suspend fun latestDemoCodes(sessionId: Long): List<ScannedCode>
    @Query("SELECT * FROM scanned_codes WHERE sessionId=:sessionId AND id IN (:ids)")
    protected abstract suspend fun demoCodesByIds(sessionId: Long, ids: List<Long>): List<ScannedCode>
    @Query("SELECT * FROM chz_code_info WHERE codeId IN (:ids) ORDER BY codeId")
    abstract suspend fun exportForCodes(ids: List<Long>): List<ChzCodeInfo>
    @Query("SELECT COUNT(*) FROM scanned_codes WHERE sessionId=:sessionId AND id<=:upperId")
    abstract suspend fun count(sessionId: Long, upperId: Long): Long
    /**
     * Returns 0 for a session without codes.
     */
    @Query("SELECT COALESCE(MAX(id),0) FROM scanned_codes WHERE sessionId=:sessionId")
    abstract suspend fun upperId(sessionId: Long): Long
    /**
     * Returns false when the scanned code no longer exists. The current row is loaded only when a
     * later check needs it: for SERVICE data or data that carries a card count.
     */
    open suspend fun record(info: ChzCodeInfo): Boolean {
        if (!exists(info.codeId)) return false
        val current = if (info.infoSource != "SERVICE" && info.nkCardCount == null) null else current(info.codeId)
        // SERVICE data never overwrites a CHZ row that has a success or a card count.
        if (info.infoSource == "SERVICE" && current?.infoSource == "CHZ" && (current.lastSuccessAt != null || current.nkCardCount != null)) return false
        if (info.errorCode == null) { put(info); return true }
        // A failed result that still carries a card count, or comes from SERVICE, replaces the row
        // only while no success is stored.
        if ((info.nkCardCount != null || info.infoSource == "SERVICE") && current?.lastSuccessAt == null) put(info)
        // Inserts a bare row if none exists; IGNORE leaves an existing row untouched, and the
        // UPDATE in failure needs a row to change.
        seed(ChzCodeInfo(info.codeId, info.requestedCis))
        failure(info.codeId, info.requestedCis, info.lastAttemptAt, info.errorCode, info.errorMessage)
        return true
    }
    /**
     * Stores one page of results through record, so a failure keeps an earlier success and codes
     * deleted meanwhile are skipped.
     */
    @Transaction
    open suspend fun saveAll(infos: List<ChzCodeInfo>) {
        infos.forEach { record(it) }
    }
    /**
     * IGNORE keeps the existing row on a key conflict.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE) protected abstract suspend fun seed(info: ChzCodeInfo)
    /**
     * REPLACE overwrites the whole row, so fields not set in the new value are lost.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) protected abstract suspend fun put(info: ChzCodeInfo)
    /**
     * Copies the duplicate's row onto keptId when no kept row exists, when the duplicate ranks
     * higher, or when ranks tie and the duplicate is newer. Example: a CHZ success (4) beats
     * another success (3). The duplicate's own row is not deleted.
     */
    suspend fun retainDuplicateInformation(keptId: Long, duplicateId: Long) {
        val duplicate = current(duplicateId) ?: return
        val kept = current(keptId)
        if (kept == null || quality(duplicate) > quality(kept) || quality(duplicate) == quality(kept) && duplicate.date > kept.date) put(duplicate.copy(codeId = keptId))
    }
    // Higher value means more complete information
    private fun quality(value: ChzCodeInfo) = when {
        // A CHZ success ranks above a success from another source, which ranks above partial card,
        // overview or product data.
        value.lastSuccessAt != null && value.infoSource == "CHZ" -> 4
        value.lastSuccessAt != null -> 3
        value.nkCardCount != null || value.overviewJson != null || value.productName != null -> 2
        else -> 1
    }
    /**
     * Orders rows by their most meaningful timestamp, falling back from success to NK check to
     * last attempt.
     */
    private val ChzCodeInfo.date get() = lastSuccessAt ?: nkCheckedAt ?: lastAttemptAt
    /**
     * Changes only an existing row and counts the attempt by incrementing attempts.
     */
    @Query("UPDATE chz_code_info SET requestedCis=:ki, attempts=attempts+1, lastAttemptAt=:at, lastErrorCode=:errorCode, lastErrorMessage=:errorMessage WHERE codeId=:id")
    protected abstract suspend fun failure(id: Long, ki: String?, at: Long, errorCode: String?, errorMessage: String?)
}
