/*
 * Parses and validates authorization input. A strict JSON object reader feeds the credential
 * checks. A QR package is a versioned envelope with base64url fields that is AES-GCM decrypted and
 * then checked for token format and expiry. chzCredentialFromManual sends bare tokens straight
 * through and sends JSON-looking text to chzTokenFromQr, which turns failures into a
 * ChzAuthInputException with a user-facing message. The key and decrypted byte buffers are
 * zero-filled in finally blocks.
 */
package ru.welronia.markscanner

import android.util.Base64
import android.util.JsonReader
import android.util.JsonToken

import java.io.StringReader
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.GeneralSecurityException
import java.time.Instant
import java.time.OffsetDateTime

import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Five hyphen-separated hex groups of 8-4-4-4-12, applied through matches, so the whole string
 * must fit.
 */
private val tokenPattern = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")

fun chzExpireInstant(value: String): Instant = OffsetDateTime.parse(value).toInstant()

fun requireChzTokenNotExpired(expireDate: String?) {
    if (expireDate == null) return
    // A null date skips the check, and a token whose expiry equals now is already rejected.
    if (!Instant.now().isBefore(chzExpireInstant(expireDate))) throw ChzTokenExpiredException()
}

/**
 * Accepts one flat JSON object with unique keys, string values and nothing after it; version may
 * instead be a number when numericVersion is set.
 */
fun chzAuthObject(value: String, numericVersion: Boolean = false): Map<String, String> {
    JsonReader(StringReader(value)).use { reader ->
        val values = linkedMapOf<String, String>()
        reader.isLenient = false
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            require(name !in values)
            val valueType = if (numericVersion && name == "version") JsonToken.NUMBER else JsonToken.STRING
            require(reader.peek() == valueType)
            // nextString also returns a number's literal text, so a numeric version 2 is stored as
            // "2".
            values[name] = reader.nextString()
        }
        reader.endObject()
        require(reader.peek() == JsonToken.END_DOCUMENT)
        return values
    }
}

fun chzCredentialFromJson(
    value: String,
    requireExpiry: Boolean,
): ChzCredential {
    val fields = chzAuthObject(value)
    // The key set must match exactly: token plus expireDate, or token alone when expiry is
    // optional.
    require(fields.keys == setOf("token", "expireDate") || (!requireExpiry && fields.keys == setOf("token")))
    val token = requireNotNull(fields["token"])
    require(token.matches(tokenPattern))
    val expireDate = fields["expireDate"]
    // Parsed only to validate the format; the original string is what gets stored.
    expireDate?.let(::chzExpireInstant)
    return ChzCredential(token, expireDate)
}

private fun base64Url(value: String): ByteArray {
    // A length where length mod 4 is 1 cannot hold whole bytes, so 5 characters are rejected,
    // while 6 characters decode to 4 bytes.
    val valid = value.isNotEmpty() &&
        value.length % 4 != 1 &&
        value.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '_' }
    require(valid)
    val decoded = Base64.decode(value, Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE)
    // Only the canonical encoding of the decoded bytes is accepted.
    require(Base64.encodeToString(decoded, Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE) == value)
    return decoded
}

fun chzTokenFromQr(value: String): ChzCredential {
    try {
        require(value.length <= 4096)
        val wrapper = chzAuthObject(value, numericVersion = true)
        require(wrapper.keys == setOf("type", "version", "iv", "data"))
        require(wrapper["type"] == "DMXSCAN_AUTH" && wrapper["version"] == "2")
        val iv = base64Url(requireNotNull(wrapper["iv"]))
        val encrypted = base64Url(requireNotNull(wrapper["data"]))
        // A 12-byte GCM IV, and the ciphertext must be longer than the 16-byte tag so at least one
        // plaintext byte remains.
        require(iv.size == 12 && encrypted.size >= 17)
        val keyBytes = ChzQrKey.bytes()
        val decrypted = try {
            require(keyBytes.size == 32)
            Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes, "AES"), GCMParameterSpec(128, iv))
            }.doFinal(encrypted)
        } finally {
            keyBytes.fill(0)
        }
        return try {
            val text = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(decrypted))
                .toString()
            try {
                // A leading byte-order mark is refused, not stripped.
                require(!text.startsWith('\uFEFF'))
                chzCredentialFromJson(text, requireExpiry = true)
            } catch (_: Exception) {
                throw ChzAuthInputException("Пакет не содержит корректный токен и срок действия. Получите новый QR на portal.example/auth.")
            }
        } finally {
            decrypted.fill(0)
        }.also { requireChzTokenNotExpired(it.expireDate) }
    } catch (_: AEADBadTagException) {
        throw ChzAuthInputException("Не удалось проверить пакет: неверный ключ или повреждённые данные. Получите новый QR на portal.example/auth.")
    } catch (error: ChzAuthInputException) {
        // Rethrown unchanged so the catch-all below keeps the specific message.
        throw error
    } catch (_: ChzTokenExpiredException) {
        throw ChzAuthInputException("Токен истёк. Повторите авторизацию через portal.example/auth.")
    } catch (_: GeneralSecurityException) {
        throw ChzAuthInputException("Не удалось расшифровать пакет. Получите новый QR на portal.example/auth.")
    } catch (_: Exception) {
        // Covers malformed JSON, bad base64 and failed size or field checks.
        throw ChzAuthInputException("Неверный формат авторизации. Используйте QR версии 2 с portal.example/auth.")
    }
}

fun chzCredentialFromManual(value: String): ChzCredential {
    val trimmed = value.trim()
    // Text not opening with a bracket is treated as a bare token with no expiry, while arrays go
    // to chzTokenFromQr and fail there.
    if (!trimmed.startsWith("{") && !trimmed.startsWith("[")) {
        if (!trimmed.matches(tokenPattern)) {
            throw ChzAuthInputException("Вставьте пакет авторизации с portal.example/auth или корректный токен ЧЗ.")
        }
        return ChzCredential(trimmed, null)
    }
    return chzTokenFromQr(trimmed)
}
