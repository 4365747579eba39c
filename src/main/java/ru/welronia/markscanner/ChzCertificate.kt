/*
 * Holds one certificate's optional details; every field may be absent and defaults to null.
 */
package ru.welronia.markscanner

data class ChzCertificate(
    val type: String? = null,
    val number: String? = null,
    val date: String? = null,
    val wellNumber: String? = null,
    val model: String? = null,
    val index: Long? = null,
    val statusGroup: Long? = null,
)
