package ru.welronia.markscanner

import android.util.Base64

/**
 * The 32-byte AES-256-GCM key that chzTokenFromQr decrypts the sign-in QR package with.
 *
 * It comes from the Java system property `ru.welronia.markscanner.chzQrKey` (see PROPERTY), given as
 * 64 hex digits or as standard base64 of 32 bytes, e.g. `System.setProperty(ChzQrKey.PROPERTY, hex)`
 * in a test or `-Dru.welronia.markscanner.chzQrKey=...` on a JVM. The key is never part of the code.
 * When the property is unset or unreadable, bytes() is empty and chzTokenFromQr refuses every QR
 * package through its key-size check.
 */
object ChzQrKey {
    const val PROPERTY = "ru.welronia.markscanner.chzQrKey"

    /**
     * A fresh copy on every call, because the caller zeroes it after use.
     */
    fun bytes(): ByteArray {
        val value = System.getProperty(PROPERTY)?.trim().orEmpty()
        if (value.isEmpty()) return ByteArray(0)
        if (value.length == 64 && value.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) {
            return ByteArray(32) { value.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        }
        return try { Base64.decode(value, Base64.NO_WRAP) } catch (_: IllegalArgumentException) { ByteArray(0) }
    }
}
