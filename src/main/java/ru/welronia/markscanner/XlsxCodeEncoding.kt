/*
 * Converts raw scanned code bytes to reversible spreadsheet text and back, and escapes text for
 * Excel cells. encodeXlsxCode writes valid UTF-8 as text with backslash escapes; otherwise it
 * writes every byte as \xHH. decodeXlsxCode parses either form. It buffers characters and flushes
 * them as UTF-8 before each raw byte, so output order matches input order. Both directions map
 * byte 0x1D to the [GS] token.
 */
package ru.welronia.markscanner

import java.io.ByteArrayOutputStream
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction

// Excel's own "_xHHHH_" escape, which must not appear literally in cell text
private val EXCEL_ESCAPE_LITERAL = Regex("_x[0-9a-f]{4}_", RegexOption.IGNORE_CASE)
/**
 * Output uses uppercase digits only, but readHex uppercases its input before checking, so
 * lowercase hex also decodes.
 */
private val HEX_DIGITS = "0123456789ABCDEF"
/**
 * Stands for byte 0x1D. Because encoding always escapes '[', decoding rejects any other unescaped
 * '['.
 */
private const val GS_TOKEN = "[GS]"

fun encodeXlsxCode(bytes: ByteArray): String {
    // A null result selects the byte-by-byte path below.
    val strict = bytes.strictUtf8()
    if (strict == null) {
        // Not valid UTF-8: escape every byte except the group separator
        return buildString {
            bytes.forEach { byte ->
                val value = byte.toInt() and 0xFF
                if (value == 0x1D) {
                    append(GS_TOKEN)
                } else {
                    // Example: bytes FF 1D encode as \xFF[GS].
                    append("\\x")
                    append(HEX_DIGITS[value ushr 4])
                    append(HEX_DIGITS[value and 0x0F])
                }
            }
        }
    }
    return buildString {
        var offset = 0
        while (offset < strict.length) {
            val char = strict[offset]
            when {
                // This decodes to the single byte 0x1D, which is also U+001D's UTF-8 form.
                char == '\u001D' -> append(GS_TOKEN)
                char == '\\' -> append("\\\\")
                // Escaping '[' keeps the literal text [GS] distinct: it encodes as \[GS] and
                // decodes back to those four characters.
                char == '[' -> append("\\[")
                char < ' ' || char in '\u007F'..'\u009F' || char == '\uFFFE' || char == '\uFFFF' ||
                    (char == '_' && EXCEL_ESCAPE_LITERAL.matchesAt(strict, offset)) ->
                    append("\\u").append(char.code.toString(16).uppercase().padStart(4, '0'))
                else -> append(char)
            }
            offset++
        }
    }
}

fun decodeXlsxCode(value: String): ByteArray {
    val output = ByteArrayOutputStream()
    val text = StringBuilder()
    var offset = 0
    while (offset < value.length) {
        when {
            value.startsWith(GS_TOKEN, offset) -> {
                // Pending text is flushed before the raw byte so bytes keep their order; "a[GS]"
                // yields 61 1D.
                output.flushText(text)
                output.write(0x1D)
                offset += GS_TOKEN.length
            }
            value[offset] == '\\' -> {
                val next = value.getOrNull(offset + 1)
                    ?: throw IllegalArgumentException("Неполное экранирование КМ.")
                when (next) {
                    '\\', '[' -> {
                        text.append(next)
                        offset += 2
                    }
                    'u' -> {
                        // Four hex digits give one UTF-16 unit. A lone surrogate here makes the
                        // later strict flush throw.
                        text.append(value.readHex(offset + 2, 4).toChar())
                        offset += 6
                    }
                    'x' -> {
                        output.flushText(text)
                        // One raw byte per \xHH, so text that is not valid UTF-8 round-trips
                        // exactly.
                        output.write(value.readHex(offset + 2, 2))
                        offset += 4
                    }
                    else -> throw IllegalArgumentException("Неизвестное экранирование КМ.")
                }
            }
            value[offset] == '[' -> throw IllegalArgumentException("Неэкранированный маркер КМ.")
            else -> {
                text.append(value[offset])
                offset += 1
            }
        }
    }
    output.flushText(text)
    return output.toByteArray()
}

// Strict UTF-8 encoding: malformed or unmappable input throws instead of being replaced
private fun ByteArrayOutputStream.flushText(builder: StringBuilder) {
    // With nothing buffered, nothing is written, so consecutive raw bytes skip encoding.
    if (builder.isEmpty()) return
    val buffer = Charsets.UTF_8.newEncoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .encode(CharBuffer.wrap(builder))
    val bytes = ByteArray(buffer.remaining())
    buffer.get(bytes)
    write(bytes)
    builder.clear()
}

private fun String.readHex(offset: Int, length: Int): Int {
    if (offset + length > this.length) {
        throw IllegalArgumentException("Неполная escape-последовательность КМ.")
    }
    val value = substring(offset, offset + length)
    // This check also rejects signs such as '+' or '-', which toInt(16) alone would accept.
    if (value.any { it.uppercaseChar() !in HEX_DIGITS }) {
        throw IllegalArgumentException("Неверное hex-экранирование КМ.")
    }
    return value.toInt(16)
}

/**
 * An underscore that opens a literal _xHHHH_ becomes _x005F_, so Excel reads it as a plain
 * underscore. Control characters other than newline and tab, plus U+FFFE and U+FFFF, become
 * _xHHHH_; for example, U+0001 gives "_x0001_" and a carriage return gives "_x000D_".
 */
fun escapeXlsxCellText(value: String): String = buildString(value.length) {
    append(value.mapIndexed { index, char ->
        when {
            char == '_' && value.startsWith("_x", startIndex = index) &&
                EXCEL_ESCAPE_LITERAL.matchesAt(value, index) -> "_x005F_"
            (char < ' ' && char != '\n' && char != '\t') || char == '\uFFFE' || char == '\uFFFF' ->
                "_x" + char.code.toString(16).uppercase().padStart(4, '0') + "_"
            else -> char.toString()
        }
    }.joinToString(separator = ""))
}
