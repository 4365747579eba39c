/*
 * Defines an immutable data record about one code, identified by codeId, with nullable fields for
 * product, owner, status, dates, certificates, partial-sale counts and error details.
 */
package ru.welronia.markscanner

/**
 * Every property except codeId has a default, so ChzCodeInfo(42) yields lastAttemptAt 0,
 * infoSource "CHZ" and null everywhere else; as a data class, equals, hashCode and copy cover all
 * properties, including the raw overviewJson, so changing one value means copy(...) with that
 * property named.
 */
data class ChzCodeInfo(
  val codeId: Long,
  val requestedCis: String? = null,
  val productName: String? = null,
  val status: String? = null,
  val statusEx: String? = null,
  val ownerName: String? = null,
  val ownerInn: String? = null,
  val gtin: String? = null,
  val tnVedEaes: String? = null,
  val tnVedEaesGroup: String? = null,
  val lastSuccessAt: Long? = null,
  val lastAttemptAt: Long = 0L,
  val errorCode: String? = null,
  val errorMessage: String? = null,
  val brand: String? = null,
  val productGroup: String? = null,
  val productGroupId: Long? = null,
  val producerName: String? = null,
  val producerInn: String? = null,
  val manufacturerName: String? = null,
  val manufacturerInn: String? = null,
  val importerName: String? = null,
  val importerInn: String? = null,
  val applicationDate: String? = null,
  val producedDate: String? = null,
  val introducedDate: String? = null,
  val emissionDate: String? = null,
  val expirationDate: String? = null,
  val withdrawReason: String? = null,
  val withdrawReasonOther: String? = null,
  val ogvs: List<String>? = null,
  val markWithdraw: Boolean? = null,
  val isMultipleSales: Boolean? = null,
  val certDocs: List<ChzCertificate>? = null,
  val expirationDates: List<String>? = null,
  val partialInnerUnitCount: String? = null,
  val partialSoldUnitCount: String? = null,
  val partialRest: String? = null,
  val partialCorrectRest: Boolean? = null,
  val nkCardCount: Int? = null,
  val nkCheckedAt: Long? = null,
  val infoSource: String = "CHZ",
  /** Raw CHZ overview JSON. */
  val overviewJson: String? = null,
)
