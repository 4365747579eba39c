/*
 * Pairs an access token with an optional expiry date kept as text.
 */
package ru.welronia.markscanner

class ChzCredential(val token: String, val expireDate: String?)
