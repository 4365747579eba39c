/*
 * Builds ScannedCode records from decoder output and formats payloads for display. makeScannedCode
 * prefers the raw bytes over the decoded string; strictUtf8, hex and readable render the stored
 * bytes or text.
 */
package ru.welronia.markscanner

import android.util.Base64
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

fun makeScannedCode(
	sessionId: Long,
	rawValue: String?,
	rawBytes: ByteArray?,
): ScannedCode {
	// At least one source must be present. rawBytes wins when both are given, and an empty payload
	// is rejected.
	require(rawBytes != null || rawValue != null) { "Декодер не вернул исходные данные." }

	// identityKey is the Base64 of these bytes, so equal payloads get equal keys.
	val exportBytes =
		rawBytes?.copyOf() ?: requireNotNull(rawValue).toByteArray(Charsets.UTF_8)
	require(exportBytes.isNotEmpty()) { "Декодер вернул пустой код." }

	return ScannedCode(
		sessionId = sessionId,
		rawValue = rawValue,
		rawBytes = rawBytes?.copyOf(),
		exportBytes = exportBytes,
		identityKey = Base64.encodeToString(exportBytes, Base64.NO_WRAP),
		normalizationRule = if (rawBytes != null) "identity-v1/rawBytes" else "identity-v1/rawValue-UTF8",
	)
}

/**
 * Returns null instead of inserting replacement characters when the bytes are not valid UTF-8.
 */
fun ByteArray.strictUtf8(): String? =
	try {
		Charsets.UTF_8
			.newDecoder()
			.onMalformedInput(CodingErrorAction.REPORT)
			.onUnmappableCharacter(CodingErrorAction.REPORT)
			.decode(ByteBuffer.wrap(this))
			.toString()
	} catch (e: CharacterCodingException) {
		null
	}

/**
 * For example, bytes 0x1D and 0x41 give "1D 41".
 */
fun ByteArray.hex(): String =
	joinToString(" ") {
		(it.toInt() and 0xFF)
			.toString(16)
			.uppercase()
			.padStart(2, '0')
	}

fun String.readable(): String =
	buildString {
		this@readable.forEach { ch ->
			when {
				ch == '\u001D' -> append("<GS>")
				// Other control characters become codes, for example a newline becomes ⟨U+000A⟩.
				ch.isISOControl() -> append("⟨U+").append(ch.code.toString(16).uppercase().padStart(4, '0')).append("⟩")
				else -> append(ch)
			}
		}
	}
