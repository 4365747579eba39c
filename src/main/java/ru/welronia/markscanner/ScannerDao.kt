/*
 * Room data access for scan sessions and their codes, in three groups: writes that create sessions
 * and record codes, Flow queries that drive lists and counters, and keyset-paged reads for
 * selection and export. The two @Transaction bodies combine protected checks and inserts, so a
 * count check and the insert that follows it run as one unit. Search conditions match a substring
 * either in exportBytes cast to text or in rawValue, and an empty query matches every row. Paged
 * reads take the last id seen as the cursor.
 */
package ru.welronia.markscanner

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

/**
 * Sessions and their scanned codes. ScannerDao_Impl (checked in) holds the queries; the open
 * bodies here run inside its transactions.
 */
@Dao
abstract class ScannerDao {
    /**
     * Returns the new row id, which createImportedSession then writes into each imported code as
     * its sessionId.
     */
    @Insert abstract suspend fun createSession(session: ScanSession): Long

    /** Returns -1 when the session already holds the code. */
    @Insert(onConflict = OnConflictStrategy.IGNORE) protected abstract suspend fun insertCode(code: ScannedCode): Long

    /**
     * Unlike insertCode, this has no IGNORE strategy, so a constraint conflict throws, and inside
     * createImportedSession that rolls back the new session as well.
     */
    @Insert protected abstract suspend fun insertImportedCodes(codes: List<ScannedCode>)

    /**
     * Creates the session of one PDF draft and stores its codes under the new id. Returns the id.
     */
    @Transaction
    open suspend fun createImportedSession(name: String, fileCodes: List<ScannedCode>, duplicatesInFile: Int): Long {
        // Checked before any insert, so an oversized draft throws IllegalArgumentException and
        // creates no session.
        require(fileCodes.size <= MAX_CODES_PER_SESSION) { "В сборке больше 30 000 кодов." }
        // The duplicates counted while reading the file become the session's stored duplicate
        // count from the start.
        val id = createSession(ScanSession(name = name, duplicateCount = duplicatesInFile.toLong()))
        // copy replaces whatever sessionId the draft codes carried with the new id.
        insertImportedCodes(fileCodes.map { it.copy(sessionId = id) })
        return id
    }

    /**
     * Stores one scanned code. A code already in the session is DUPLICATE; a session that already
     * holds MAX_CODES_PER_SESSION codes gets LIMIT_REACHED and nothing is stored; the code that
     * fills the session is ADDED_AT_LIMIT.
     */
    @Transaction
    open suspend fun record(code: ScannedCode): CodeRecordResult {
        // The duplicate check comes before the limit check, so a repeat is reported as DUPLICATE
        // even when the session is already full.
        if (containsCode(code.sessionId, code.identityKey)) return CodeRecordResult.DUPLICATE
        val count = sessionCodeCount(code.sessionId)
        if (count >= MAX_CODES_PER_SESSION) return CodeRecordResult.LIMIT_REACHED
        // With IGNORE, a conflicting insert returns -1 instead of throwing, and this guard maps
        // that case to DUPLICATE as well.
        if (insertCode(code) == -1L) return CodeRecordResult.DUPLICATE
        // If count is MAX_CODES_PER_SESSION - 1, this insert makes count + 1 reach the limit and
        // returns ADDED_AT_LIMIT; the next new code then sees count at the limit and gets
        // LIMIT_REACHED.
        return if (count + 1 >= MAX_CODES_PER_SESSION) CodeRecordResult.ADDED_AT_LIMIT else CodeRecordResult.ADDED
    }

    /**
     * The LEFT JOIN keeps sessions with no codes, whose COUNT(c.id) is 0; id DESC orders sessions
     * that share a createdAt value.
     */
    @Query("""
        SELECT s.id, s.name, s.createdAt, s.duplicateCount, COUNT(c.id) AS codeCount
        FROM scan_sessions s LEFT JOIN scanned_codes c ON c.sessionId = s.id
        GROUP BY s.id ORDER BY s.createdAt DESC, s.id DESC
    """)
    abstract fun observeSessions(): Flow<List<SessionSummary>>

    /**
     * Two scalar subqueries return totals across all sessions as a single row.
     */
    @Query("""SELECT (SELECT COUNT(*) FROM scan_sessions) AS sessionCount,
        (SELECT COUNT(*) FROM scanned_codes) AS codeCount""")
    abstract fun observeHomeStatistics(): Flow<HomeStatistics>

    /**
     * codeNumber is the code's 1-based position in its session by id, counted over all of the
     * session's codes whatever the filter; for ids 4, 7 and 9 in one session, id 9 gets 3.
     */
    @Transaction
    @Query("""SELECT c.*, (SELECT COUNT(*) FROM scanned_codes n WHERE n.sessionId = c.sessionId AND n.id <= c.id) AS codeNumber
        $COLLECTION_SCOPE_SQL AND (:filter = 0 OR ($COLLECTION_CATEGORY_SQL) = :filter) ORDER BY c.id DESC""")
    abstract fun pagedCodes(sessionId: Long, query: String, filter: Int): PagingSource<Int, CollectionCodeRow>

