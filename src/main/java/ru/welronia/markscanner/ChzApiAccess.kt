/*
 * The two outcomes a stored token access check can have.
 */
package ru.welronia.markscanner

enum class ChzApiAccess {
    VERIFIED,
    REJECTED
}
