/*
 * Groups a name, its scanned codes and a duplicate count.
 */
package ru.welronia.markscanner

data class PdfDraft(
  val name: String,
  val codes: List<ScannedCode>,
  val duplicates: Int,
)
