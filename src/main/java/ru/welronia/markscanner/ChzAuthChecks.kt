/*
 * Keeps one access check result for a token fingerprint in a small JSON file in no-backup storage,
 * and publishes it through a StateFlow shared by every instance. load binds the expected
 * fingerprint, then reads the file and discards content that is oversized, malformed or for
 * another fingerprint. record saves a new result, and clear deletes the file and rebinds. Each of
 * these runs under one shared lock.
 */
package ru.welronia.markscanner

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class ChzAuthChecks(context: Context) {
    private val file = AtomicFile(File(context.applicationContext.noBackupFilesDir, "chz_auth_check.json"))
    val state: StateFlow<ChzApiCheck?> = current.asStateFlow()

    fun load(fingerprint: String?) = synchronized(lock) {
        boundFingerprint = fingerprint; bound = true
        val check = try {
            val bytes = file.readFully(); require(bytes.size <= 1024); val json = JSONObject(String(bytes, Charsets.UTF_8))
            val stored = json.getString("fingerprint"); require(Regex("[0-9a-f]{64}").matches(stored))
            ChzApiCheck(stored, ChzApiAccess.valueOf(json.getString("access"))).takeIf { it.fingerprint == boundFingerprint }
        } catch (_: Exception) { null }
        current.value = check
    }

    fun record(fingerprint: String, access: ChzApiAccess) {
        synchronized(lock) {
            // Once load or clear has run, results for any other fingerprint are dropped; before
            // that, any fingerprint is accepted.
            if (bound && fingerprint != boundFingerprint) return
            val next = ChzApiCheck(fingerprint, access); if (current.value == next) return
            // Write failures are swallowed, so the in-memory state still updates even when the
            // file keeps older content.
            try { val bytes = JSONObject().put("fingerprint", fingerprint).put("access", access.name).toString().toByteArray(Charsets.UTF_8); val out = file.startWrite(); try { out.write(bytes); file.finishWrite(out) } catch (e: Exception) { file.failWrite(out); throw e } } catch (_: Exception) {}
            current.value = next
        }
    }

    fun clear(fingerprint: String? = null) = synchronized(lock) {
        boundFingerprint = fingerprint; bound = true
        try { file.delete() } catch (_: Exception) {}; current.value = null
    }

    // Shared by all instances so every ChzAuthChecks sees the same state.
    private companion object {
        val lock = Any()

        val current = MutableStateFlow<ChzApiCheck?>(null)

        var boundFingerprint: String? = null

        var bound = false
    }
}

/**
 * Hex-encodes the SHA-256 digest as 64 lowercase characters, the form that load requires.
 */
fun chzTokenFingerprint(token: String): String = MessageDigest.getInstance("SHA-256").digest(token.toByteArray(Charsets.UTF_8)).joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