    @Query(COLLECTION_MATCHING_IDS_SQL)
    abstract suspend fun filteredCodeIds(sessionId: Long, query: String, filter: Int): List<Long>

    /**
     * Counts the session's codes that match the search text, without the category filter that
     * pagedCodes applies.
     */
    @Query("""
        SELECT COUNT(*) FROM scanned_codes WHERE sessionId = :sessionId
        AND (:query = '' OR instr(CAST(exportBytes AS TEXT), :query) > 0
            OR instr(COALESCE(rawValue, ''), :query) > 0)
    """)
    abstract fun observeCodeCount(sessionId: Long, query: String): Flow<Long>

    @Query("SELECT * FROM scan_sessions WHERE id = :id")
    abstract suspend fun sessionForMerge(id: Long): ScanSession?

    @Query("SELECT EXISTS(SELECT 1 FROM scanned_codes WHERE sessionId = :sessionId AND identityKey = :identityKey)")
    protected abstract suspend fun containsCode(sessionId: Long, identityKey: String): Boolean

    /**
     * Used by record to compare the session size against MAX_CODES_PER_SESSION.
     */
    @Query("SELECT COUNT(*) FROM scanned_codes WHERE sessionId = :sessionId")
    protected abstract suspend fun sessionCodeCount(sessionId: Long): Long

    /** Returns 0 for a session without codes. */
    @Query("SELECT COALESCE(MAX(id), 0) FROM scanned_codes WHERE sessionId = :sessionId")
    abstract suspend fun lastCodeId(sessionId: Long): Long

    /**
     * Uses the same conditions as selectionIdPage apart from afterId, so the count equals the
     * number of ids that walking those pages returns.
     */
    @Query("""SELECT COUNT(*) FROM scanned_codes WHERE sessionId = :sessionId AND id <= :upperId
        AND (:query = '' OR instr(CAST(exportBytes AS TEXT), :query) > 0
            OR instr(COALESCE(rawValue, ''), :query) > 0)""")
    abstract suspend fun selectionCount(sessionId: Long, upperId: Long, query: String): Long

    /** Keyset page of up to 500 ids after afterId, up to upperId inclusive. */
    @Query("""SELECT id FROM scanned_codes WHERE sessionId = :sessionId
        AND id > :afterId AND id <= :upperId
        AND (:query = '' OR instr(CAST(exportBytes AS TEXT), :query) > 0
            OR instr(COALESCE(rawValue, ''), :query) > 0)
        ORDER BY id LIMIT 500""")
    abstract suspend fun selectionIdPage(sessionId: Long, afterId: Long, upperId: Long, query: String): List<Long>

    /**
     * The sessionId condition drops any id that belongs to another session.
     */
    @Query("SELECT * FROM scanned_codes WHERE sessionId = :sessionId AND id IN (:ids) ORDER BY id")
    abstract suspend fun codesByIds(sessionId: Long, ids: List<Long>): List<ScannedCode>

    /** Keyset page of up to 500 codes after afterId; start with 0. */
    @Query("SELECT * FROM scanned_codes WHERE sessionId = :sessionId AND id > :afterId ORDER BY id LIMIT 500")
    abstract suspend fun exportPage(sessionId: Long, afterId: Long): List<ScannedCode>

    /**
     * Returns the number of rows changed, 0 when no session has that id.
     */
    @Query("UPDATE scan_sessions SET name = :name WHERE id = :id")
    abstract suspend fun renameSession(id: Long, name: String): Int

    @Query("DELETE FROM scan_sessions WHERE id = :id")
    abstract suspend fun deleteSession(id: Long): Int

    /**
     * A plain update, with none of the duplicate or size checks that record makes.
     */
    @Query("UPDATE scanned_codes SET sessionId = :sessionId WHERE id = :codeId")
    abstract suspend fun moveCodeToSession(codeId: Long, sessionId: Long): Int

    /**
     * Overwrites the stored counter instead of adding to it.
     */
    @Query("UPDATE scan_sessions SET duplicateCount = :count WHERE id = :id")
    abstract suspend fun setSessionDuplicateCount(id: Long, count: Long)

    /**
     * Requires both ids to match, so a code id from another session deletes nothing and returns 0.
     */
    @Query("DELETE FROM scanned_codes WHERE id = :id AND sessionId = :sessionId")
    abstract suspend fun deleteCode(id: Long, sessionId: Long): Int

    @Query("DELETE FROM scanned_codes WHERE sessionId = :sessionId AND id IN (:ids)")
    abstract suspend fun deleteCodes(sessionId: Long, ids: List<Long>): Int
}
