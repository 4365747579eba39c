/*
 * Records one file's problem by index and name, with an optional error, page lists and stop point.
 */
package ru.welronia.markscanner

data class PdfFileProblem(
  val index: Int,
  val name: String,
  val error: String?,
  val emptyPages: List<Int>,
  val errorPages: List<Int>,
  val stoppedAt: Int?,
)
