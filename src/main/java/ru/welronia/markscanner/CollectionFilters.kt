/*
 * Composes queries that list a session's scanned codes, filtered by a numbered category from the
 * CASE and sorted newest id first.
 */
package ru.welronia.markscanner

// Category of a code: 1 introduced, 2 problematic, 3 no data, 4 anything else.
const val COLLECTION_CATEGORY_SQL = """
    CASE
        WHEN i.codeId IS NULL OR i.lastSuccessAt IS NULL OR i.errorCode IS NOT NULL
            OR TRIM(COALESCE(i.status, '')) = '' THEN 3
        WHEN i.status IN ('RETIRED', 'WITHDRAWN', 'WRITTEN_OFF', 'DISAGGREGATION',
                'DISAGGREGATED', 'APPLIED_NOT_PAID', 'BLOCKED', 'ANNULLED', 'CANCELLED')
            OR i.statusEx IN ('IN_GRAY_ZONE', 'RESERVED_NOT_USED', 'LOST_INVENTORY',
                'RETIRED_CANCELLATION', 'FTS_RESPOND_NOT_OK', 'EAS_RESPOND_NOT_OK',
                'LOAN_RETIRED', 'REMARK_RETIRED')
            OR (i.ogvs IS NOT NULL AND TRIM(i.ogvs) NOT IN ('', '[]', 'null')) THEN 2
        WHEN i.status = 'INTRODUCED' THEN 1
        ELSE 4
    END
"""

/**
 * Ends inside WHERE so callers can append AND clauses; codes with no info row survive the LEFT
 * JOIN as category 3, and an empty :query skips the substring search.
 */
const val COLLECTION_SCOPE_SQL = """
    FROM scanned_codes c LEFT JOIN chz_code_info i ON i.codeId = c.id
    WHERE c.sessionId = :sessionId
        AND (:query = '' OR instr(CAST(c.exportBytes AS TEXT), :query) > 0
            OR instr(COALESCE(c.rawValue, ''), :query) > 0)
"""

/**
 * Filter 0 passes every scoped code; because the no-data test runs first, a RETIRED code with an
 * errorCode gets 3, not 2.
 */
const val COLLECTION_PAGE_SQL = """SELECT c.id $COLLECTION_SCOPE_SQL AND (:filter = 0 OR ($COLLECTION_CATEGORY_SQL) = :filter) ORDER BY c.id DESC LIMIT :limit"""

/**
 * Same rows as the page query, but without LIMIT.
 */
const val COLLECTION_MATCHING_IDS_SQL = """SELECT c.id $COLLECTION_SCOPE_SQL AND (:filter = 0 OR ($COLLECTION_CATEGORY_SQL) = :filter) ORDER BY c.id DESC"""
