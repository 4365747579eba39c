/*
 * Pairs a token fingerprint with the access outcome recorded for it.
 */
package ru.welronia.markscanner

data class ChzApiCheck(val fingerprint: String, val access: ChzApiAccess)
