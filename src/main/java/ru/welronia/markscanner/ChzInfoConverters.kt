/*
 * Lets Room store string lists and certificate lists as JSON array text in one column and rebuild
 * them on read. Null passes through as null in both directions. Text that fails to parse reads
 * back as null rather than throwing, so a corrupt column yields a null list instead of a crash.
 */
package ru.welronia.markscanner

import androidx.room.TypeConverter
import org.json.JSONArray
import org.json.JSONObject

internal class ChzInfoConverters {
    @TypeConverter
    fun stringsToStorage(value: List<String>?): String? = value?.let {
        // Each string becomes one array element, in list order.
        JSONArray().apply { it.forEach(::put) }.toString()
    }

    @TypeConverter
    fun stringsFromStorage(value: String?): List<String>? = value?.let {
        runCatching {
            val array = JSONArray(it)
            // Elements that are not strings are skipped rather than failing the whole list.
            buildList { for (i in 0 until array.length()) (array.opt(i) as? String)?.let(::add) }
        }.getOrNull()
    }

    @TypeConverter
    fun certificatesToStorage(value: List<ChzCertificate>?): String? = value?.let { items ->
        JSONArray().apply {
            items.forEach { item ->
                put(
                    JSONObject().apply {
                        // With org.json, putting a null value removes the key, so absent fields
                        // are simply left out of the object.
                        put("type", item.type)
                        put("number", item.number)
                        put("date", item.date)
                        put("wellNumber", item.wellNumber)
                        put("model", item.model)
                        // The numbers are written as numbers. On read, any Number is accepted and
                        // widened to Long, because parsing may return an Integer for small values.
                        put("index", item.index)
                        put("statusGroup", item.statusGroup)
                    },
                )
            }
        }.toString()
    }

    @TypeConverter
    fun certificatesFromStorage(value: String?): List<ChzCertificate>? = value?.let {
        runCatching {
            val array = JSONArray(it)
            buildList {
                // Elements that are not objects are skipped. A missing key, or one holding the
                // wrong type, reads back as null for that field.
                for (i in 0 until array.length()) array.optJSONObject(i)?.let { item ->
                    add(
                        ChzCertificate(
                            type = item.opt("type") as? String,
                            number = item.opt("number") as? String,
                            date = item.opt("date") as? String,
                            wellNumber = item.opt("wellNumber") as? String,
                            model = item.opt("model") as? String,
                            index = (item.opt("index") as? Number)?.toLong(),
                            statusGroup = (item.opt("statusGroup") as? Number)?.toLong(),
                        ),
                    )
                }
            }
        }.getOrNull()
    }
}
