/*
 * Merges several scan sessions into a new one inside one Room transaction. Sources are read in the
 * order of ids, page by page. The first code seen with a given identity key moves to the new
 * session, and later repeats are folded into it. Demo quota ids are remapped to survivors, and the
 * sources are then deleted.
 */
package ru.welronia.markscanner

import androidx.room.withTransaction
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import kotlin.coroutines.coroutineContext

suspend fun mergeCollections(database: MarkDatabase, ids: List<Long>, name: String): CollectionMergeResult = database.withTransaction {
    // Needs at least two distinct ids, so [3, 3] fails.
    require(ids.size >= 2 && ids.distinct().size == ids.size)
    val dao = database.scannerDao(); val chz = database.chzInfoDao()
    val sourceSessions = ids.map { id -> dao.sessionForMerge(id) ?: error("Одна из сборок не найдена.") }
    val targetId = dao.createSession(ScanSession(name = name))
    val seen = HashMap<String, Long>(); var duplicates = 0
    val demoIds = LinkedHashSet<Long>()
    ids.forEach { sourceId ->
        chz.demoQuota(sourceId)?.let { quota ->
            val json = JSONArray(quota.codeIdsJson)
            repeat(json.length()) { demoIds += json.getLong(it) }
        }
    }
    // Demo code ids that were merged into a surviving code are remapped to the survivor.
    val moveMap = HashMap<Long, Long>()
    ids.forEach { sourceId ->
        var afterId = 0L
        while (true) {
            coroutineContext.ensureActive()
            // Paging uses afterId as a cursor set to the last id of each page, and an empty page
            // ends the source.
            val page = dao.exportPage(sourceId, afterId) ; if (page.isEmpty()) break
            afterId = page.last().id
            page.forEach { code ->
                val survivor = seen[code.identityKey]
                if (survivor != null) {
                    chz.retainDuplicateInformation(survivor, code.id); if (code.id in demoIds) moveMap[code.id] = survivor; duplicates++
                } else {
                    // Only unique keys count toward the cap, because duplicates never reach this
                    // branch.
                    if (seen.size >= MAX_CODES_PER_SESSION) error("В объединённой сборке больше 30 000 уникальных кодов.")
                    check(dao.moveCodeToSession(code.id, targetId) == 1); seen[code.identityKey] = code.id
                }
            }
        }
    }
    // Adds the sources' stored duplicate counts to the new ones, so 2 + 3 stored and 4 found gives
    // 9.
    dao.setSessionDuplicateCount(targetId, sourceSessions.sumOf { it.duplicateCount } + duplicates)
    if (demoIds.isNotEmpty()) {
        // Ids that map to the same survivor collapse into one, and at most five are kept in
        // first-seen order.
        val remapped = demoIds.map { moveMap[it] ?: it }.distinct().take(5)
        chz.putDemoQuota(CollectionDemoQuota(targetId, JSONArray(remapped).toString()))
    }
    // A missing source makes check throw, which rolls back the whole merge.
    ids.forEach { check(dao.deleteSession(it) == 1) }
    CollectionMergeResult(targetId, duplicates)
}
