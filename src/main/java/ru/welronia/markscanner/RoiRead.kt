/*
 * Groups barcode results decoded from one image region with that region's x and y offset.
 */
package ru.welronia.markscanner

import zxingcpp.BarcodeReader

internal data class RoiRead(
    val results: List<BarcodeReader.Result>,
    val offsetX: Int,
    val offsetY: Int,
)
