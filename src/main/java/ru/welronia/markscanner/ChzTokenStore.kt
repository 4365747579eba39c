package ru.welronia.markscanner

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import org.json.JSONObject

/**
 * Keeps the registry token and its expire date in a JSON file in the app's private noBackupFilesDir,
 * so other apps cannot read it and it is not copied into backups. No file means no token.
 */
class ChzTokenStore(context: Context) {
    private val file = AtomicFile(File(context.applicationContext.noBackupFilesDir, "chz_token.json"))

    /**
     * A stored file that is malformed, or whose expire date does not parse, throws.
     */
    private fun read(): ChzCredential? {
        val bytes = synchronized(lock) {
            try { file.readFully() } catch (_: FileNotFoundException) { return null }
        }
        val json = JSONObject(String(bytes, Charsets.UTF_8))
        val expireDate = if (json.has("expireDate")) json.getString("expireDate") else null
        expireDate?.let(::chzExpireInstant)
        return ChzCredential(json.getString("token"), expireDate)
    }

    fun metadata(): ChzAuthMetadata {
        val credential = read() ?: return ChzAuthMetadata(hasToken = false)
        return ChzAuthMetadata(true, credential.expireDate, chzTokenFingerprint(credential.token))
    }

    /**
     * An expired token is refused with ChzTokenExpiredException and not stored.
     */
    fun save(credential: ChzCredential) {
        requireChzTokenNotExpired(credential.expireDate)
        val json = JSONObject().put("token", credential.token)
        credential.expireDate?.let { json.put("expireDate", it) }
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        synchronized(lock) {
            val out = file.startWrite()
            try { out.write(bytes); file.finishWrite(out) } catch (e: Exception) { file.failWrite(out); throw e }
        }
    }

    fun delete() = synchronized(lock) { file.delete() }

    /**
     * The stored token and expire date for the Authorization header, or null when no token is
     * stored. An expired token throws ChzTokenExpiredException.
     */
    fun authorizationForRequest(): ChzCredential? = read()?.also { requireChzTokenNotExpired(it.expireDate) }

    // Shared by all instances, since the view model and the updater each create their own store.
    private companion object {
        val lock = Any()
    }
}
