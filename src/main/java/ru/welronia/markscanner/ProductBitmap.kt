/*
 * Loads a product image from a URL as a bitmap, returning null on any failure other than
 * cancellation.
 */
package ru.welronia.markscanner

import android.graphics.Bitmap

import java.util.concurrent.CancellationException

internal suspend fun loadProductBitmap(url: String): Bitmap? = try {
    loadOverviewImage(url)
} catch (error: CancellationException) {
    // Cancellation is rethrown so the calling coroutine still stops.
    throw error
} catch (error: Exception) {
    null
}
