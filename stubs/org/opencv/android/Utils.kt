/*
 * Stand-in for OpenCV's Android Utils (org.opencv:opencv): the Mat to Bitmap copy the app calls,
 * for 8-bit grey, RGB and RGBA mats as OpenCV's Android Utils takes them.
 */
package org.opencv.android

import android.graphics.Bitmap
import org.opencv.core.CvType
import org.opencv.core.Mat

object Utils {
    @JvmStatic
    fun matToBitmap(mat: Mat, bitmap: Bitmap) {
        require(mat.cols() == bitmap.width && mat.rows() == bitmap.height) { "Mat and Bitmap sizes differ" }
        require(mat.depth() == CvType.CV_8U) { "Only 8-bit mats are supported" }
        val channels = mat.channels()
        val bytes = ByteArray(mat.cols() * mat.rows() * channels)
        // A submat is not continuous, so rows are read one by one.
        val rowBytes = ByteArray(mat.cols() * channels)
        for (row in 0 until mat.rows()) {
            mat.get(row, 0, rowBytes)
            rowBytes.copyInto(bytes, row * rowBytes.size)
        }
        val pixels = IntArray(mat.cols() * mat.rows()) { index ->
            val at = index * channels
            fun channel(offset: Int) = bytes[at + offset].toInt() and 0xFF
            when (channels) {
                1 -> 0xFF shl 24 or (channel(0) * 0x010101)
                3 -> 0xFF shl 24 or (channel(0) shl 16) or (channel(1) shl 8) or channel(2)
                else -> (channel(3) shl 24) or (channel(0) shl 16) or (channel(1) shl 8) or channel(2)
            }
        }
        bitmap.setPixels(pixels, 0, mat.cols(), 0, 0, mat.cols(), mat.rows())
    }
}
