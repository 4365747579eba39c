/*
 * Outcomes of recording a code: added, added at limit, duplicate or refused.
 */
package ru.welronia.markscanner

enum class CodeRecordResult { ADDED, ADDED_AT_LIMIT, DUPLICATE, LIMIT_REACHED }
