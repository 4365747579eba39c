package ru.welronia.markscanner

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Concrete subclass of ChzInfoDao whose constructor receives the RoomDatabase that every statement
 * in this class runs against. Public and protected overrides both live here: the protected ones
 * (put, seed, sessionExists, latestDemoCodes, demoCodesByIds, exists, current, failure) are
 * building blocks for logic in the parent class, and the public ones are called directly by the
 * rest of the app. No state is kept between calls besides the database handle, the converter
 * instance and the prepared adapters, so one instance can serve concurrent callers as far as
 * Room's own connection handling allows.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class ChzInfoDao_Impl(
  __db: RoomDatabase,
) : ChzInfoDao() {
  /**
   * Database handle given to every performSuspending, performInTransactionSuspending and
   * createFlow call; the Flows re-emit because Room's invalidation tracking on this same database
   * reports writes to the tables each Flow names.
   */
  private val __db: RoomDatabase

  /**
   * One converter instance shared by both insert adapters and every read path; it turns the ogvs
   * and expirationDates string lists and the certDocs certificate list into text for storage and
   * back. Whatever it returns for a null or empty list decides what lands in the column, and the
   * category query later treats NULL, '', '[]' and 'null' in ogvs as empty, so changing its output
   * format changes which codes count as problematic.
   */
  private val __chzInfoConverters: ChzInfoConverters = ChzInfoConverters()

  /**
   * Writer for collection_demo_quota used only by putDemoQuota; its SQL uses INSERT OR REPLACE, so
   * a new quota that clashes with an existing row on a primary or unique key deletes that row and
   * writes the new one instead of failing.
   */
  private val __insertAdapterOfCollectionDemoQuota: EntityInsertAdapter<CollectionDemoQuota>

  /**
   * Writer used by put; INSERT OR REPLACE rewrites all 43 columns, so any field the caller leaves
   * null in the ChzCodeInfo becomes NULL in the table even if an earlier row had a value there.
   */
  private val __insertAdapterOfChzCodeInfo: EntityInsertAdapter<ChzCodeInfo>

  /**
   * Writer used by seed; INSERT OR IGNORE skips the row when it clashes with an existing one,
   * leaving the stored data untouched, which lets seeding run repeatedly without erasing results
   * already saved for a code.
   */
  private val __insertIgnoreAdapterOfChzCodeInfo: EntityInsertAdapter<ChzCodeInfo>
  /**
   * The adapters' bind bodies read __chzInfoConverters only when an insert actually runs, after
   * the constructor has finished, so every field used by them is set by then.
   */
  init {
    // The constructor parameter shadows the field of the same name, hence the explicit this.
    // prefix when storing it.
    this.__db = __db
    // Anonymous adapter: createQuery supplies the SQL once and bind fills its placeholders for
    // each entity passed to insert.
    this.__insertAdapterOfCollectionDemoQuota = object :
        EntityInsertAdapter<CollectionDemoQuota>() {
      // Placeholder positions follow the column list: the first ? is sessionId and the second is
      // codeIdsJson, matching the indexes used in bind below.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `collection_demo_quota` (`sessionId`,`codeIdsJson`) VALUES (?,?)"

      // Both quota fields are non-null in the entity, so no NULL branches are needed; codeIdsJson
      // is stored as opaque text and only read back whole by demoQuota.
      protected override fun bind(statement: SQLiteStatement, entity: CollectionDemoQuota) {
        statement.bindLong(1, entity.sessionId)
        statement.bindText(2, entity.codeIdsJson)
      }
    }
    // Adapter for the replacing write of a full information row; its bind body is duplicated in
    // the ignoring adapter below and the two must stay in step.
    this.__insertAdapterOfChzCodeInfo = object : EntityInsertAdapter<ChzCodeInfo>() {
      // Forty-three columns and forty-three placeholders; the n-th name in this list receives the
      // value bound at index n, so adding, removing or reordering a column means changing this
      // list, both bind bodies and every reader that builds ChzCodeInfo.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `chz_code_info` (`codeId`,`requestedCis`,`productName`,`status`,`statusEx`,`ownerName`,`ownerInn`,`gtin`,`tnVedEaes`,`tnVedEaesGroup`,`lastSuccessAt`,`lastAttemptAt`,`errorCode`,`errorMessage`,`brand`,`productGroup`,`productGroupId`,`producerName`,`producerInn`,`manufacturerName`,`manufacturerInn`,`importerName`,`importerInn`,`applicationDate`,`producedDate`,`introducedDate`,`emissionDate`,`expirationDate`,`withdrawReason`,`withdrawReasonOther`,`ogvs`,`markWithdraw`,`isMultipleSales`,`certDocs`,`expirationDates`,`partialInnerUnitCount`,`partialSoldUnitCount`,`partialRest`,`partialCorrectRest`,`nkCardCount`,`nkCheckedAt`,`infoSource`,`overviewJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binding walks indexes 1 through 43 in column order; only codeId (1), lastAttemptAt (12)
      // and infoSource (42) are non-null and bound directly, and every other field is checked for
      // null first so a missing value becomes SQL NULL rather than a default.
      protected override fun bind(statement: SQLiteStatement, entity: ChzCodeInfo) {
        // codeId goes first; the read queries join it against scanned_codes.id, so it is the link
        // between a code and its information.
        statement.bindLong(1, entity.codeId)
        // The nullable text fields from here to index 30 share one pattern: null binds NULL, any
        // other value binds as text at its fixed position.
        val _tmpRequestedCis: String? = entity.requestedCis
        if (_tmpRequestedCis == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpRequestedCis)
        }
        val _tmpProductName: String? = entity.productName
        if (_tmpProductName == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpProductName)
        }
        val _tmpStatus: String? = entity.status
        if (_tmpStatus == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpStatus)
        }
        val _tmpStatusEx: String? = entity.statusEx
        if (_tmpStatusEx == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpStatusEx)
        }
        val _tmpOwnerName: String? = entity.ownerName
        if (_tmpOwnerName == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpOwnerName)
        }
        val _tmpOwnerInn: String? = entity.ownerInn
        if (_tmpOwnerInn == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpOwnerInn)
        }
        val _tmpGtin: String? = entity.gtin
        if (_tmpGtin == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpGtin)
        }
        val _tmpTnVedEaes: String? = entity.tnVedEaes
        if (_tmpTnVedEaes == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpTnVedEaes)
        }
        val _tmpTnVedEaesGroup: String? = entity.tnVedEaesGroup
        if (_tmpTnVedEaesGroup == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpTnVedEaesGroup)
        }
        // lastSuccessAt is an integer or NULL; the category and counting queries treat NULL here
        // as never successfully checked, which puts the code into category 3 and, when errorCode
        // is also NULL, into the unchecked count.
        val _tmpLastSuccessAt: Long? = entity.lastSuccessAt
        if (_tmpLastSuccessAt == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpLastSuccessAt)
        }
        // lastAttemptAt is required, so every stored row carries the time of its latest attempt
        // even when no attempt has succeeded.
        statement.bindLong(12, entity.lastAttemptAt)
        // Any non-null errorCode sends the row to category 3 in observeVisible and
        // observeFilterCounts; the counts then split it into unchecked when it equals
        // REVIEW_REQUIRED and into apiErrors for every other value.
        val _tmpErrorCode: String? = entity.errorCode
        if (_tmpErrorCode == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpErrorCode)
        }
        // errorMessage is stored alongside errorCode but no query in this class filters on it.
        val _tmpErrorMessage: String? = entity.errorMessage
        if (_tmpErrorMessage == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpErrorMessage)
        }
        val _tmpBrand: String? = entity.brand
        if (_tmpBrand == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpBrand)
        }
        val _tmpProductGroup: String? = entity.productGroup
        if (_tmpProductGroup == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpProductGroup)
        }
        // productGroupId is the one numeric field among the product details, so it binds with
        // bindLong instead of bindText.
        val _tmpProductGroupId: Long? = entity.productGroupId
        if (_tmpProductGroupId == null) {
          statement.bindNull(17)
        } else {
          statement.bindLong(17, _tmpProductGroupId)
        }
        val _tmpProducerName: String? = entity.producerName
        if (_tmpProducerName == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpProducerName)
        }
        val _tmpProducerInn: String? = entity.producerInn
        if (_tmpProducerInn == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpProducerInn)
        }
        val _tmpManufacturerName: String? = entity.manufacturerName
        if (_tmpManufacturerName == null) {
          statement.bindNull(20)
        } else {
          statement.bindText(20, _tmpManufacturerName)
        }
        val _tmpManufacturerInn: String? = entity.manufacturerInn
        if (_tmpManufacturerInn == null) {
          statement.bindNull(21)
        } else {
          statement.bindText(21, _tmpManufacturerInn)
        }
        val _tmpImporterName: String? = entity.importerName
        if (_tmpImporterName == null) {
          statement.bindNull(22)
        } else {
          statement.bindText(22, _tmpImporterName)
        }
        val _tmpImporterInn: String? = entity.importerInn
        if (_tmpImporterInn == null) {
          statement.bindNull(23)
        } else {
          statement.bindText(23, _tmpImporterInn)
        }
        val _tmpApplicationDate: String? = entity.applicationDate
        if (_tmpApplicationDate == null) {
          statement.bindNull(24)
        } else {
          statement.bindText(24, _tmpApplicationDate)
        }
        val _tmpProducedDate: String? = entity.producedDate
        if (_tmpProducedDate == null) {
          statement.bindNull(25)
        } else {
          statement.bindText(25, _tmpProducedDate)
        }
        val _tmpIntroducedDate: String? = entity.introducedDate
        if (_tmpIntroducedDate == null) {
          statement.bindNull(26)
        } else {
          statement.bindText(26, _tmpIntroducedDate)
        }
        val _tmpEmissionDate: String? = entity.emissionDate
        if (_tmpEmissionDate == null) {
          statement.bindNull(27)
        } else {
          statement.bindText(27, _tmpEmissionDate)
        }
        val _tmpExpirationDate: String? = entity.expirationDate
        if (_tmpExpirationDate == null) {
          statement.bindNull(28)
        } else {
          statement.bindText(28, _tmpExpirationDate)
        }
        val _tmpWithdrawReason: String? = entity.withdrawReason
        if (_tmpWithdrawReason == null) {
          statement.bindNull(29)
        } else {
          statement.bindText(29, _tmpWithdrawReason)
        }
        val _tmpWithdrawReasonOther: String? = entity.withdrawReasonOther
        if (_tmpWithdrawReasonOther == null) {
          statement.bindNull(30)
        } else {
          statement.bindText(30, _tmpWithdrawReasonOther)
        }
        // The ogvs list is converted to text first; if the converter returns null the column gets
        // NULL, otherwise its text form, which the category query inspects with TRIM and a
        // comparison against '', '[]' and 'null'.
        val _tmpOgvs: List<String>? = entity.ogvs
        // A stored value outside those three empty forms, for example a list with one entry, marks
        // the code as problematic (category 2) regardless of its status.
        val _tmp: String? = __chzInfoConverters.stringsToStorage(_tmpOgvs)
        if (_tmp == null) {
          statement.bindNull(31)
        } else {
          statement.bindText(31, _tmp)
        }
        // Nullable Booleans are stored as integers with a three-way mapping.
        val _tmpMarkWithdraw: Boolean? = entity.markWithdraw
        // true becomes 1, false becomes 0 and null stays null, so the column can tell an unknown
        // value apart from a known false; readers map any non-zero integer back to true.
        val _tmp_1: Int? = if (_tmpMarkWithdraw == null) null else if (_tmpMarkWithdraw) 1 else 0
        if (_tmp_1 == null) {
          statement.bindNull(32)
        } else {
          statement.bindLong(32, _tmp_1.toLong())
        }
        val _tmpIsMultipleSales: Boolean? = entity.isMultipleSales
        val _tmp_2: Int? = if (_tmpIsMultipleSales == null) null else if (_tmpIsMultipleSales) 1 else
            0
        if (_tmp_2 == null) {
          statement.bindNull(33)
        } else {
          statement.bindLong(33, _tmp_2.toLong())
        }
        // The certificate list is serialized by the shared converter, and a null result from it
        // binds NULL just as for the string lists.
        val _tmpCertDocs: List<ChzCertificate>? = entity.certDocs
        // Whatever text certificatesToStorage produces must be readable again by
        // certificatesFromStorage, since the readers below pass the stored text straight back to
        // it.
        val _tmp_3: String? = __chzInfoConverters.certificatesToStorage(_tmpCertDocs)
        if (_tmp_3 == null) {
          statement.bindNull(34)
        } else {
          statement.bindText(34, _tmp_3)
        }
        // expirationDates uses the same string-list conversion as ogvs but is not examined by any
        // SQL in this class.
        val _tmpExpirationDates: List<String>? = entity.expirationDates
        val _tmp_4: String? = __chzInfoConverters.stringsToStorage(_tmpExpirationDates)
        if (_tmp_4 == null) {
          statement.bindNull(35)
        } else {
          statement.bindText(35, _tmp_4)
        }
        // The partial counts are held as text, not numbers, so no numeric comparison or sum is
        // done on them in SQL.
        val _tmpPartialInnerUnitCount: String? = entity.partialInnerUnitCount
        if (_tmpPartialInnerUnitCount == null) {
          statement.bindNull(36)
        } else {
          statement.bindText(36, _tmpPartialInnerUnitCount)
        }
        val _tmpPartialSoldUnitCount: String? = entity.partialSoldUnitCount
        if (_tmpPartialSoldUnitCount == null) {
          statement.bindNull(37)
        } else {
          statement.bindText(37, _tmpPartialSoldUnitCount)
        }
        val _tmpPartialRest: String? = entity.partialRest
        if (_tmpPartialRest == null) {
          statement.bindNull(38)
        } else {
          statement.bindText(38, _tmpPartialRest)
        }
        // Same three-way Boolean mapping as markWithdraw, stored at index 39.
        val _tmpPartialCorrectRest: Boolean? = entity.partialCorrectRest
        val _tmp_5: Int? = if (_tmpPartialCorrectRest == null) null else if (_tmpPartialCorrectRest)
            1 else 0
        if (_tmp_5 == null) {
          statement.bindNull(39)
        } else {
          statement.bindLong(39, _tmp_5.toLong())
        }
        // nkCardCount is an Int in the entity and is widened to Long for bindLong; the readers
        // narrow it back with toInt.
        val _tmpNkCardCount: Int? = entity.nkCardCount
        if (_tmpNkCardCount == null) {
          statement.bindNull(40)
        } else {
          statement.bindLong(40, _tmpNkCardCount.toLong())
        }
        // nkCheckedAt is an optional integer timestamp bound as Long or NULL.
        val _tmpNkCheckedAt: Long? = entity.nkCheckedAt
        if (_tmpNkCheckedAt == null) {
          statement.bindNull(41)
        } else {
          statement.bindLong(41, _tmpNkCheckedAt)
        }
        // infoSource is required; observeHasDemoInformation looks for rows where it equals
        // 'SERVICE'.
        statement.bindText(42, entity.infoSource)
        // overviewJson is the last column, index 43; it is stored and returned as plain text
        // without conversion.
        val _tmpOverviewJson: String? = entity.overviewJson
        if (_tmpOverviewJson == null) {
          statement.bindNull(43)
        } else {
          statement.bindText(43, _tmpOverviewJson)
        }
      }
    }
    // Second adapter for the same table, differing only in its conflict clause; seed uses it so an
    // existing row wins over the new one.
    this.__insertIgnoreAdapterOfChzCodeInfo = object : EntityInsertAdapter<ChzCodeInfo>() {
      // The column list and placeholder count here must match the replacing adapter's exactly,
      // since both share the same binding layout.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `chz_code_info` (`codeId`,`requestedCis`,`productName`,`status`,`statusEx`,`ownerName`,`ownerInn`,`gtin`,`tnVedEaes`,`tnVedEaesGroup`,`lastSuccessAt`,`lastAttemptAt`,`errorCode`,`errorMessage`,`brand`,`productGroup`,`productGroupId`,`producerName`,`producerInn`,`manufacturerName`,`manufacturerInn`,`importerName`,`importerInn`,`applicationDate`,`producedDate`,`introducedDate`,`emissionDate`,`expirationDate`,`withdrawReason`,`withdrawReasonOther`,`ogvs`,`markWithdraw`,`isMultipleSales`,`certDocs`,`expirationDates`,`partialInnerUnitCount`,`partialSoldUnitCount`,`partialRest`,`partialCorrectRest`,`nkCardCount`,`nkCheckedAt`,`infoSource`,`overviewJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // This body binds the same 43 values at the same indexes as the replacing adapter's bind.
      protected override fun bind(statement: SQLiteStatement, entity: ChzCodeInfo) {
        // codeId at index 1 is the value whose clash with an existing row makes INSERT OR IGNORE
        // drop the whole insert.
        statement.bindLong(1, entity.codeId)
        val _tmpRequestedCis: String? = entity.requestedCis
        if (_tmpRequestedCis == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpRequestedCis)
        }
        val _tmpProductName: String? = entity.productName
        if (_tmpProductName == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpProductName)
        }
        val _tmpStatus: String? = entity.status
        if (_tmpStatus == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpStatus)
        }
        val _tmpStatusEx: String? = entity.statusEx
        if (_tmpStatusEx == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpStatusEx)
        }
        val _tmpOwnerName: String? = entity.ownerName
        if (_tmpOwnerName == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpOwnerName)
        }
        val _tmpOwnerInn: String? = entity.ownerInn
        if (_tmpOwnerInn == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpOwnerInn)
        }
        val _tmpGtin: String? = entity.gtin
        if (_tmpGtin == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpGtin)
        }
        val _tmpTnVedEaes: String? = entity.tnVedEaes
        if (_tmpTnVedEaes == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpTnVedEaes)
        }
        val _tmpTnVedEaesGroup: String? = entity.tnVedEaesGroup
        if (_tmpTnVedEaesGroup == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpTnVedEaesGroup)
        }
        val _tmpLastSuccessAt: Long? = entity.lastSuccessAt
        if (_tmpLastSuccessAt == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpLastSuccessAt)
        }
        // lastAttemptAt is required here too, so even a seeded row records an attempt time.
        statement.bindLong(12, entity.lastAttemptAt)
        val _tmpErrorCode: String? = entity.errorCode
        if (_tmpErrorCode == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpErrorCode)
        }
        val _tmpErrorMessage: String? = entity.errorMessage
        if (_tmpErrorMessage == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpErrorMessage)
        }
        val _tmpBrand: String? = entity.brand
        if (_tmpBrand == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpBrand)
        }
        val _tmpProductGroup: String? = entity.productGroup
        if (_tmpProductGroup == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpProductGroup)
        }
        val _tmpProductGroupId: Long? = entity.productGroupId
        if (_tmpProductGroupId == null) {
          statement.bindNull(17)
        } else {
          statement.bindLong(17, _tmpProductGroupId)
        }
        val _tmpProducerName: String? = entity.producerName
        if (_tmpProducerName == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpProducerName)
        }
        val _tmpProducerInn: String? = entity.producerInn
        if (_tmpProducerInn == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpProducerInn)
        }
        val _tmpManufacturerName: String? = entity.manufacturerName
        if (_tmpManufacturerName == null) {
          statement.bindNull(20)
        } else {
          statement.bindText(20, _tmpManufacturerName)
        }
        val _tmpManufacturerInn: String? = entity.manufacturerInn
        if (_tmpManufacturerInn == null) {
          statement.bindNull(21)
        } else {
          statement.bindText(21, _tmpManufacturerInn)
        }
        val _tmpImporterName: String? = entity.importerName
        if (_tmpImporterName == null) {
          statement.bindNull(22)
        } else {
          statement.bindText(22, _tmpImporterName)
        }
        val _tmpImporterInn: String? = entity.importerInn
        if (_tmpImporterInn == null) {
          statement.bindNull(23)
        } else {
          statement.bindText(23, _tmpImporterInn)
        }
        val _tmpApplicationDate: String? = entity.applicationDate
        if (_tmpApplicationDate == null) {
          statement.bindNull(24)
        } else {
          statement.bindText(24, _tmpApplicationDate)
        }
        val _tmpProducedDate: String? = entity.producedDate
        if (_tmpProducedDate == null) {
          statement.bindNull(25)
        } else {
          statement.bindText(25, _tmpProducedDate)
        }
        val _tmpIntroducedDate: String? = entity.introducedDate
        if (_tmpIntroducedDate == null) {
          statement.bindNull(26)
        } else {
          statement.bindText(26, _tmpIntroducedDate)
        }
        val _tmpEmissionDate: String? = entity.emissionDate
        if (_tmpEmissionDate == null) {
          statement.bindNull(27)
        } else {
          statement.bindText(27, _tmpEmissionDate)
        }
        val _tmpExpirationDate: String? = entity.expirationDate
        if (_tmpExpirationDate == null) {
          statement.bindNull(28)
        } else {
          statement.bindText(28, _tmpExpirationDate)
        }
        val _tmpWithdrawReason: String? = entity.withdrawReason
        if (_tmpWithdrawReason == null) {
          statement.bindNull(29)
        } else {
          statement.bindText(29, _tmpWithdrawReason)
        }
        val _tmpWithdrawReasonOther: String? = entity.withdrawReasonOther
        if (_tmpWithdrawReasonOther == null) {
          statement.bindNull(30)
        } else {
          statement.bindText(30, _tmpWithdrawReasonOther)
        }
        // List columns pass through the same converter calls as in the replacing adapter, so a
        // seeded row and a put row store lists in the same text form.
        val _tmpOgvs: List<String>? = entity.ogvs
        val _tmp: String? = __chzInfoConverters.stringsToStorage(_tmpOgvs)
        if (_tmp == null) {
          statement.bindNull(31)
        } else {
          statement.bindText(31, _tmp)
        }
        // Booleans use the 1/0/NULL mapping described for the replacing adapter.
        val _tmpMarkWithdraw: Boolean? = entity.markWithdraw
        val _tmp_1: Int? = if (_tmpMarkWithdraw == null) null else if (_tmpMarkWithdraw) 1 else 0
        if (_tmp_1 == null) {
          statement.bindNull(32)
        } else {
          statement.bindLong(32, _tmp_1.toLong())
        }
        val _tmpIsMultipleSales: Boolean? = entity.isMultipleSales
        val _tmp_2: Int? = if (_tmpIsMultipleSales == null) null else if (_tmpIsMultipleSales) 1 else
            0
        if (_tmp_2 == null) {
          statement.bindNull(33)
        } else {
          statement.bindLong(33, _tmp_2.toLong())
        }
        // Certificates are serialized the same way as in put.
        val _tmpCertDocs: List<ChzCertificate>? = entity.certDocs
        val _tmp_3: String? = __chzInfoConverters.certificatesToStorage(_tmpCertDocs)
        if (_tmp_3 == null) {
          statement.bindNull(34)
        } else {
          statement.bindText(34, _tmp_3)
        }
        val _tmpExpirationDates: List<String>? = entity.expirationDates
        val _tmp_4: String? = __chzInfoConverters.stringsToStorage(_tmpExpirationDates)
        if (_tmp_4 == null) {
          statement.bindNull(35)
        } else {
          statement.bindText(35, _tmp_4)
        }
        val _tmpPartialInnerUnitCount: String? = entity.partialInnerUnitCount
        if (_tmpPartialInnerUnitCount == null) {
          statement.bindNull(36)
        } else {
          statement.bindText(36, _tmpPartialInnerUnitCount)
        }
        val _tmpPartialSoldUnitCount: String? = entity.partialSoldUnitCount
        if (_tmpPartialSoldUnitCount == null) {
          statement.bindNull(37)
        } else {
          statement.bindText(37, _tmpPartialSoldUnitCount)
        }
        val _tmpPartialRest: String? = entity.partialRest
        if (_tmpPartialRest == null) {
          statement.bindNull(38)
        } else {
          statement.bindText(38, _tmpPartialRest)
        }
        val _tmpPartialCorrectRest: Boolean? = entity.partialCorrectRest
        val _tmp_5: Int? = if (_tmpPartialCorrectRest == null) null else if (_tmpPartialCorrectRest)
            1 else 0
        if (_tmp_5 == null) {
          statement.bindNull(39)
        } else {
          statement.bindLong(39, _tmp_5.toLong())
        }
        val _tmpNkCardCount: Int? = entity.nkCardCount
        if (_tmpNkCardCount == null) {
          statement.bindNull(40)
        } else {
          statement.bindLong(40, _tmpNkCardCount.toLong())
        }
        val _tmpNkCheckedAt: Long? = entity.nkCheckedAt
        if (_tmpNkCheckedAt == null) {
          statement.bindNull(41)
        } else {
          statement.bindLong(41, _tmpNkCheckedAt)
        }
        // infoSource set by the caller is stored unchanged; a seeded row counts for
        // observeHasDemoInformation only if it carries 'SERVICE'.
        statement.bindText(42, entity.infoSource)
        val _tmpOverviewJson: String? = entity.overviewJson
        if (_tmpOverviewJson == null) {
          statement.bindNull(43)
        } else {
          statement.bindText(43, _tmpOverviewJson)
        }
      }
    }
  }

  /**
   * Stores or replaces the quota row for a session; performSuspending with isReadOnly false and
   * inTransaction true runs the insert on a writer connection inside a transaction.
   */
  public override suspend fun putDemoQuota(quota: CollectionDemoQuota): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCollectionDemoQuota.insert(_connection, quota)
  }

  /**
   * Writes a full information row, replacing any clashing row; as a protected method it is meant
   * for the parent's logic, such as record, rather than for outside callers.
   */
  protected override suspend fun put(info: ChzCodeInfo): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChzCodeInfo.insert(_connection, info)
  }

  /**
   * Inserts a row only when none clashes, so calling it twice with different data for one code
   * keeps the first version.
   */
  protected override suspend fun seed(info: ChzCodeInfo): Unit = performSuspending(__db, false, true) { _connection ->
    __insertIgnoreAdapterOfChzCodeInfo.insert(_connection, info)
  }

  // Runs the base implementation inside a single transaction.
  public override suspend fun reserveDemoCodes(sessionId: Long): List<ScannedCode> = performInTransactionSuspending(__db) {
    // The parent's reserveDemoCodes runs inside the transaction opened above, so any DAO calls it
    // makes join that transaction and an exception thrown from it rolls back everything it wrote
    // before returning the list.
    super.reserveDemoCodes(sessionId)
  }

  // Runs the base implementation inside a single transaction.
  public override suspend fun record(info: ChzCodeInfo): Boolean = performInTransactionSuspending(__db) {
    // The parent's record decides the Boolean result; wrapping it here means its reads and writes
    // commit together or not at all.
    super.record(info)
  }

  /**
   * Emits the current information for one code, or null while no row exists, and emits again after
   * any write to chz_code_info, even one touching a different code.
   */
  public override fun observeCode(codeId: Long): Flow<ChzCodeInfo?> {
    // SELECT * makes the column order depend on the table schema, which is why the mapper below
    // looks up each column index by name.
    val _sql: String = "SELECT * FROM chz_code_info WHERE codeId = ?"
    // createFlow with inTransaction false runs the block on a read connection each time the flow
    // re-queries; the array names the only table whose changes trigger a new emission.
    return createFlow(__db, false, arrayOf("chz_code_info")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the prepared statement whether mapping succeeds or throws, so a
      // bad row does not leave the statement open.
      try {
        // Only one placeholder, the codeId, so the index is never advanced.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, codeId)
        // getColumnIndexOrThrow fails if a column is missing from the result, so a schema that
        // drops a column surfaces here as an exception rather than as wrong data.
        val _columnIndexOfCodeId: Int = getColumnIndexOrThrow(_stmt, "codeId")
        val _columnIndexOfRequestedCis: Int = getColumnIndexOrThrow(_stmt, "requestedCis")
        val _columnIndexOfProductName: Int = getColumnIndexOrThrow(_stmt, "productName")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfStatusEx: Int = getColumnIndexOrThrow(_stmt, "statusEx")
        val _columnIndexOfOwnerName: Int = getColumnIndexOrThrow(_stmt, "ownerName")
        val _columnIndexOfOwnerInn: Int = getColumnIndexOrThrow(_stmt, "ownerInn")
        val _columnIndexOfGtin: Int = getColumnIndexOrThrow(_stmt, "gtin")
        val _columnIndexOfTnVedEaes: Int = getColumnIndexOrThrow(_stmt, "tnVedEaes")
        val _columnIndexOfTnVedEaesGroup: Int = getColumnIndexOrThrow(_stmt, "tnVedEaesGroup")
        val _columnIndexOfLastSuccessAt: Int = getColumnIndexOrThrow(_stmt, "lastSuccessAt")
        val _columnIndexOfLastAttemptAt: Int = getColumnIndexOrThrow(_stmt, "lastAttemptAt")
        val _columnIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "errorCode")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfBrand: Int = getColumnIndexOrThrow(_stmt, "brand")
        val _columnIndexOfProductGroup: Int = getColumnIndexOrThrow(_stmt, "productGroup")
        val _columnIndexOfProductGroupId: Int = getColumnIndexOrThrow(_stmt, "productGroupId")
        val _columnIndexOfProducerName: Int = getColumnIndexOrThrow(_stmt, "producerName")
        val _columnIndexOfProducerInn: Int = getColumnIndexOrThrow(_stmt, "producerInn")
        val _columnIndexOfManufacturerName: Int = getColumnIndexOrThrow(_stmt, "manufacturerName")
        val _columnIndexOfManufacturerInn: Int = getColumnIndexOrThrow(_stmt, "manufacturerInn")
        val _columnIndexOfImporterName: Int = getColumnIndexOrThrow(_stmt, "importerName")
        val _columnIndexOfImporterInn: Int = getColumnIndexOrThrow(_stmt, "importerInn")
        val _columnIndexOfApplicationDate: Int = getColumnIndexOrThrow(_stmt, "applicationDate")
        val _columnIndexOfProducedDate: Int = getColumnIndexOrThrow(_stmt, "producedDate")
        val _columnIndexOfIntroducedDate: Int = getColumnIndexOrThrow(_stmt, "introducedDate")
        val _columnIndexOfEmissionDate: Int = getColumnIndexOrThrow(_stmt, "emissionDate")
        val _columnIndexOfExpirationDate: Int = getColumnIndexOrThrow(_stmt, "expirationDate")
        val _columnIndexOfWithdrawReason: Int = getColumnIndexOrThrow(_stmt, "withdrawReason")
        val _columnIndexOfWithdrawReasonOther: Int = getColumnIndexOrThrow(_stmt,
            "withdrawReasonOther")
        val _columnIndexOfOgvs: Int = getColumnIndexOrThrow(_stmt, "ogvs")
        val _columnIndexOfMarkWithdraw: Int = getColumnIndexOrThrow(_stmt, "markWithdraw")
        val _columnIndexOfIsMultipleSales: Int = getColumnIndexOrThrow(_stmt, "isMultipleSales")
        val _columnIndexOfCertDocs: Int = getColumnIndexOrThrow(_stmt, "certDocs")
        val _columnIndexOfExpirationDates: Int = getColumnIndexOrThrow(_stmt, "expirationDates")
        val _columnIndexOfPartialInnerUnitCount: Int = getColumnIndexOrThrow(_stmt,
            "partialInnerUnitCount")
        val _columnIndexOfPartialSoldUnitCount: Int = getColumnIndexOrThrow(_stmt,
            "partialSoldUnitCount")
        val _columnIndexOfPartialRest: Int = getColumnIndexOrThrow(_stmt, "partialRest")
        val _columnIndexOfPartialCorrectRest: Int = getColumnIndexOrThrow(_stmt, "partialCorrectRest")
        val _columnIndexOfNkCardCount: Int = getColumnIndexOrThrow(_stmt, "nkCardCount")
        val _columnIndexOfNkCheckedAt: Int = getColumnIndexOrThrow(_stmt, "nkCheckedAt")
        val _columnIndexOfInfoSource: Int = getColumnIndexOrThrow(_stmt, "infoSource")
        val _columnIndexOfOverviewJson: Int = getColumnIndexOrThrow(_stmt, "overviewJson")
        // The result is either the first matching row or null; codeId matches at most one row when
        // it is the table's key.
        val _result: ChzCodeInfo?
        if (_stmt.step()) {
          val _tmpCodeId: Long
          // Non-null columns are read without an isNull check; a NULL there would come back as 0
          // from getLong.
          _tmpCodeId = _stmt.getLong(_columnIndexOfCodeId)
          val _tmpRequestedCis: String?
          if (_stmt.isNull(_columnIndexOfRequestedCis)) {
            _tmpRequestedCis = null
          } else {
            _tmpRequestedCis = _stmt.getText(_columnIndexOfRequestedCis)
          }
          val _tmpProductName: String?
          if (_stmt.isNull(_columnIndexOfProductName)) {
            _tmpProductName = null
          } else {
            _tmpProductName = _stmt.getText(_columnIndexOfProductName)
          }
          val _tmpStatus: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          }
          val _tmpStatusEx: String?
          if (_stmt.isNull(_columnIndexOfStatusEx)) {
            _tmpStatusEx = null
          } else {
            _tmpStatusEx = _stmt.getText(_columnIndexOfStatusEx)
          }
          val _tmpOwnerName: String?
          if (_stmt.isNull(_columnIndexOfOwnerName)) {
            _tmpOwnerName = null
          } else {
            _tmpOwnerName = _stmt.getText(_columnIndexOfOwnerName)
          }
          val _tmpOwnerInn: String?
          if (_stmt.isNull(_columnIndexOfOwnerInn)) {
            _tmpOwnerInn = null
          } else {
            _tmpOwnerInn = _stmt.getText(_columnIndexOfOwnerInn)
          }
          val _tmpGtin: String?
          if (_stmt.isNull(_columnIndexOfGtin)) {
            _tmpGtin = null
          } else {
            _tmpGtin = _stmt.getText(_columnIndexOfGtin)
          }
          val _tmpTnVedEaes: String?
          if (_stmt.isNull(_columnIndexOfTnVedEaes)) {
            _tmpTnVedEaes = null
          } else {
            _tmpTnVedEaes = _stmt.getText(_columnIndexOfTnVedEaes)
          }
          val _tmpTnVedEaesGroup: String?
          if (_stmt.isNull(_columnIndexOfTnVedEaesGroup)) {
            _tmpTnVedEaesGroup = null
          } else {
            _tmpTnVedEaesGroup = _stmt.getText(_columnIndexOfTnVedEaesGroup)
          }
          // Nullable integer columns are checked with isNull first so that SQL NULL maps to Kotlin
          // null rather than 0.
          val _tmpLastSuccessAt: Long?
          if (_stmt.isNull(_columnIndexOfLastSuccessAt)) {
            _tmpLastSuccessAt = null
          } else {
            _tmpLastSuccessAt = _stmt.getLong(_columnIndexOfLastSuccessAt)
          }
          // lastAttemptAt is read without a null check because the writers always supply it.
          val _tmpLastAttemptAt: Long
          _tmpLastAttemptAt = _stmt.getLong(_columnIndexOfLastAttemptAt)
          val _tmpErrorCode: String?
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null
          } else {
            _tmpErrorCode = _stmt.getText(_columnIndexOfErrorCode)
          }
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpBrand: String?
          if (_stmt.isNull(_columnIndexOfBrand)) {
            _tmpBrand = null
          } else {
            _tmpBrand = _stmt.getText(_columnIndexOfBrand)
          }
          val _tmpProductGroup: String?
          if (_stmt.isNull(_columnIndexOfProductGroup)) {
            _tmpProductGroup = null
          } else {
            _tmpProductGroup = _stmt.getText(_columnIndexOfProductGroup)
          }
          val _tmpProductGroupId: Long?
          if (_stmt.isNull(_columnIndexOfProductGroupId)) {
            _tmpProductGroupId = null
          } else {
            _tmpProductGroupId = _stmt.getLong(_columnIndexOfProductGroupId)
          }
          val _tmpProducerName: String?
          if (_stmt.isNull(_columnIndexOfProducerName)) {
            _tmpProducerName = null
          } else {
            _tmpProducerName = _stmt.getText(_columnIndexOfProducerName)
          }
          val _tmpProducerInn: String?
          if (_stmt.isNull(_columnIndexOfProducerInn)) {
            _tmpProducerInn = null
          } else {
            _tmpProducerInn = _stmt.getText(_columnIndexOfProducerInn)
          }
          val _tmpManufacturerName: String?
          if (_stmt.isNull(_columnIndexOfManufacturerName)) {
            _tmpManufacturerName = null
          } else {
            _tmpManufacturerName = _stmt.getText(_columnIndexOfManufacturerName)
          }
          val _tmpManufacturerInn: String?
          if (_stmt.isNull(_columnIndexOfManufacturerInn)) {
            _tmpManufacturerInn = null
          } else {
            _tmpManufacturerInn = _stmt.getText(_columnIndexOfManufacturerInn)
          }
          val _tmpImporterName: String?
          if (_stmt.isNull(_columnIndexOfImporterName)) {
            _tmpImporterName = null
          } else {
            _tmpImporterName = _stmt.getText(_columnIndexOfImporterName)
          }
          val _tmpImporterInn: String?
          if (_stmt.isNull(_columnIndexOfImporterInn)) {
            _tmpImporterInn = null
          } else {
            _tmpImporterInn = _stmt.getText(_columnIndexOfImporterInn)
          }
          val _tmpApplicationDate: String?
          if (_stmt.isNull(_columnIndexOfApplicationDate)) {
            _tmpApplicationDate = null
          } else {
            _tmpApplicationDate = _stmt.getText(_columnIndexOfApplicationDate)
          }
          val _tmpProducedDate: String?
          if (_stmt.isNull(_columnIndexOfProducedDate)) {
            _tmpProducedDate = null
          } else {
            _tmpProducedDate = _stmt.getText(_columnIndexOfProducedDate)
          }
          val _tmpIntroducedDate: String?
          if (_stmt.isNull(_columnIndexOfIntroducedDate)) {
            _tmpIntroducedDate = null
          } else {
            _tmpIntroducedDate = _stmt.getText(_columnIndexOfIntroducedDate)
          }
          val _tmpEmissionDate: String?
          if (_stmt.isNull(_columnIndexOfEmissionDate)) {
            _tmpEmissionDate = null
          } else {
            _tmpEmissionDate = _stmt.getText(_columnIndexOfEmissionDate)
          }
          val _tmpExpirationDate: String?
          if (_stmt.isNull(_columnIndexOfExpirationDate)) {
            _tmpExpirationDate = null
          } else {
            _tmpExpirationDate = _stmt.getText(_columnIndexOfExpirationDate)
          }
          val _tmpWithdrawReason: String?
          if (_stmt.isNull(_columnIndexOfWithdrawReason)) {
            _tmpWithdrawReason = null
          } else {
            _tmpWithdrawReason = _stmt.getText(_columnIndexOfWithdrawReason)
          }
          val _tmpWithdrawReasonOther: String?
          if (_stmt.isNull(_columnIndexOfWithdrawReasonOther)) {
            _tmpWithdrawReasonOther = null
          } else {
            _tmpWithdrawReasonOther = _stmt.getText(_columnIndexOfWithdrawReasonOther)
          }
          // The raw ogvs text is read first and converted afterwards, mirroring the write path
          // through the same converter.
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfOgvs)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfOgvs)
          }
          // stringsFromStorage receives null for a NULL column, and whatever it returns goes
          // straight into the entity.
          val _tmpOgvs: List<String>? = __chzInfoConverters.stringsFromStorage(_tmp)
          val _tmpMarkWithdraw: Boolean?
          val _tmp_1: Int?
          if (_stmt.isNull(_columnIndexOfMarkWithdraw)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfMarkWithdraw).toInt()
          }
          // Integer-to-Boolean conversion: 1 gives true, 0 gives false, NULL gives null, and any
          // other non-zero value also gives true.
          _tmpMarkWithdraw = _tmp_1?.let { it != 0 }
          val _tmpIsMultipleSales: Boolean?
          val _tmp_2: Int?
          if (_stmt.isNull(_columnIndexOfIsMultipleSales)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfIsMultipleSales).toInt()
          }
          _tmpIsMultipleSales = _tmp_2?.let { it != 0 }
          val _tmpCertDocs: List<ChzCertificate>?
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfCertDocs)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfCertDocs)
          }
          // certificatesFromStorage rebuilds the certificate list from the text written by
          // certificatesToStorage.
          _tmpCertDocs = __chzInfoConverters.certificatesFromStorage(_tmp_3)
          val _tmpExpirationDates: List<String>?
          val _tmp_4: String?
          if (_stmt.isNull(_columnIndexOfExpirationDates)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfExpirationDates)
          }
          // expirationDates comes back through the same string-list converter as ogvs.
          _tmpExpirationDates = __chzInfoConverters.stringsFromStorage(_tmp_4)
          val _tmpPartialInnerUnitCount: String?
          if (_stmt.isNull(_columnIndexOfPartialInnerUnitCount)) {
            _tmpPartialInnerUnitCount = null
          } else {
            _tmpPartialInnerUnitCount = _stmt.getText(_columnIndexOfPartialInnerUnitCount)
          }
          val _tmpPartialSoldUnitCount: String?
          if (_stmt.isNull(_columnIndexOfPartialSoldUnitCount)) {
            _tmpPartialSoldUnitCount = null
          } else {
            _tmpPartialSoldUnitCount = _stmt.getText(_columnIndexOfPartialSoldUnitCount)
          }
          val _tmpPartialRest: String?
          if (_stmt.isNull(_columnIndexOfPartialRest)) {
            _tmpPartialRest = null
          } else {
            _tmpPartialRest = _stmt.getText(_columnIndexOfPartialRest)
          }
          val _tmpPartialCorrectRest: Boolean?
          val _tmp_5: Int?
          if (_stmt.isNull(_columnIndexOfPartialCorrectRest)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getLong(_columnIndexOfPartialCorrectRest).toInt()
          }
          _tmpPartialCorrectRest = _tmp_5?.let { it != 0 }
          val _tmpNkCardCount: Int?
          if (_stmt.isNull(_columnIndexOfNkCardCount)) {
            _tmpNkCardCount = null
          } else {
            // The stored integer is narrowed to Int to match the entity's nkCardCount type.
            _tmpNkCardCount = _stmt.getLong(_columnIndexOfNkCardCount).toInt()
          }
          val _tmpNkCheckedAt: Long?
          if (_stmt.isNull(_columnIndexOfNkCheckedAt)) {
            _tmpNkCheckedAt = null
          } else {
            _tmpNkCheckedAt = _stmt.getLong(_columnIndexOfNkCheckedAt)
          }
          val _tmpInfoSource: String
          // infoSource is read without a null check since the entity requires it.
          _tmpInfoSource = _stmt.getText(_columnIndexOfInfoSource)
          val _tmpOverviewJson: String?
          if (_stmt.isNull(_columnIndexOfOverviewJson)) {
            _tmpOverviewJson = null
          } else {
            _tmpOverviewJson = _stmt.getText(_columnIndexOfOverviewJson)
          }
          // Arguments are positional and must follow the ChzCodeInfo constructor order exactly; a
          // swapped pair of String fields would compile and store values in the wrong properties.
          _result = ChzCodeInfo(_tmpCodeId,_tmpRequestedCis,_tmpProductName,_tmpStatus,_tmpStatusEx,_tmpOwnerName,_tmpOwnerInn,_tmpGtin,_tmpTnVedEaes,_tmpTnVedEaesGroup,_tmpLastSuccessAt,_tmpLastAttemptAt,_tmpErrorCode,_tmpErrorMessage,_tmpBrand,_tmpProductGroup,_tmpProductGroupId,_tmpProducerName,_tmpProducerInn,_tmpManufacturerName,_tmpManufacturerInn,_tmpImporterName,_tmpImporterInn,_tmpApplicationDate,_tmpProducedDate,_tmpIntroducedDate,_tmpEmissionDate,_tmpExpirationDate,_tmpWithdrawReason,_tmpWithdrawReasonOther,_tmpOgvs,_tmpMarkWithdraw,_tmpIsMultipleSales,_tmpCertDocs,_tmpExpirationDates,_tmpPartialInnerUnitCount,_tmpPartialSoldUnitCount,_tmpPartialRest,_tmpPartialCorrectRest,_tmpNkCardCount,_tmpNkCheckedAt,_tmpInfoSource,_tmpOverviewJson)
        } else {
          // No row: the flow emits null, which is how observers learn that a code has no
          // information yet.
          _result = null
        }
        // The block's last expression is the value the flow emits for this query run.
        _result
      } finally {
        // Closing the statement here ends this query run; the next invalidation prepares a fresh
        // statement.
        _stmt.close()
      }
    }
  }

  /**
   * Emits true while at least one code of the session has an information row whose infoSource is
   * 'SERVICE', and false otherwise.
   */
  public override fun observeHasDemoInformation(sessionId: Long): Flow<Boolean> {
    // The inner join limits the check to information rows whose codeId matches a scanned code of
    // the given session; EXISTS stops at the first match.
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM chz_code_info i JOIN scanned_codes c ON c.id = i.codeId WHERE c.sessionId = ? AND i.infoSource = 'SERVICE')"
    // Both joined tables are listed so that adding codes or changing information both re-run the
    // check.
    return createFlow(__db, false, arrayOf("chz_code_info", "scanned_codes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // sessionId is the only parameter; the 'SERVICE' literal is part of the SQL.
        _stmt.bindLong(_argIndex, sessionId)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          // EXISTS yields 0 or 1 in its single result column, read by position 0.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          // EXISTS always produces one row, so this branch is only a fallback that reports false.
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Checks whether a scan session row with this id exists; performSuspending with isReadOnly true
   * and inTransaction false runs a plain read.
   */
  protected override suspend fun sessionExists(sessionId: Long): Boolean {
    // Reads scan_sessions, a table no other query in this class touches.
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM scan_sessions WHERE id = ?)"
    // Being a suspend one-shot call, the answer reflects the database at the moment it runs and is
    // not updated later.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the stored quota for a session, or null when none has been written by putDemoQuota.
   */
  public override suspend fun demoQuota(sessionId: Long): CollectionDemoQuota? {
    // Filters on sessionId, the same value putDemoQuota binds at index 1.
    val _sql: String = "SELECT * FROM collection_demo_quota WHERE sessionId = ?"
    // Read-only one-shot query with no enclosing transaction of its own.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        // Columns are looked up by name because SELECT * follows the table's declared order.
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfCodeIdsJson: Int = getColumnIndexOrThrow(_stmt, "codeIdsJson")
        val _result: CollectionDemoQuota?
        if (_stmt.step()) {
          val _tmpSessionId: Long
          _tmpSessionId = _stmt.getLong(_columnIndexOfSessionId)
          val _tmpCodeIdsJson: String
          // codeIdsJson is required in the entity, so it is read without a null check.
          _tmpCodeIdsJson = _stmt.getText(_columnIndexOfCodeIdsJson)
          // The stored text is handed back unparsed; interpreting it is left to callers.
          _result = CollectionDemoQuota(_tmpSessionId,_tmpCodeIdsJson)
        } else {
          // Null here means no quota row for the session.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to five codes of a session, highest id first; for a session holding ids 1 to 8 the
   * result is 8, 7, 6, 5, 4, and fewer rows come back when the session has fewer than five codes.
   */
  protected override suspend fun latestDemoCodes(sessionId: Long): List<ScannedCode> {
    // ORDER BY id DESC with LIMIT 5 selects by id, not by scannedAt, so the newest rows are those
    // with the largest ids.
    val _sql: String = "SELECT * FROM scanned_codes WHERE sessionId = ? ORDER BY id DESC LIMIT 5"
    // A plain read; inside the transaction opened by reserveDemoCodes it runs with whatever the
    // parent has already written there only if Room reuses that transaction's connection.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfScannedAt: Int = getColumnIndexOrThrow(_stmt, "scannedAt")
        val _columnIndexOfRawValue: Int = getColumnIndexOrThrow(_stmt, "rawValue")
        val _columnIndexOfRawBytes: Int = getColumnIndexOrThrow(_stmt, "rawBytes")
        val _columnIndexOfExportBytes: Int = getColumnIndexOrThrow(_stmt, "exportBytes")
        val _columnIndexOfIdentityKey: Int = getColumnIndexOrThrow(_stmt, "identityKey")
        val _columnIndexOfDecoder: Int = getColumnIndexOrThrow(_stmt, "decoder")
        val _columnIndexOfNormalizationRule: Int = getColumnIndexOrThrow(_stmt, "normalizationRule")
        // Rows are appended in the order the query returns them, so the list keeps the descending
        // id order.
        val _result: MutableList<ScannedCode> = mutableListOf()
        // step is called until it returns false, producing one ScannedCode per row.
        while (_stmt.step()) {
          val _item: ScannedCode
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSessionId: Long
          _tmpSessionId = _stmt.getLong(_columnIndexOfSessionId)
          val _tmpScannedAt: Long
          _tmpScannedAt = _stmt.getLong(_columnIndexOfScannedAt)
          val _tmpRawValue: String?
          if (_stmt.isNull(_columnIndexOfRawValue)) {
            _tmpRawValue = null
          } else {
            _tmpRawValue = _stmt.getText(_columnIndexOfRawValue)
          }
          // rawBytes is optional and read as a blob only when not NULL; rawValue above follows the
          // same rule as text.
          val _tmpRawBytes: ByteArray?
          if (_stmt.isNull(_columnIndexOfRawBytes)) {
            _tmpRawBytes = null
          } else {
            // getBlob returns the stored bytes as a ByteArray for each row.
            _tmpRawBytes = _stmt.getBlob(_columnIndexOfRawBytes)
          }
          val _tmpExportBytes: ByteArray
          // exportBytes is required and read without a null check; the search queries cast this
          // same column to text.
          _tmpExportBytes = _stmt.getBlob(_columnIndexOfExportBytes)
          val _tmpIdentityKey: String
          _tmpIdentityKey = _stmt.getText(_columnIndexOfIdentityKey)
          val _tmpDecoder: String
          _tmpDecoder = _stmt.getText(_columnIndexOfDecoder)
          val _tmpNormalizationRule: String
          _tmpNormalizationRule = _stmt.getText(_columnIndexOfNormalizationRule)
          // ScannedCode is built positionally; the argument order must match its constructor.
          _item = ScannedCode(_tmpId,_tmpSessionId,_tmpScannedAt,_tmpRawValue,_tmpRawBytes,_tmpExportBytes,_tmpIdentityKey,_tmpDecoder,_tmpNormalizationRule)
          _result.add(_item)
        }
        // An empty list is returned when the session has no codes.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches the session's codes whose ids appear in the list, newest first; ids from other
   * sessions or with no row are dropped silently, and a duplicated id still yields one row.
   */
  protected override suspend fun demoCodesByIds(sessionId: Long, ids: List<Long>): List<ScannedCode> {
    val _stringBuilder: StringBuilder = StringBuilder()
    // The SQL is built at call time because the number of placeholders depends on ids.size.
    _stringBuilder.append("SELECT * FROM scanned_codes WHERE sessionId = ? AND id IN (")
    val _inputSize: Int = ids.size
    // appendPlaceholders writes one ? per id separated by commas; for three ids the text becomes
    // "id IN (?,?,?)", and for an empty list it writes nothing, leaving "IN ()", which SQLite
    // accepts and which matches no rows.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") ORDER BY id DESC")
    val _sql: String = _stringBuilder.toString()
    // The statement is prepared inside the block from the string built above, so each call
    // compiles its own SQL.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // sessionId takes the first placeholder, ahead of the IN list.
        _stmt.bindLong(_argIndex, sessionId)
        // The id values start at index 2 and advance by one each, so the last id lands at index
        // ids.size + 1.
        _argIndex = 2
        // Ids are bound in list order; their order does not affect the result, which is sorted by
        // the ORDER BY clause.
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfScannedAt: Int = getColumnIndexOrThrow(_stmt, "scannedAt")
        val _columnIndexOfRawValue: Int = getColumnIndexOrThrow(_stmt, "rawValue")
        val _columnIndexOfRawBytes: Int = getColumnIndexOrThrow(_stmt, "rawBytes")
        val _columnIndexOfExportBytes: Int = getColumnIndexOrThrow(_stmt, "exportBytes")
        val _columnIndexOfIdentityKey: Int = getColumnIndexOrThrow(_stmt, "identityKey")
        val _columnIndexOfDecoder: Int = getColumnIndexOrThrow(_stmt, "decoder")
        val _columnIndexOfNormalizationRule: Int = getColumnIndexOrThrow(_stmt, "normalizationRule")
        val _result: MutableList<ScannedCode> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: ScannedCode
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSessionId: Long
          _tmpSessionId = _stmt.getLong(_columnIndexOfSessionId)
          val _tmpScannedAt: Long
          _tmpScannedAt = _stmt.getLong(_columnIndexOfScannedAt)
          val _tmpRawValue: String?
          if (_stmt.isNull(_columnIndexOfRawValue)) {
            _tmpRawValue = null
          } else {
            _tmpRawValue = _stmt.getText(_columnIndexOfRawValue)
          }
          val _tmpRawBytes: ByteArray?
          if (_stmt.isNull(_columnIndexOfRawBytes)) {
            _tmpRawBytes = null
          } else {
            _tmpRawBytes = _stmt.getBlob(_columnIndexOfRawBytes)
          }
          val _tmpExportBytes: ByteArray
          _tmpExportBytes = _stmt.getBlob(_columnIndexOfExportBytes)
          val _tmpIdentityKey: String
          _tmpIdentityKey = _stmt.getText(_columnIndexOfIdentityKey)
          val _tmpDecoder: String
          _tmpDecoder = _stmt.getText(_columnIndexOfDecoder)
          val _tmpNormalizationRule: String
          _tmpNormalizationRule = _stmt.getText(_columnIndexOfNormalizationRule)
          _item_1 = ScannedCode(_tmpId,_tmpSessionId,_tmpScannedAt,_tmpRawValue,_tmpRawBytes,_tmpExportBytes,_tmpIdentityKey,_tmpDecoder,_tmpNormalizationRule)
          _result.add(_item_1)
        }
        // The returned list holds ScannedCode rows sorted by id, largest first.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits true once any code of the session has an information row, whatever its infoSource,
   * unlike observeHasDemoInformation which demands 'SERVICE'.
   */
  public override fun observeHasInformation(sessionId: Long): Flow<Boolean> {
    // The IN subquery selects the session's code ids; EXISTS is 1 if any of them has a row in
    // chz_code_info.
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM chz_code_info WHERE codeId IN (SELECT id FROM scanned_codes WHERE sessionId = ?))"
    // Watches both tables, since new codes or new information can change the answer.
    return createFlow(__db, false, arrayOf("chz_code_info", "scanned_codes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Streams the information rows of a session's codes, newest code first, optionally narrowed by a
   * search string and capped at limit rows; codes without an information row are left out because
   * of the inner join.
   */
  public override fun observe(
    sessionId: Long,
    limit: Int,
    query: String,
  ): Flow<List<ChzCodeInfo>> {
    // The search clause is skipped when query is empty; otherwise a code matches when query
    // appears in the exportBytes reinterpreted as text or in rawValue, using instr, which is
    // case-sensitive; with query "0104", a rawValue containing "0104" anywhere matches.
    val _sql: String = """
        |
        |        SELECT i.* FROM chz_code_info i JOIN scanned_codes c ON c.id = i.codeId
        |        WHERE c.sessionId = ?
        |        AND (? = '' OR instr(CAST(c.exportBytes AS TEXT), ?) > 0
        |            OR instr(COALESCE(c.rawValue, ''), ?) > 0)
        |        ORDER BY c.id DESC LIMIT ?
        |    
        """.trimMargin()
    // Both tables are watched because the join and the search read scanned_codes while the
    // returned rows come from chz_code_info.
    return createFlow(__db, false, arrayOf("chz_code_info", "scanned_codes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        _argIndex = 2
        // The same query string is bound at three placeholders because the SQL uses it three
        // times: once for the empty check and once for each instr call.
        _stmt.bindText(_argIndex, query)
        _argIndex = 3
        _stmt.bindText(_argIndex, query)
        _argIndex = 4
        _stmt.bindText(_argIndex, query)
        _argIndex = 5
        // limit goes into LIMIT; in SQLite a negative LIMIT means no upper bound, while 0 returns
        // no rows.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfCodeId: Int = getColumnIndexOrThrow(_stmt, "codeId")
        val _columnIndexOfRequestedCis: Int = getColumnIndexOrThrow(_stmt, "requestedCis")
        val _columnIndexOfProductName: Int = getColumnIndexOrThrow(_stmt, "productName")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfStatusEx: Int = getColumnIndexOrThrow(_stmt, "statusEx")
        val _columnIndexOfOwnerName: Int = getColumnIndexOrThrow(_stmt, "ownerName")
        val _columnIndexOfOwnerInn: Int = getColumnIndexOrThrow(_stmt, "ownerInn")
        val _columnIndexOfGtin: Int = getColumnIndexOrThrow(_stmt, "gtin")
        val _columnIndexOfTnVedEaes: Int = getColumnIndexOrThrow(_stmt, "tnVedEaes")
        val _columnIndexOfTnVedEaesGroup: Int = getColumnIndexOrThrow(_stmt, "tnVedEaesGroup")
        val _columnIndexOfLastSuccessAt: Int = getColumnIndexOrThrow(_stmt, "lastSuccessAt")
        val _columnIndexOfLastAttemptAt: Int = getColumnIndexOrThrow(_stmt, "lastAttemptAt")
        val _columnIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "errorCode")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfBrand: Int = getColumnIndexOrThrow(_stmt, "brand")
        val _columnIndexOfProductGroup: Int = getColumnIndexOrThrow(_stmt, "productGroup")
        val _columnIndexOfProductGroupId: Int = getColumnIndexOrThrow(_stmt, "productGroupId")
        val _columnIndexOfProducerName: Int = getColumnIndexOrThrow(_stmt, "producerName")
        val _columnIndexOfProducerInn: Int = getColumnIndexOrThrow(_stmt, "producerInn")
        val _columnIndexOfManufacturerName: Int = getColumnIndexOrThrow(_stmt, "manufacturerName")
        val _columnIndexOfManufacturerInn: Int = getColumnIndexOrThrow(_stmt, "manufacturerInn")
        val _columnIndexOfImporterName: Int = getColumnIndexOrThrow(_stmt, "importerName")
        val _columnIndexOfImporterInn: Int = getColumnIndexOrThrow(_stmt, "importerInn")
        val _columnIndexOfApplicationDate: Int = getColumnIndexOrThrow(_stmt, "applicationDate")
        val _columnIndexOfProducedDate: Int = getColumnIndexOrThrow(_stmt, "producedDate")
        val _columnIndexOfIntroducedDate: Int = getColumnIndexOrThrow(_stmt, "introducedDate")
        val _columnIndexOfEmissionDate: Int = getColumnIndexOrThrow(_stmt, "emissionDate")
        val _columnIndexOfExpirationDate: Int = getColumnIndexOrThrow(_stmt, "expirationDate")
        val _columnIndexOfWithdrawReason: Int = getColumnIndexOrThrow(_stmt, "withdrawReason")
        val _columnIndexOfWithdrawReasonOther: Int = getColumnIndexOrThrow(_stmt,
            "withdrawReasonOther")
        val _columnIndexOfOgvs: Int = getColumnIndexOrThrow(_stmt, "ogvs")
        val _columnIndexOfMarkWithdraw: Int = getColumnIndexOrThrow(_stmt, "markWithdraw")
        val _columnIndexOfIsMultipleSales: Int = getColumnIndexOrThrow(_stmt, "isMultipleSales")
        val _columnIndexOfCertDocs: Int = getColumnIndexOrThrow(_stmt, "certDocs")
        val _columnIndexOfExpirationDates: Int = getColumnIndexOrThrow(_stmt, "expirationDates")
        val _columnIndexOfPartialInnerUnitCount: Int = getColumnIndexOrThrow(_stmt,
            "partialInnerUnitCount")
        val _columnIndexOfPartialSoldUnitCount: Int = getColumnIndexOrThrow(_stmt,
            "partialSoldUnitCount")
        val _columnIndexOfPartialRest: Int = getColumnIndexOrThrow(_stmt, "partialRest")
        val _columnIndexOfPartialCorrectRest: Int = getColumnIndexOrThrow(_stmt, "partialCorrectRest")
        val _columnIndexOfNkCardCount: Int = getColumnIndexOrThrow(_stmt, "nkCardCount")
        val _columnIndexOfNkCheckedAt: Int = getColumnIndexOrThrow(_stmt, "nkCheckedAt")
        val _columnIndexOfInfoSource: Int = getColumnIndexOrThrow(_stmt, "infoSource")
        val _columnIndexOfOverviewJson: Int = getColumnIndexOrThrow(_stmt, "overviewJson")
        // Result rows keep the ORDER BY c.id DESC order of the query.
        val _result: MutableList<ChzCodeInfo> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChzCodeInfo
          val _tmpCodeId: Long
          _tmpCodeId = _stmt.getLong(_columnIndexOfCodeId)
          val _tmpRequestedCis: String?
          if (_stmt.isNull(_columnIndexOfRequestedCis)) {
            _tmpRequestedCis = null
          } else {
            _tmpRequestedCis = _stmt.getText(_columnIndexOfRequestedCis)
          }
          val _tmpProductName: String?
          if (_stmt.isNull(_columnIndexOfProductName)) {
            _tmpProductName = null
          } else {
            _tmpProductName = _stmt.getText(_columnIndexOfProductName)
          }
          val _tmpStatus: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          }
          val _tmpStatusEx: String?
          if (_stmt.isNull(_columnIndexOfStatusEx)) {
            _tmpStatusEx = null
          } else {
            _tmpStatusEx = _stmt.getText(_columnIndexOfStatusEx)
          }
          val _tmpOwnerName: String?
          if (_stmt.isNull(_columnIndexOfOwnerName)) {
            _tmpOwnerName = null
          } else {
            _tmpOwnerName = _stmt.getText(_columnIndexOfOwnerName)
          }
          val _tmpOwnerInn: String?
          if (_stmt.isNull(_columnIndexOfOwnerInn)) {
            _tmpOwnerInn = null
          } else {
            _tmpOwnerInn = _stmt.getText(_columnIndexOfOwnerInn)
          }
          val _tmpGtin: String?
          if (_stmt.isNull(_columnIndexOfGtin)) {
            _tmpGtin = null
          } else {
            _tmpGtin = _stmt.getText(_columnIndexOfGtin)
          }
          val _tmpTnVedEaes: String?
          if (_stmt.isNull(_columnIndexOfTnVedEaes)) {
            _tmpTnVedEaes = null
          } else {
            _tmpTnVedEaes = _stmt.getText(_columnIndexOfTnVedEaes)
          }
          val _tmpTnVedEaesGroup: String?
          if (_stmt.isNull(_columnIndexOfTnVedEaesGroup)) {
            _tmpTnVedEaesGroup = null
          } else {
            _tmpTnVedEaesGroup = _stmt.getText(_columnIndexOfTnVedEaesGroup)
          }
          val _tmpLastSuccessAt: Long?
          if (_stmt.isNull(_columnIndexOfLastSuccessAt)) {
            _tmpLastSuccessAt = null
          } else {
            _tmpLastSuccessAt = _stmt.getLong(_columnIndexOfLastSuccessAt)
          }
          val _tmpLastAttemptAt: Long
          _tmpLastAttemptAt = _stmt.getLong(_columnIndexOfLastAttemptAt)
          val _tmpErrorCode: String?
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null
          } else {
            _tmpErrorCode = _stmt.getText(_columnIndexOfErrorCode)
          }
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpBrand: String?
          if (_stmt.isNull(_columnIndexOfBrand)) {
            _tmpBrand = null
          } else {
            _tmpBrand = _stmt.getText(_columnIndexOfBrand)
          }
          val _tmpProductGroup: String?
          if (_stmt.isNull(_columnIndexOfProductGroup)) {
            _tmpProductGroup = null
          } else {
            _tmpProductGroup = _stmt.getText(_columnIndexOfProductGroup)
          }
          val _tmpProductGroupId: Long?
          if (_stmt.isNull(_columnIndexOfProductGroupId)) {
            _tmpProductGroupId = null
          } else {
            _tmpProductGroupId = _stmt.getLong(_columnIndexOfProductGroupId)
          }
          val _tmpProducerName: String?
          if (_stmt.isNull(_columnIndexOfProducerName)) {
            _tmpProducerName = null
          } else {
            _tmpProducerName = _stmt.getText(_columnIndexOfProducerName)
          }
          val _tmpProducerInn: String?
          if (_stmt.isNull(_columnIndexOfProducerInn)) {
            _tmpProducerInn = null
          } else {
            _tmpProducerInn = _stmt.getText(_columnIndexOfProducerInn)
          }
          val _tmpManufacturerName: String?
          if (_stmt.isNull(_columnIndexOfManufacturerName)) {
            _tmpManufacturerName = null
          } else {
            _tmpManufacturerName = _stmt.getText(_columnIndexOfManufacturerName)
          }
          val _tmpManufacturerInn: String?
          if (_stmt.isNull(_columnIndexOfManufacturerInn)) {
            _tmpManufacturerInn = null
          } else {
            _tmpManufacturerInn = _stmt.getText(_columnIndexOfManufacturerInn)
          }
          val _tmpImporterName: String?
          if (_stmt.isNull(_columnIndexOfImporterName)) {
            _tmpImporterName = null
          } else {
            _tmpImporterName = _stmt.getText(_columnIndexOfImporterName)
          }
          val _tmpImporterInn: String?
          if (_stmt.isNull(_columnIndexOfImporterInn)) {
            _tmpImporterInn = null
          } else {
            _tmpImporterInn = _stmt.getText(_columnIndexOfImporterInn)
          }
          val _tmpApplicationDate: String?
          if (_stmt.isNull(_columnIndexOfApplicationDate)) {
            _tmpApplicationDate = null
          } else {
            _tmpApplicationDate = _stmt.getText(_columnIndexOfApplicationDate)
          }
          val _tmpProducedDate: String?
          if (_stmt.isNull(_columnIndexOfProducedDate)) {
            _tmpProducedDate = null
          } else {
            _tmpProducedDate = _stmt.getText(_columnIndexOfProducedDate)
          }
          val _tmpIntroducedDate: String?
          if (_stmt.isNull(_columnIndexOfIntroducedDate)) {
            _tmpIntroducedDate = null
          } else {
            _tmpIntroducedDate = _stmt.getText(_columnIndexOfIntroducedDate)
          }
          val _tmpEmissionDate: String?
          if (_stmt.isNull(_columnIndexOfEmissionDate)) {
            _tmpEmissionDate = null
          } else {
            _tmpEmissionDate = _stmt.getText(_columnIndexOfEmissionDate)
          }
          val _tmpExpirationDate: String?
          if (_stmt.isNull(_columnIndexOfExpirationDate)) {
            _tmpExpirationDate = null
          } else {
            _tmpExpirationDate = _stmt.getText(_columnIndexOfExpirationDate)
          }
          val _tmpWithdrawReason: String?
          if (_stmt.isNull(_columnIndexOfWithdrawReason)) {
            _tmpWithdrawReason = null
          } else {
            _tmpWithdrawReason = _stmt.getText(_columnIndexOfWithdrawReason)
          }
          val _tmpWithdrawReasonOther: String?
          if (_stmt.isNull(_columnIndexOfWithdrawReasonOther)) {
            _tmpWithdrawReasonOther = null
          } else {
            _tmpWithdrawReasonOther = _stmt.getText(_columnIndexOfWithdrawReasonOther)
          }
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfOgvs)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfOgvs)
          }
          // List columns are converted here just as in observeCode, so rows from this flow and
          // from observeCode carry equal list values for the same stored text.
          val _tmpOgvs: List<String>? = __chzInfoConverters.stringsFromStorage(_tmp)
          val _tmpMarkWithdraw: Boolean?
          val _tmp_1: Int?
          if (_stmt.isNull(_columnIndexOfMarkWithdraw)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfMarkWithdraw).toInt()
          }
          _tmpMarkWithdraw = _tmp_1?.let { it != 0 }
          val _tmpIsMultipleSales: Boolean?
          val _tmp_2: Int?
          if (_stmt.isNull(_columnIndexOfIsMultipleSales)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfIsMultipleSales).toInt()
          }
          _tmpIsMultipleSales = _tmp_2?.let { it != 0 }
          val _tmpCertDocs: List<ChzCertificate>?
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfCertDocs)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfCertDocs)
          }
          _tmpCertDocs = __chzInfoConverters.certificatesFromStorage(_tmp_3)
          val _tmpExpirationDates: List<String>?
          val _tmp_4: String?
          if (_stmt.isNull(_columnIndexOfExpirationDates)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfExpirationDates)
          }
          _tmpExpirationDates = __chzInfoConverters.stringsFromStorage(_tmp_4)
          val _tmpPartialInnerUnitCount: String?
          if (_stmt.isNull(_columnIndexOfPartialInnerUnitCount)) {
            _tmpPartialInnerUnitCount = null
          } else {
            _tmpPartialInnerUnitCount = _stmt.getText(_columnIndexOfPartialInnerUnitCount)
          }
          val _tmpPartialSoldUnitCount: String?
          if (_stmt.isNull(_columnIndexOfPartialSoldUnitCount)) {
            _tmpPartialSoldUnitCount = null
          } else {
            _tmpPartialSoldUnitCount = _stmt.getText(_columnIndexOfPartialSoldUnitCount)
          }
          val _tmpPartialRest: String?
          if (_stmt.isNull(_columnIndexOfPartialRest)) {
            _tmpPartialRest = null
          } else {
            _tmpPartialRest = _stmt.getText(_columnIndexOfPartialRest)
          }
          val _tmpPartialCorrectRest: Boolean?
          val _tmp_5: Int?
          if (_stmt.isNull(_columnIndexOfPartialCorrectRest)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getLong(_columnIndexOfPartialCorrectRest).toInt()
          }
          _tmpPartialCorrectRest = _tmp_5?.let { it != 0 }
          val _tmpNkCardCount: Int?
          if (_stmt.isNull(_columnIndexOfNkCardCount)) {
            _tmpNkCardCount = null
          } else {
            _tmpNkCardCount = _stmt.getLong(_columnIndexOfNkCardCount).toInt()
          }
          val _tmpNkCheckedAt: Long?
          if (_stmt.isNull(_columnIndexOfNkCheckedAt)) {
            _tmpNkCheckedAt = null
          } else {
            _tmpNkCheckedAt = _stmt.getLong(_columnIndexOfNkCheckedAt)
          }
          val _tmpInfoSource: String
          _tmpInfoSource = _stmt.getText(_columnIndexOfInfoSource)
          val _tmpOverviewJson: String?
          if (_stmt.isNull(_columnIndexOfOverviewJson)) {
            _tmpOverviewJson = null
          } else {
            _tmpOverviewJson = _stmt.getText(_columnIndexOfOverviewJson)
          }
          // One entity per row, with the same positional argument order as every other ChzCodeInfo
          // reader in this class.
          _item = ChzCodeInfo(_tmpCodeId,_tmpRequestedCis,_tmpProductName,_tmpStatus,_tmpStatusEx,_tmpOwnerName,_tmpOwnerInn,_tmpGtin,_tmpTnVedEaes,_tmpTnVedEaesGroup,_tmpLastSuccessAt,_tmpLastAttemptAt,_tmpErrorCode,_tmpErrorMessage,_tmpBrand,_tmpProductGroup,_tmpProductGroupId,_tmpProducerName,_tmpProducerInn,_tmpManufacturerName,_tmpManufacturerInn,_tmpImporterName,_tmpImporterInn,_tmpApplicationDate,_tmpProducedDate,_tmpIntroducedDate,_tmpEmissionDate,_tmpExpirationDate,_tmpWithdrawReason,_tmpWithdrawReasonOther,_tmpOgvs,_tmpMarkWithdraw,_tmpIsMultipleSales,_tmpCertDocs,_tmpExpirationDates,_tmpPartialInnerUnitCount,_tmpPartialSoldUnitCount,_tmpPartialRest,_tmpPartialCorrectRest,_tmpNkCardCount,_tmpNkCheckedAt,_tmpInfoSource,_tmpOverviewJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Like observe, but can also keep only codes of one category: filter 0 returns every matching
   * code, while 1, 2, 3 or 4 returns only codes whose computed category equals that number.
   */
  public override fun observeVisible(
    sessionId: Long,
    limit: Int,
    query: String,
    filter: Int,
  ): Flow<List<ChzCodeInfo>> {
    // The inner query picks code ids: it filters by session and search, computes a category per
    // code and compares it with filter, then takes the newest limit ids; the outer query returns
    // the information rows for those ids ordered by codeId descending.
    val _sql: String = """
        |SELECT info.* FROM chz_code_info info WHERE info.codeId IN (SELECT c.id 
        |    FROM scanned_codes c LEFT JOIN chz_code_info i ON i.codeId = c.id
        |    WHERE c.sessionId = ?
        |        AND (? = '' OR instr(CAST(c.exportBytes AS TEXT), ?) > 0
        |            OR instr(COALESCE(c.rawValue, ''), ?) > 0)
        | AND (? = 0 OR (
        |    CASE
        |        WHEN i.codeId IS NULL OR i.lastSuccessAt IS NULL OR i.errorCode IS NOT NULL
        |            OR TRIM(COALESCE(i.status, '')) = '' THEN 3
        |        WHEN i.status IN ('RETIRED', 'WITHDRAWN', 'WRITTEN_OFF', 'DISAGGREGATION',
        |                'DISAGGREGATED', 'APPLIED_NOT_PAID', 'BLOCKED', 'ANNULLED', 'CANCELLED')
        |            OR i.statusEx IN ('IN_GRAY_ZONE', 'RESERVED_NOT_USED', 'LOST_INVENTORY',
        |                'RETIRED_CANCELLATION', 'FTS_RESPOND_NOT_OK', 'EAS_RESPOND_NOT_OK',
        |                'LOAN_RETIRED', 'REMARK_RETIRED')
        |            OR (i.ogvs IS NOT NULL AND TRIM(i.ogvs) NOT IN ('', '[]', 'null')) THEN 2
        |        WHEN i.status = 'INTRODUCED' THEN 1
        |        ELSE 4
        |    END
        |) = ?) ORDER BY c.id DESC LIMIT ?) ORDER BY info.codeId DESC
        """.trimMargin()
    // The CASE is checked top to bottom and the first true branch wins: a code with status
    // INTRODUCED but a non-null errorCode gets 3, not 1, and an INTRODUCED code whose ogvs text is
    // a non-empty list gets 2; only rows that pass the first two branches and are INTRODUCED get
    // 1, and everything left gets 4.
    return createFlow(__db, false, arrayOf("chz_code_info", "scanned_codes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        _argIndex = 2
        _stmt.bindText(_argIndex, query)
        _argIndex = 3
        _stmt.bindText(_argIndex, query)
        _argIndex = 4
        _stmt.bindText(_argIndex, query)
        _argIndex = 5
        // filter is bound twice: index 5 feeds the "? = 0" shortcut that disables category
        // filtering, index 6 is compared with the computed category.
        _stmt.bindLong(_argIndex, filter.toLong())
        _argIndex = 6
        // The LEFT JOIN in the inner query lets codes without information reach category 3, yet
        // the outer select reads chz_code_info only, so such codes are dropped from the final
        // list; with filter 3 the list can be shorter than the noData count shown by
        // observeFilterCounts.
        _stmt.bindLong(_argIndex, filter.toLong())
        _argIndex = 7
        // LIMIT applies to the inner list of code ids before the outer select, so the result can
        // hold fewer than limit rows when some of those codes have no information.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfCodeId: Int = getColumnIndexOrThrow(_stmt, "codeId")
        val _columnIndexOfRequestedCis: Int = getColumnIndexOrThrow(_stmt, "requestedCis")
        val _columnIndexOfProductName: Int = getColumnIndexOrThrow(_stmt, "productName")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfStatusEx: Int = getColumnIndexOrThrow(_stmt, "statusEx")
        val _columnIndexOfOwnerName: Int = getColumnIndexOrThrow(_stmt, "ownerName")
        val _columnIndexOfOwnerInn: Int = getColumnIndexOrThrow(_stmt, "ownerInn")
        val _columnIndexOfGtin: Int = getColumnIndexOrThrow(_stmt, "gtin")
        val _columnIndexOfTnVedEaes: Int = getColumnIndexOrThrow(_stmt, "tnVedEaes")
        val _columnIndexOfTnVedEaesGroup: Int = getColumnIndexOrThrow(_stmt, "tnVedEaesGroup")
        val _columnIndexOfLastSuccessAt: Int = getColumnIndexOrThrow(_stmt, "lastSuccessAt")
        val _columnIndexOfLastAttemptAt: Int = getColumnIndexOrThrow(_stmt, "lastAttemptAt")
        val _columnIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "errorCode")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfBrand: Int = getColumnIndexOrThrow(_stmt, "brand")
        val _columnIndexOfProductGroup: Int = getColumnIndexOrThrow(_stmt, "productGroup")
        val _columnIndexOfProductGroupId: Int = getColumnIndexOrThrow(_stmt, "productGroupId")
        val _columnIndexOfProducerName: Int = getColumnIndexOrThrow(_stmt, "producerName")
        val _columnIndexOfProducerInn: Int = getColumnIndexOrThrow(_stmt, "producerInn")
        val _columnIndexOfManufacturerName: Int = getColumnIndexOrThrow(_stmt, "manufacturerName")
        val _columnIndexOfManufacturerInn: Int = getColumnIndexOrThrow(_stmt, "manufacturerInn")
        val _columnIndexOfImporterName: Int = getColumnIndexOrThrow(_stmt, "importerName")
        val _columnIndexOfImporterInn: Int = getColumnIndexOrThrow(_stmt, "importerInn")
        val _columnIndexOfApplicationDate: Int = getColumnIndexOrThrow(_stmt, "applicationDate")
        val _columnIndexOfProducedDate: Int = getColumnIndexOrThrow(_stmt, "producedDate")
        val _columnIndexOfIntroducedDate: Int = getColumnIndexOrThrow(_stmt, "introducedDate")
        val _columnIndexOfEmissionDate: Int = getColumnIndexOrThrow(_stmt, "emissionDate")
        val _columnIndexOfExpirationDate: Int = getColumnIndexOrThrow(_stmt, "expirationDate")
        val _columnIndexOfWithdrawReason: Int = getColumnIndexOrThrow(_stmt, "withdrawReason")
        val _columnIndexOfWithdrawReasonOther: Int = getColumnIndexOrThrow(_stmt,
            "withdrawReasonOther")
        val _columnIndexOfOgvs: Int = getColumnIndexOrThrow(_stmt, "ogvs")
        val _columnIndexOfMarkWithdraw: Int = getColumnIndexOrThrow(_stmt, "markWithdraw")
        val _columnIndexOfIsMultipleSales: Int = getColumnIndexOrThrow(_stmt, "isMultipleSales")
        val _columnIndexOfCertDocs: Int = getColumnIndexOrThrow(_stmt, "certDocs")
        val _columnIndexOfExpirationDates: Int = getColumnIndexOrThrow(_stmt, "expirationDates")
        val _columnIndexOfPartialInnerUnitCount: Int = getColumnIndexOrThrow(_stmt,
            "partialInnerUnitCount")
        val _columnIndexOfPartialSoldUnitCount: Int = getColumnIndexOrThrow(_stmt,
            "partialSoldUnitCount")
        val _columnIndexOfPartialRest: Int = getColumnIndexOrThrow(_stmt, "partialRest")
        val _columnIndexOfPartialCorrectRest: Int = getColumnIndexOrThrow(_stmt, "partialCorrectRest")
        val _columnIndexOfNkCardCount: Int = getColumnIndexOrThrow(_stmt, "nkCardCount")
        val _columnIndexOfNkCheckedAt: Int = getColumnIndexOrThrow(_stmt, "nkCheckedAt")
        val _columnIndexOfInfoSource: Int = getColumnIndexOrThrow(_stmt, "infoSource")
        val _columnIndexOfOverviewJson: Int = getColumnIndexOrThrow(_stmt, "overviewJson")
        // Rows are collected in the outer query's order, codeId descending.
        val _result: MutableList<ChzCodeInfo> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChzCodeInfo
          val _tmpCodeId: Long
          _tmpCodeId = _stmt.getLong(_columnIndexOfCodeId)
          val _tmpRequestedCis: String?
          if (_stmt.isNull(_columnIndexOfRequestedCis)) {
            _tmpRequestedCis = null
          } else {
            _tmpRequestedCis = _stmt.getText(_columnIndexOfRequestedCis)
          }
          val _tmpProductName: String?
          if (_stmt.isNull(_columnIndexOfProductName)) {
            _tmpProductName = null
          } else {
            _tmpProductName = _stmt.getText(_columnIndexOfProductName)
          }
          val _tmpStatus: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          }
          val _tmpStatusEx: String?
          if (_stmt.isNull(_columnIndexOfStatusEx)) {
            _tmpStatusEx = null
          } else {
            _tmpStatusEx = _stmt.getText(_columnIndexOfStatusEx)
          }
          val _tmpOwnerName: String?
          if (_stmt.isNull(_columnIndexOfOwnerName)) {
            _tmpOwnerName = null
          } else {
            _tmpOwnerName = _stmt.getText(_columnIndexOfOwnerName)
          }
          val _tmpOwnerInn: String?
          if (_stmt.isNull(_columnIndexOfOwnerInn)) {
            _tmpOwnerInn = null
          } else {
            _tmpOwnerInn = _stmt.getText(_columnIndexOfOwnerInn)
          }
          val _tmpGtin: String?
          if (_stmt.isNull(_columnIndexOfGtin)) {
            _tmpGtin = null
          } else {
            _tmpGtin = _stmt.getText(_columnIndexOfGtin)
          }
          val _tmpTnVedEaes: String?
          if (_stmt.isNull(_columnIndexOfTnVedEaes)) {
            _tmpTnVedEaes = null
          } else {
            _tmpTnVedEaes = _stmt.getText(_columnIndexOfTnVedEaes)
          }
          val _tmpTnVedEaesGroup: String?
          if (_stmt.isNull(_columnIndexOfTnVedEaesGroup)) {
            _tmpTnVedEaesGroup = null
          } else {
            _tmpTnVedEaesGroup = _stmt.getText(_columnIndexOfTnVedEaesGroup)
          }
          val _tmpLastSuccessAt: Long?
          if (_stmt.isNull(_columnIndexOfLastSuccessAt)) {
            _tmpLastSuccessAt = null
          } else {
            _tmpLastSuccessAt = _stmt.getLong(_columnIndexOfLastSuccessAt)
          }
          val _tmpLastAttemptAt: Long
          _tmpLastAttemptAt = _stmt.getLong(_columnIndexOfLastAttemptAt)
          val _tmpErrorCode: String?
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null
          } else {
            _tmpErrorCode = _stmt.getText(_columnIndexOfErrorCode)
          }
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpBrand: String?
          if (_stmt.isNull(_columnIndexOfBrand)) {
            _tmpBrand = null
          } else {
            _tmpBrand = _stmt.getText(_columnIndexOfBrand)
          }
          val _tmpProductGroup: String?
          if (_stmt.isNull(_columnIndexOfProductGroup)) {
            _tmpProductGroup = null
          } else {
            _tmpProductGroup = _stmt.getText(_columnIndexOfProductGroup)
          }
          val _tmpProductGroupId: Long?
          if (_stmt.isNull(_columnIndexOfProductGroupId)) {
            _tmpProductGroupId = null
          } else {
            _tmpProductGroupId = _stmt.getLong(_columnIndexOfProductGroupId)
          }
          val _tmpProducerName: String?
          if (_stmt.isNull(_columnIndexOfProducerName)) {
            _tmpProducerName = null
          } else {
            _tmpProducerName = _stmt.getText(_columnIndexOfProducerName)
          }
          val _tmpProducerInn: String?
          if (_stmt.isNull(_columnIndexOfProducerInn)) {
            _tmpProducerInn = null
          } else {
            _tmpProducerInn = _stmt.getText(_columnIndexOfProducerInn)
          }
          val _tmpManufacturerName: String?
          if (_stmt.isNull(_columnIndexOfManufacturerName)) {
            _tmpManufacturerName = null
          } else {
            _tmpManufacturerName = _stmt.getText(_columnIndexOfManufacturerName)
          }
          val _tmpManufacturerInn: String?
          if (_stmt.isNull(_columnIndexOfManufacturerInn)) {
            _tmpManufacturerInn = null
          } else {
            _tmpManufacturerInn = _stmt.getText(_columnIndexOfManufacturerInn)
          }
          val _tmpImporterName: String?
          if (_stmt.isNull(_columnIndexOfImporterName)) {
            _tmpImporterName = null
          } else {
            _tmpImporterName = _stmt.getText(_columnIndexOfImporterName)
          }
          val _tmpImporterInn: String?
          if (_stmt.isNull(_columnIndexOfImporterInn)) {
            _tmpImporterInn = null
          } else {
            _tmpImporterInn = _stmt.getText(_columnIndexOfImporterInn)
          }
          val _tmpApplicationDate: String?
          if (_stmt.isNull(_columnIndexOfApplicationDate)) {
            _tmpApplicationDate = null
          } else {
            _tmpApplicationDate = _stmt.getText(_columnIndexOfApplicationDate)
          }
          val _tmpProducedDate: String?
          if (_stmt.isNull(_columnIndexOfProducedDate)) {
            _tmpProducedDate = null
          } else {
            _tmpProducedDate = _stmt.getText(_columnIndexOfProducedDate)
          }
          val _tmpIntroducedDate: String?
          if (_stmt.isNull(_columnIndexOfIntroducedDate)) {
            _tmpIntroducedDate = null
          } else {
            _tmpIntroducedDate = _stmt.getText(_columnIndexOfIntroducedDate)
          }
          val _tmpEmissionDate: String?
          if (_stmt.isNull(_columnIndexOfEmissionDate)) {
            _tmpEmissionDate = null
          } else {
            _tmpEmissionDate = _stmt.getText(_columnIndexOfEmissionDate)
          }
          val _tmpExpirationDate: String?
          if (_stmt.isNull(_columnIndexOfExpirationDate)) {
            _tmpExpirationDate = null
          } else {
            _tmpExpirationDate = _stmt.getText(_columnIndexOfExpirationDate)
          }
          val _tmpWithdrawReason: String?
          if (_stmt.isNull(_columnIndexOfWithdrawReason)) {
            _tmpWithdrawReason = null
          } else {
            _tmpWithdrawReason = _stmt.getText(_columnIndexOfWithdrawReason)
          }
          val _tmpWithdrawReasonOther: String?
          if (_stmt.isNull(_columnIndexOfWithdrawReasonOther)) {
            _tmpWithdrawReasonOther = null
          } else {
            _tmpWithdrawReasonOther = _stmt.getText(_columnIndexOfWithdrawReasonOther)
          }
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfOgvs)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfOgvs)
          }
          val _tmpOgvs: List<String>? = __chzInfoConverters.stringsFromStorage(_tmp)
          val _tmpMarkWithdraw: Boolean?
          val _tmp_1: Int?
          if (_stmt.isNull(_columnIndexOfMarkWithdraw)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfMarkWithdraw).toInt()
          }
          _tmpMarkWithdraw = _tmp_1?.let { it != 0 }
          val _tmpIsMultipleSales: Boolean?
          val _tmp_2: Int?
          if (_stmt.isNull(_columnIndexOfIsMultipleSales)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfIsMultipleSales).toInt()
          }
          _tmpIsMultipleSales = _tmp_2?.let { it != 0 }
          val _tmpCertDocs: List<ChzCertificate>?
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfCertDocs)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfCertDocs)
          }
          _tmpCertDocs = __chzInfoConverters.certificatesFromStorage(_tmp_3)
          val _tmpExpirationDates: List<String>?
          val _tmp_4: String?
          if (_stmt.isNull(_columnIndexOfExpirationDates)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfExpirationDates)
          }
          _tmpExpirationDates = __chzInfoConverters.stringsFromStorage(_tmp_4)
          val _tmpPartialInnerUnitCount: String?
          if (_stmt.isNull(_columnIndexOfPartialInnerUnitCount)) {
            _tmpPartialInnerUnitCount = null
          } else {
            _tmpPartialInnerUnitCount = _stmt.getText(_columnIndexOfPartialInnerUnitCount)
          }
          val _tmpPartialSoldUnitCount: String?
          if (_stmt.isNull(_columnIndexOfPartialSoldUnitCount)) {
            _tmpPartialSoldUnitCount = null
          } else {
            _tmpPartialSoldUnitCount = _stmt.getText(_columnIndexOfPartialSoldUnitCount)
          }
          val _tmpPartialRest: String?
          if (_stmt.isNull(_columnIndexOfPartialRest)) {
            _tmpPartialRest = null
          } else {
            _tmpPartialRest = _stmt.getText(_columnIndexOfPartialRest)
          }
          val _tmpPartialCorrectRest: Boolean?
          val _tmp_5: Int?
          if (_stmt.isNull(_columnIndexOfPartialCorrectRest)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getLong(_columnIndexOfPartialCorrectRest).toInt()
          }
          _tmpPartialCorrectRest = _tmp_5?.let { it != 0 }
          val _tmpNkCardCount: Int?
          if (_stmt.isNull(_columnIndexOfNkCardCount)) {
            _tmpNkCardCount = null
          } else {
            _tmpNkCardCount = _stmt.getLong(_columnIndexOfNkCardCount).toInt()
          }
          val _tmpNkCheckedAt: Long?
          if (_stmt.isNull(_columnIndexOfNkCheckedAt)) {
            _tmpNkCheckedAt = null
          } else {
            _tmpNkCheckedAt = _stmt.getLong(_columnIndexOfNkCheckedAt)
          }
          val _tmpInfoSource: String
          _tmpInfoSource = _stmt.getText(_columnIndexOfInfoSource)
          val _tmpOverviewJson: String?
          if (_stmt.isNull(_columnIndexOfOverviewJson)) {
            _tmpOverviewJson = null
          } else {
            _tmpOverviewJson = _stmt.getText(_columnIndexOfOverviewJson)
          }
          // Mapping is the same as in observe, so only the row selection differs between the two
          // flows.
          _item = ChzCodeInfo(_tmpCodeId,_tmpRequestedCis,_tmpProductName,_tmpStatus,_tmpStatusEx,_tmpOwnerName,_tmpOwnerInn,_tmpGtin,_tmpTnVedEaes,_tmpTnVedEaesGroup,_tmpLastSuccessAt,_tmpLastAttemptAt,_tmpErrorCode,_tmpErrorMessage,_tmpBrand,_tmpProductGroup,_tmpProductGroupId,_tmpProducerName,_tmpProducerInn,_tmpManufacturerName,_tmpManufacturerInn,_tmpImporterName,_tmpImporterInn,_tmpApplicationDate,_tmpProducedDate,_tmpIntroducedDate,_tmpEmissionDate,_tmpExpirationDate,_tmpWithdrawReason,_tmpWithdrawReasonOther,_tmpOgvs,_tmpMarkWithdraw,_tmpIsMultipleSales,_tmpCertDocs,_tmpExpirationDates,_tmpPartialInnerUnitCount,_tmpPartialSoldUnitCount,_tmpPartialRest,_tmpPartialCorrectRest,_tmpNkCardCount,_tmpNkCheckedAt,_tmpInfoSource,_tmpOverviewJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits one summary row for a session and search string: the number of matching codes and how
   * many fall into categories 1, 2 and 3, plus unchecked and apiErrors tallies; unlike
   * observeVisible it counts codes that have no information row.
   */
  public override fun observeFilterCounts(sessionId: Long, query: String):
      Flow<CollectionFilterCounts> {
    // Worked example for three matching codes: one INTRODUCED with a successful check, one without
    // information, one with errorCode set to a value other than REVIEW_REQUIRED; the result is
    // total 3, inCirculation 1, problematic 0, noData 2, unchecked 1 (the code without
    // information, where errorCode and lastSuccessAt are both NULL), apiErrors 1. Category 4 has
    // no column of its own and equals total minus the three category counts.
    val _sql: String = """
        |SELECT COUNT(*) AS total, COALESCE(SUM(CASE WHEN category = 1 THEN 1 ELSE 0 END), 0) AS inCirculation, COALESCE(SUM(CASE WHEN category = 2 THEN 1 ELSE 0 END), 0) AS problematic, COALESCE(SUM(CASE WHEN category = 3 THEN 1 ELSE 0 END), 0) AS noData, COALESCE(SUM(CASE WHEN errorCode = 'REVIEW_REQUIRED' OR (errorCode IS NULL AND lastSuccessAt IS NULL) THEN 1 ELSE 0 END), 0) AS unchecked, COALESCE(SUM(CASE WHEN errorCode IS NOT NULL AND errorCode != 'REVIEW_REQUIRED' THEN 1 ELSE 0 END), 0) AS apiErrors FROM (SELECT (
        |    CASE
        |        WHEN i.codeId IS NULL OR i.lastSuccessAt IS NULL OR i.errorCode IS NOT NULL
        |            OR TRIM(COALESCE(i.status, '')) = '' THEN 3
        |        WHEN i.status IN ('RETIRED', 'WITHDRAWN', 'WRITTEN_OFF', 'DISAGGREGATION',
        |                'DISAGGREGATED', 'APPLIED_NOT_PAID', 'BLOCKED', 'ANNULLED', 'CANCELLED')
        |            OR i.statusEx IN ('IN_GRAY_ZONE', 'RESERVED_NOT_USED', 'LOST_INVENTORY',
        |                'RETIRED_CANCELLATION', 'FTS_RESPOND_NOT_OK', 'EAS_RESPOND_NOT_OK',
        |                'LOAN_RETIRED', 'REMARK_RETIRED')
        |            OR (i.ogvs IS NOT NULL AND TRIM(i.ogvs) NOT IN ('', '[]', 'null')) THEN 2
        |        WHEN i.status = 'INTRODUCED' THEN 1
        |        ELSE 4
        |    END
        |) AS category, i.errorCode, i.lastSuccessAt 
        |    FROM scanned_codes c LEFT JOIN chz_code_info i ON i.codeId = c.id
        |    WHERE c.sessionId = ?
        |        AND (? = '' OR instr(CAST(c.exportBytes AS TEXT), ?) > 0
        |            OR instr(COALESCE(c.rawValue, ''), ?) > 0)
        |)
        """.trimMargin()
    // The listed tables are the same two as in observeVisible, in a different order, which does
    // not change which writes re-run the query.
    return createFlow(__db, false, arrayOf("scanned_codes", "chz_code_info")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        _argIndex = 2
        // The search string is bound three times, exactly as in observe and observeVisible, so all
        // three see the same set of matching codes.
        _stmt.bindText(_argIndex, query)
        _argIndex = 3
        _stmt.bindText(_argIndex, query)
        _argIndex = 4
        _stmt.bindText(_argIndex, query)
        // The aggregate query has no GROUP BY, so it returns exactly one row even when no code
        // matches; COALESCE turns the NULL that SUM gives over zero rows into 0.
        val _result: CollectionFilterCounts
        if (_stmt.step()) {
          val _tmpTotal: Long
          // Columns are read by position: 0 total, 1 inCirculation, 2 problematic, 3 noData, 4
          // unchecked, 5 apiErrors, in the order of the SELECT list.
          _tmpTotal = _stmt.getLong(0)
          val _tmpInCirculation: Long
          _tmpInCirculation = _stmt.getLong(1)
          val _tmpProblematic: Long
          _tmpProblematic = _stmt.getLong(2)
          val _tmpNoData: Long
          _tmpNoData = _stmt.getLong(3)
          val _tmpUnchecked: Long
          _tmpUnchecked = _stmt.getLong(4)
          val _tmpApiErrors: Long
          _tmpApiErrors = _stmt.getLong(5)
          // The six counts are passed positionally and must follow the CollectionFilterCounts
          // constructor order.
          _result = CollectionFilterCounts(_tmpTotal,_tmpInCirculation,_tmpProblematic,_tmpNoData,_tmpUnchecked,_tmpApiErrors)
        } else {
          // Reached only if the single aggregate row were missing, which the query shape rules
          // out; the error stops the flow instead of emitting a made-up object.
          error("The query result was empty, but expected a single row to return a NON-NULL object of type 'ru.welronia.markscanner.CollectionFilterCounts'.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the largest code id in a session, or 0 for a session with no codes; passing it to
   * count and page fixes an upper bound, so codes added later with larger ids stay outside that
   * pass.
   */
  public override suspend fun upperId(sessionId: Long): Long {
    // MAX over no rows is NULL, which COALESCE turns into 0.
    val _sql: String = "SELECT COALESCE(MAX(id), 0) FROM scanned_codes WHERE sessionId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        val _result: Long
        if (_stmt.step()) {
          // The single aggregate row always exists, so this read supplies the result.
          _result = _stmt.getLong(0)
        } else {
          // Fallback only; the aggregate query returns a row even for an empty session.
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the session's codes with id at most upperId; with upperId from upperId it gives the
   * total number of rows that paging up to that bound will return.
   */
  public override suspend fun count(sessionId: Long, upperId: Long): Long {
    // COUNT(*) returns 0, not NULL, when no code matches.
    val _sql: String = "SELECT COUNT(*) FROM scanned_codes WHERE sessionId = ? AND id <= ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        _argIndex = 2
        // upperId at index 2 caps the count, so rows added after the bound was taken do not change
        // it.
        _stmt.bindLong(_argIndex, upperId)
        val _result: Long
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keyset paging: returns the session's codes with id above afterId and at most upperId, in
   * ascending id order, up to 1000 per call; calling again with afterId set to the last returned
   * id continues, for example afterId 0 then afterId equal to the 1000th row's id, until a call
   * returns fewer than 1000 rows.
   */
  public override suspend fun page(
    sessionId: Long,
    afterId: Long,
    upperId: Long,
  ): List<ScannedCode> {
    // ORDER BY id is what makes the last id of a page a valid afterId for the next; without it
    // rows could be skipped or repeated.
    val _sql: String = """
        |SELECT * FROM scanned_codes WHERE sessionId = ?
        |        AND id > ? AND id <= ? ORDER BY id LIMIT 1000
        """.trimMargin()
    // Each page is a separate read, so rows deleted between calls disappear from later pages.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        _argIndex = 2
        // afterId is exclusive and upperId inclusive: afterId 5 and upperId 9 cover ids 6 to 9.
        _stmt.bindLong(_argIndex, afterId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, upperId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfScannedAt: Int = getColumnIndexOrThrow(_stmt, "scannedAt")
        val _columnIndexOfRawValue: Int = getColumnIndexOrThrow(_stmt, "rawValue")
        val _columnIndexOfRawBytes: Int = getColumnIndexOrThrow(_stmt, "rawBytes")
        val _columnIndexOfExportBytes: Int = getColumnIndexOrThrow(_stmt, "exportBytes")
        val _columnIndexOfIdentityKey: Int = getColumnIndexOrThrow(_stmt, "identityKey")
        val _columnIndexOfDecoder: Int = getColumnIndexOrThrow(_stmt, "decoder")
        val _columnIndexOfNormalizationRule: Int = getColumnIndexOrThrow(_stmt, "normalizationRule")
        // Rows arrive in ascending id order and are kept in that order.
        val _result: MutableList<ScannedCode> = mutableListOf()
        while (_stmt.step()) {
          val _item: ScannedCode
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSessionId: Long
          _tmpSessionId = _stmt.getLong(_columnIndexOfSessionId)
          val _tmpScannedAt: Long
          _tmpScannedAt = _stmt.getLong(_columnIndexOfScannedAt)
          val _tmpRawValue: String?
          if (_stmt.isNull(_columnIndexOfRawValue)) {
            _tmpRawValue = null
          } else {
            _tmpRawValue = _stmt.getText(_columnIndexOfRawValue)
          }
          val _tmpRawBytes: ByteArray?
          if (_stmt.isNull(_columnIndexOfRawBytes)) {
            _tmpRawBytes = null
          } else {
            _tmpRawBytes = _stmt.getBlob(_columnIndexOfRawBytes)
          }
          val _tmpExportBytes: ByteArray
          _tmpExportBytes = _stmt.getBlob(_columnIndexOfExportBytes)
          val _tmpIdentityKey: String
          _tmpIdentityKey = _stmt.getText(_columnIndexOfIdentityKey)
          val _tmpDecoder: String
          _tmpDecoder = _stmt.getText(_columnIndexOfDecoder)
          val _tmpNormalizationRule: String
          _tmpNormalizationRule = _stmt.getText(_columnIndexOfNormalizationRule)
          _item = ScannedCode(_tmpId,_tmpSessionId,_tmpScannedAt,_tmpRawValue,_tmpRawBytes,_tmpExportBytes,_tmpIdentityKey,_tmpDecoder,_tmpNormalizationRule)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the information rows for the given code ids; ids without a row produce nothing, and
   * with no ORDER BY the row order is left to SQLite.
   */
  public override suspend fun exportForCodes(ids: List<Long>): List<ChzCodeInfo> {
    val _stringBuilder: StringBuilder = StringBuilder()
    // Unlike demoCodesByIds there is no session filter, so any code id in the list is looked up.
    _stringBuilder.append("SELECT * FROM chz_code_info WHERE codeId IN (")
    val _inputSize: Int = ids.size
    // One placeholder per id; an empty list leaves "IN ()", which matches nothing and returns an
    // empty list.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Ids are bound from index 1 because no other parameter precedes the list.
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfCodeId: Int = getColumnIndexOrThrow(_stmt, "codeId")
        val _columnIndexOfRequestedCis: Int = getColumnIndexOrThrow(_stmt, "requestedCis")
        val _columnIndexOfProductName: Int = getColumnIndexOrThrow(_stmt, "productName")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfStatusEx: Int = getColumnIndexOrThrow(_stmt, "statusEx")
        val _columnIndexOfOwnerName: Int = getColumnIndexOrThrow(_stmt, "ownerName")
        val _columnIndexOfOwnerInn: Int = getColumnIndexOrThrow(_stmt, "ownerInn")
        val _columnIndexOfGtin: Int = getColumnIndexOrThrow(_stmt, "gtin")
        val _columnIndexOfTnVedEaes: Int = getColumnIndexOrThrow(_stmt, "tnVedEaes")
        val _columnIndexOfTnVedEaesGroup: Int = getColumnIndexOrThrow(_stmt, "tnVedEaesGroup")
        val _columnIndexOfLastSuccessAt: Int = getColumnIndexOrThrow(_stmt, "lastSuccessAt")
        val _columnIndexOfLastAttemptAt: Int = getColumnIndexOrThrow(_stmt, "lastAttemptAt")
        val _columnIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "errorCode")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfBrand: Int = getColumnIndexOrThrow(_stmt, "brand")
        val _columnIndexOfProductGroup: Int = getColumnIndexOrThrow(_stmt, "productGroup")
        val _columnIndexOfProductGroupId: Int = getColumnIndexOrThrow(_stmt, "productGroupId")
        val _columnIndexOfProducerName: Int = getColumnIndexOrThrow(_stmt, "producerName")
        val _columnIndexOfProducerInn: Int = getColumnIndexOrThrow(_stmt, "producerInn")
        val _columnIndexOfManufacturerName: Int = getColumnIndexOrThrow(_stmt, "manufacturerName")
        val _columnIndexOfManufacturerInn: Int = getColumnIndexOrThrow(_stmt, "manufacturerInn")
        val _columnIndexOfImporterName: Int = getColumnIndexOrThrow(_stmt, "importerName")
        val _columnIndexOfImporterInn: Int = getColumnIndexOrThrow(_stmt, "importerInn")
        val _columnIndexOfApplicationDate: Int = getColumnIndexOrThrow(_stmt, "applicationDate")
        val _columnIndexOfProducedDate: Int = getColumnIndexOrThrow(_stmt, "producedDate")
        val _columnIndexOfIntroducedDate: Int = getColumnIndexOrThrow(_stmt, "introducedDate")
        val _columnIndexOfEmissionDate: Int = getColumnIndexOrThrow(_stmt, "emissionDate")
        val _columnIndexOfExpirationDate: Int = getColumnIndexOrThrow(_stmt, "expirationDate")
        val _columnIndexOfWithdrawReason: Int = getColumnIndexOrThrow(_stmt, "withdrawReason")
        val _columnIndexOfWithdrawReasonOther: Int = getColumnIndexOrThrow(_stmt,
            "withdrawReasonOther")
        val _columnIndexOfOgvs: Int = getColumnIndexOrThrow(_stmt, "ogvs")
        val _columnIndexOfMarkWithdraw: Int = getColumnIndexOrThrow(_stmt, "markWithdraw")
        val _columnIndexOfIsMultipleSales: Int = getColumnIndexOrThrow(_stmt, "isMultipleSales")
        val _columnIndexOfCertDocs: Int = getColumnIndexOrThrow(_stmt, "certDocs")
        val _columnIndexOfExpirationDates: Int = getColumnIndexOrThrow(_stmt, "expirationDates")
        val _columnIndexOfPartialInnerUnitCount: Int = getColumnIndexOrThrow(_stmt,
            "partialInnerUnitCount")
        val _columnIndexOfPartialSoldUnitCount: Int = getColumnIndexOrThrow(_stmt,
            "partialSoldUnitCount")
        val _columnIndexOfPartialRest: Int = getColumnIndexOrThrow(_stmt, "partialRest")
        val _columnIndexOfPartialCorrectRest: Int = getColumnIndexOrThrow(_stmt, "partialCorrectRest")
        val _columnIndexOfNkCardCount: Int = getColumnIndexOrThrow(_stmt, "nkCardCount")
        val _columnIndexOfNkCheckedAt: Int = getColumnIndexOrThrow(_stmt, "nkCheckedAt")
        val _columnIndexOfInfoSource: Int = getColumnIndexOrThrow(_stmt, "infoSource")
        val _columnIndexOfOverviewJson: Int = getColumnIndexOrThrow(_stmt, "overviewJson")
        val _result: MutableList<ChzCodeInfo> = mutableListOf()
        // One ChzCodeInfo per matching row, mapped like every other reader in this class.
        while (_stmt.step()) {
          val _item_1: ChzCodeInfo
          val _tmpCodeId: Long
          _tmpCodeId = _stmt.getLong(_columnIndexOfCodeId)
          val _tmpRequestedCis: String?
          if (_stmt.isNull(_columnIndexOfRequestedCis)) {
            _tmpRequestedCis = null
          } else {
            _tmpRequestedCis = _stmt.getText(_columnIndexOfRequestedCis)
          }
          val _tmpProductName: String?
          if (_stmt.isNull(_columnIndexOfProductName)) {
            _tmpProductName = null
          } else {
            _tmpProductName = _stmt.getText(_columnIndexOfProductName)
          }
          val _tmpStatus: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          }
          val _tmpStatusEx: String?
          if (_stmt.isNull(_columnIndexOfStatusEx)) {
            _tmpStatusEx = null
          } else {
            _tmpStatusEx = _stmt.getText(_columnIndexOfStatusEx)
          }
          val _tmpOwnerName: String?
          if (_stmt.isNull(_columnIndexOfOwnerName)) {
            _tmpOwnerName = null
          } else {
            _tmpOwnerName = _stmt.getText(_columnIndexOfOwnerName)
          }
          val _tmpOwnerInn: String?
          if (_stmt.isNull(_columnIndexOfOwnerInn)) {
            _tmpOwnerInn = null
          } else {
            _tmpOwnerInn = _stmt.getText(_columnIndexOfOwnerInn)
          }
          val _tmpGtin: String?
          if (_stmt.isNull(_columnIndexOfGtin)) {
            _tmpGtin = null
          } else {
            _tmpGtin = _stmt.getText(_columnIndexOfGtin)
          }
          val _tmpTnVedEaes: String?
          if (_stmt.isNull(_columnIndexOfTnVedEaes)) {
            _tmpTnVedEaes = null
          } else {
            _tmpTnVedEaes = _stmt.getText(_columnIndexOfTnVedEaes)
          }
          val _tmpTnVedEaesGroup: String?
          if (_stmt.isNull(_columnIndexOfTnVedEaesGroup)) {
            _tmpTnVedEaesGroup = null
          } else {
            _tmpTnVedEaesGroup = _stmt.getText(_columnIndexOfTnVedEaesGroup)
          }
          val _tmpLastSuccessAt: Long?
          if (_stmt.isNull(_columnIndexOfLastSuccessAt)) {
            _tmpLastSuccessAt = null
          } else {
            _tmpLastSuccessAt = _stmt.getLong(_columnIndexOfLastSuccessAt)
          }
          val _tmpLastAttemptAt: Long
          _tmpLastAttemptAt = _stmt.getLong(_columnIndexOfLastAttemptAt)
          val _tmpErrorCode: String?
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null
          } else {
            _tmpErrorCode = _stmt.getText(_columnIndexOfErrorCode)
          }
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpBrand: String?
          if (_stmt.isNull(_columnIndexOfBrand)) {
            _tmpBrand = null
          } else {
            _tmpBrand = _stmt.getText(_columnIndexOfBrand)
          }
          val _tmpProductGroup: String?
          if (_stmt.isNull(_columnIndexOfProductGroup)) {
            _tmpProductGroup = null
          } else {
            _tmpProductGroup = _stmt.getText(_columnIndexOfProductGroup)
          }
          val _tmpProductGroupId: Long?
          if (_stmt.isNull(_columnIndexOfProductGroupId)) {
            _tmpProductGroupId = null
          } else {
            _tmpProductGroupId = _stmt.getLong(_columnIndexOfProductGroupId)
          }
          val _tmpProducerName: String?
          if (_stmt.isNull(_columnIndexOfProducerName)) {
            _tmpProducerName = null
          } else {
            _tmpProducerName = _stmt.getText(_columnIndexOfProducerName)
          }
          val _tmpProducerInn: String?
          if (_stmt.isNull(_columnIndexOfProducerInn)) {
            _tmpProducerInn = null
          } else {
            _tmpProducerInn = _stmt.getText(_columnIndexOfProducerInn)
          }
          val _tmpManufacturerName: String?
          if (_stmt.isNull(_columnIndexOfManufacturerName)) {
            _tmpManufacturerName = null
          } else {
            _tmpManufacturerName = _stmt.getText(_columnIndexOfManufacturerName)
          }
          val _tmpManufacturerInn: String?
          if (_stmt.isNull(_columnIndexOfManufacturerInn)) {
            _tmpManufacturerInn = null
          } else {
            _tmpManufacturerInn = _stmt.getText(_columnIndexOfManufacturerInn)
          }
          val _tmpImporterName: String?
          if (_stmt.isNull(_columnIndexOfImporterName)) {
            _tmpImporterName = null
          } else {
            _tmpImporterName = _stmt.getText(_columnIndexOfImporterName)
          }
          val _tmpImporterInn: String?
          if (_stmt.isNull(_columnIndexOfImporterInn)) {
            _tmpImporterInn = null
          } else {
            _tmpImporterInn = _stmt.getText(_columnIndexOfImporterInn)
          }
          val _tmpApplicationDate: String?
          if (_stmt.isNull(_columnIndexOfApplicationDate)) {
            _tmpApplicationDate = null
          } else {
            _tmpApplicationDate = _stmt.getText(_columnIndexOfApplicationDate)
          }
          val _tmpProducedDate: String?
          if (_stmt.isNull(_columnIndexOfProducedDate)) {
            _tmpProducedDate = null
          } else {
            _tmpProducedDate = _stmt.getText(_columnIndexOfProducedDate)
          }
          val _tmpIntroducedDate: String?
          if (_stmt.isNull(_columnIndexOfIntroducedDate)) {
            _tmpIntroducedDate = null
          } else {
            _tmpIntroducedDate = _stmt.getText(_columnIndexOfIntroducedDate)
          }
          val _tmpEmissionDate: String?
          if (_stmt.isNull(_columnIndexOfEmissionDate)) {
            _tmpEmissionDate = null
          } else {
            _tmpEmissionDate = _stmt.getText(_columnIndexOfEmissionDate)
          }
          val _tmpExpirationDate: String?
          if (_stmt.isNull(_columnIndexOfExpirationDate)) {
            _tmpExpirationDate = null
          } else {
            _tmpExpirationDate = _stmt.getText(_columnIndexOfExpirationDate)
          }
          val _tmpWithdrawReason: String?
          if (_stmt.isNull(_columnIndexOfWithdrawReason)) {
            _tmpWithdrawReason = null
          } else {
            _tmpWithdrawReason = _stmt.getText(_columnIndexOfWithdrawReason)
          }
          val _tmpWithdrawReasonOther: String?
          if (_stmt.isNull(_columnIndexOfWithdrawReasonOther)) {
            _tmpWithdrawReasonOther = null
          } else {
            _tmpWithdrawReasonOther = _stmt.getText(_columnIndexOfWithdrawReasonOther)
          }
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfOgvs)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfOgvs)
          }
          val _tmpOgvs: List<String>? = __chzInfoConverters.stringsFromStorage(_tmp)
          val _tmpMarkWithdraw: Boolean?
          val _tmp_1: Int?
          if (_stmt.isNull(_columnIndexOfMarkWithdraw)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfMarkWithdraw).toInt()
          }
          _tmpMarkWithdraw = _tmp_1?.let { it != 0 }
          val _tmpIsMultipleSales: Boolean?
          val _tmp_2: Int?
          if (_stmt.isNull(_columnIndexOfIsMultipleSales)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfIsMultipleSales).toInt()
          }
          _tmpIsMultipleSales = _tmp_2?.let { it != 0 }
          val _tmpCertDocs: List<ChzCertificate>?
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfCertDocs)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfCertDocs)
          }
          _tmpCertDocs = __chzInfoConverters.certificatesFromStorage(_tmp_3)
          val _tmpExpirationDates: List<String>?
          val _tmp_4: String?
          if (_stmt.isNull(_columnIndexOfExpirationDates)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfExpirationDates)
          }
          _tmpExpirationDates = __chzInfoConverters.stringsFromStorage(_tmp_4)
          val _tmpPartialInnerUnitCount: String?
          if (_stmt.isNull(_columnIndexOfPartialInnerUnitCount)) {
            _tmpPartialInnerUnitCount = null
          } else {
            _tmpPartialInnerUnitCount = _stmt.getText(_columnIndexOfPartialInnerUnitCount)
          }
          val _tmpPartialSoldUnitCount: String?
          if (_stmt.isNull(_columnIndexOfPartialSoldUnitCount)) {
            _tmpPartialSoldUnitCount = null
          } else {
            _tmpPartialSoldUnitCount = _stmt.getText(_columnIndexOfPartialSoldUnitCount)
          }
          val _tmpPartialRest: String?
          if (_stmt.isNull(_columnIndexOfPartialRest)) {
            _tmpPartialRest = null
          } else {
            _tmpPartialRest = _stmt.getText(_columnIndexOfPartialRest)
          }
          val _tmpPartialCorrectRest: Boolean?
          val _tmp_5: Int?
          if (_stmt.isNull(_columnIndexOfPartialCorrectRest)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getLong(_columnIndexOfPartialCorrectRest).toInt()
          }
          _tmpPartialCorrectRest = _tmp_5?.let { it != 0 }
          val _tmpNkCardCount: Int?
          if (_stmt.isNull(_columnIndexOfNkCardCount)) {
            _tmpNkCardCount = null
          } else {
            _tmpNkCardCount = _stmt.getLong(_columnIndexOfNkCardCount).toInt()
          }
          val _tmpNkCheckedAt: Long?
          if (_stmt.isNull(_columnIndexOfNkCheckedAt)) {
            _tmpNkCheckedAt = null
          } else {
            _tmpNkCheckedAt = _stmt.getLong(_columnIndexOfNkCheckedAt)
          }
          val _tmpInfoSource: String
          _tmpInfoSource = _stmt.getText(_columnIndexOfInfoSource)
          val _tmpOverviewJson: String?
          if (_stmt.isNull(_columnIndexOfOverviewJson)) {
            _tmpOverviewJson = null
          } else {
            _tmpOverviewJson = _stmt.getText(_columnIndexOfOverviewJson)
          }
          _item_1 = ChzCodeInfo(_tmpCodeId,_tmpRequestedCis,_tmpProductName,_tmpStatus,_tmpStatusEx,_tmpOwnerName,_tmpOwnerInn,_tmpGtin,_tmpTnVedEaes,_tmpTnVedEaesGroup,_tmpLastSuccessAt,_tmpLastAttemptAt,_tmpErrorCode,_tmpErrorMessage,_tmpBrand,_tmpProductGroup,_tmpProductGroupId,_tmpProducerName,_tmpProducerInn,_tmpManufacturerName,_tmpManufacturerInn,_tmpImporterName,_tmpImporterInn,_tmpApplicationDate,_tmpProducedDate,_tmpIntroducedDate,_tmpEmissionDate,_tmpExpirationDate,_tmpWithdrawReason,_tmpWithdrawReasonOther,_tmpOgvs,_tmpMarkWithdraw,_tmpIsMultipleSales,_tmpCertDocs,_tmpExpirationDates,_tmpPartialInnerUnitCount,_tmpPartialSoldUnitCount,_tmpPartialRest,_tmpPartialCorrectRest,_tmpNkCardCount,_tmpNkCheckedAt,_tmpInfoSource,_tmpOverviewJson)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the information rows of all codes in a session while keeping the scanned codes
   * themselves, and returns how many rows were deleted; for a session of four codes where three
   * have information, it returns 3.
   */
  public override suspend fun clearInformation(sessionId: Long): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM chz_code_info WHERE codeId IN (SELECT id FROM scanned_codes WHERE sessionId = ?)"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // sessionId feeds the subquery that selects which codeIds to delete.
      _stmt.bindLong(_argIndex, sessionId)
      // step runs the DELETE; a statement without result rows needs only this one call.
      _stmt.step()
      // getTotalChangedRows reads the change count of the latest statement on this connection, so
      // it must run right after step and before any other statement on the same connection.
      getTotalChangedRows(_connection)
    } finally {
      // The statement is closed after the count has been taken, and also when the delete throws.
      _stmt.close()
    }
  }

  /**
   * Checks whether a scanned code with this id exists, regardless of session.
   */
  protected override suspend fun exists(id: Long): Boolean {
    // EXISTS returns 1 as soon as one row matches and 0 otherwise.
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM scanned_codes WHERE id = ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot version of observeCode: returns the stored information for a code, or null when none
   * exists.
   */
  protected override suspend fun current(id: Long): ChzCodeInfo? {
    // The same SELECT as observeCode, run once without tracking changes.
    val _sql: String = "SELECT * FROM chz_code_info WHERE codeId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfCodeId: Int = getColumnIndexOrThrow(_stmt, "codeId")
        val _columnIndexOfRequestedCis: Int = getColumnIndexOrThrow(_stmt, "requestedCis")
        val _columnIndexOfProductName: Int = getColumnIndexOrThrow(_stmt, "productName")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfStatusEx: Int = getColumnIndexOrThrow(_stmt, "statusEx")
        val _columnIndexOfOwnerName: Int = getColumnIndexOrThrow(_stmt, "ownerName")
        val _columnIndexOfOwnerInn: Int = getColumnIndexOrThrow(_stmt, "ownerInn")
        val _columnIndexOfGtin: Int = getColumnIndexOrThrow(_stmt, "gtin")
        val _columnIndexOfTnVedEaes: Int = getColumnIndexOrThrow(_stmt, "tnVedEaes")
        val _columnIndexOfTnVedEaesGroup: Int = getColumnIndexOrThrow(_stmt, "tnVedEaesGroup")
        val _columnIndexOfLastSuccessAt: Int = getColumnIndexOrThrow(_stmt, "lastSuccessAt")
        val _columnIndexOfLastAttemptAt: Int = getColumnIndexOrThrow(_stmt, "lastAttemptAt")
        val _columnIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "errorCode")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfBrand: Int = getColumnIndexOrThrow(_stmt, "brand")
        val _columnIndexOfProductGroup: Int = getColumnIndexOrThrow(_stmt, "productGroup")
        val _columnIndexOfProductGroupId: Int = getColumnIndexOrThrow(_stmt, "productGroupId")
        val _columnIndexOfProducerName: Int = getColumnIndexOrThrow(_stmt, "producerName")
        val _columnIndexOfProducerInn: Int = getColumnIndexOrThrow(_stmt, "producerInn")
        val _columnIndexOfManufacturerName: Int = getColumnIndexOrThrow(_stmt, "manufacturerName")
        val _columnIndexOfManufacturerInn: Int = getColumnIndexOrThrow(_stmt, "manufacturerInn")
        val _columnIndexOfImporterName: Int = getColumnIndexOrThrow(_stmt, "importerName")
        val _columnIndexOfImporterInn: Int = getColumnIndexOrThrow(_stmt, "importerInn")
        val _columnIndexOfApplicationDate: Int = getColumnIndexOrThrow(_stmt, "applicationDate")
        val _columnIndexOfProducedDate: Int = getColumnIndexOrThrow(_stmt, "producedDate")
        val _columnIndexOfIntroducedDate: Int = getColumnIndexOrThrow(_stmt, "introducedDate")
        val _columnIndexOfEmissionDate: Int = getColumnIndexOrThrow(_stmt, "emissionDate")
        val _columnIndexOfExpirationDate: Int = getColumnIndexOrThrow(_stmt, "expirationDate")
        val _columnIndexOfWithdrawReason: Int = getColumnIndexOrThrow(_stmt, "withdrawReason")
        val _columnIndexOfWithdrawReasonOther: Int = getColumnIndexOrThrow(_stmt,
            "withdrawReasonOther")
        val _columnIndexOfOgvs: Int = getColumnIndexOrThrow(_stmt, "ogvs")
        val _columnIndexOfMarkWithdraw: Int = getColumnIndexOrThrow(_stmt, "markWithdraw")
        val _columnIndexOfIsMultipleSales: Int = getColumnIndexOrThrow(_stmt, "isMultipleSales")
        val _columnIndexOfCertDocs: Int = getColumnIndexOrThrow(_stmt, "certDocs")
        val _columnIndexOfExpirationDates: Int = getColumnIndexOrThrow(_stmt, "expirationDates")
        val _columnIndexOfPartialInnerUnitCount: Int = getColumnIndexOrThrow(_stmt,
            "partialInnerUnitCount")
        val _columnIndexOfPartialSoldUnitCount: Int = getColumnIndexOrThrow(_stmt,
            "partialSoldUnitCount")
        val _columnIndexOfPartialRest: Int = getColumnIndexOrThrow(_stmt, "partialRest")
        val _columnIndexOfPartialCorrectRest: Int = getColumnIndexOrThrow(_stmt, "partialCorrectRest")
        val _columnIndexOfNkCardCount: Int = getColumnIndexOrThrow(_stmt, "nkCardCount")
        val _columnIndexOfNkCheckedAt: Int = getColumnIndexOrThrow(_stmt, "nkCheckedAt")
        val _columnIndexOfInfoSource: Int = getColumnIndexOrThrow(_stmt, "infoSource")
        val _columnIndexOfOverviewJson: Int = getColumnIndexOrThrow(_stmt, "overviewJson")
        // Only the first row is mapped; codeId identifies at most one row.
        val _result: ChzCodeInfo?
        if (_stmt.step()) {
          val _tmpCodeId: Long
          _tmpCodeId = _stmt.getLong(_columnIndexOfCodeId)
          val _tmpRequestedCis: String?
          if (_stmt.isNull(_columnIndexOfRequestedCis)) {
            _tmpRequestedCis = null
          } else {
            _tmpRequestedCis = _stmt.getText(_columnIndexOfRequestedCis)
          }
          val _tmpProductName: String?
          if (_stmt.isNull(_columnIndexOfProductName)) {
            _tmpProductName = null
          } else {
            _tmpProductName = _stmt.getText(_columnIndexOfProductName)
          }
          val _tmpStatus: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          }
          val _tmpStatusEx: String?
          if (_stmt.isNull(_columnIndexOfStatusEx)) {
            _tmpStatusEx = null
          } else {
            _tmpStatusEx = _stmt.getText(_columnIndexOfStatusEx)
          }
          val _tmpOwnerName: String?
          if (_stmt.isNull(_columnIndexOfOwnerName)) {
            _tmpOwnerName = null
          } else {
            _tmpOwnerName = _stmt.getText(_columnIndexOfOwnerName)
          }
          val _tmpOwnerInn: String?
          if (_stmt.isNull(_columnIndexOfOwnerInn)) {
            _tmpOwnerInn = null
          } else {
            _tmpOwnerInn = _stmt.getText(_columnIndexOfOwnerInn)
          }
          val _tmpGtin: String?
          if (_stmt.isNull(_columnIndexOfGtin)) {
            _tmpGtin = null
          } else {
            _tmpGtin = _stmt.getText(_columnIndexOfGtin)
          }
          val _tmpTnVedEaes: String?
          if (_stmt.isNull(_columnIndexOfTnVedEaes)) {
            _tmpTnVedEaes = null
          } else {
            _tmpTnVedEaes = _stmt.getText(_columnIndexOfTnVedEaes)
          }
          val _tmpTnVedEaesGroup: String?
          if (_stmt.isNull(_columnIndexOfTnVedEaesGroup)) {
            _tmpTnVedEaesGroup = null
          } else {
            _tmpTnVedEaesGroup = _stmt.getText(_columnIndexOfTnVedEaesGroup)
          }
          val _tmpLastSuccessAt: Long?
          if (_stmt.isNull(_columnIndexOfLastSuccessAt)) {
            _tmpLastSuccessAt = null
          } else {
            _tmpLastSuccessAt = _stmt.getLong(_columnIndexOfLastSuccessAt)
          }
          val _tmpLastAttemptAt: Long
          _tmpLastAttemptAt = _stmt.getLong(_columnIndexOfLastAttemptAt)
          val _tmpErrorCode: String?
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null
          } else {
            _tmpErrorCode = _stmt.getText(_columnIndexOfErrorCode)
          }
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpBrand: String?
          if (_stmt.isNull(_columnIndexOfBrand)) {
            _tmpBrand = null
          } else {
            _tmpBrand = _stmt.getText(_columnIndexOfBrand)
          }
          val _tmpProductGroup: String?
          if (_stmt.isNull(_columnIndexOfProductGroup)) {
            _tmpProductGroup = null
          } else {
            _tmpProductGroup = _stmt.getText(_columnIndexOfProductGroup)
          }
          val _tmpProductGroupId: Long?
          if (_stmt.isNull(_columnIndexOfProductGroupId)) {
            _tmpProductGroupId = null
          } else {
            _tmpProductGroupId = _stmt.getLong(_columnIndexOfProductGroupId)
          }
          val _tmpProducerName: String?
          if (_stmt.isNull(_columnIndexOfProducerName)) {
            _tmpProducerName = null
          } else {
            _tmpProducerName = _stmt.getText(_columnIndexOfProducerName)
          }
          val _tmpProducerInn: String?
          if (_stmt.isNull(_columnIndexOfProducerInn)) {
            _tmpProducerInn = null
          } else {
            _tmpProducerInn = _stmt.getText(_columnIndexOfProducerInn)
          }
          val _tmpManufacturerName: String?
          if (_stmt.isNull(_columnIndexOfManufacturerName)) {
            _tmpManufacturerName = null
          } else {
            _tmpManufacturerName = _stmt.getText(_columnIndexOfManufacturerName)
          }
          val _tmpManufacturerInn: String?
          if (_stmt.isNull(_columnIndexOfManufacturerInn)) {
            _tmpManufacturerInn = null
          } else {
            _tmpManufacturerInn = _stmt.getText(_columnIndexOfManufacturerInn)
          }
          val _tmpImporterName: String?
          if (_stmt.isNull(_columnIndexOfImporterName)) {
            _tmpImporterName = null
          } else {
            _tmpImporterName = _stmt.getText(_columnIndexOfImporterName)
          }
          val _tmpImporterInn: String?
          if (_stmt.isNull(_columnIndexOfImporterInn)) {
            _tmpImporterInn = null
          } else {
            _tmpImporterInn = _stmt.getText(_columnIndexOfImporterInn)
          }
          val _tmpApplicationDate: String?
          if (_stmt.isNull(_columnIndexOfApplicationDate)) {
            _tmpApplicationDate = null
          } else {
            _tmpApplicationDate = _stmt.getText(_columnIndexOfApplicationDate)
          }
          val _tmpProducedDate: String?
          if (_stmt.isNull(_columnIndexOfProducedDate)) {
            _tmpProducedDate = null
          } else {
            _tmpProducedDate = _stmt.getText(_columnIndexOfProducedDate)
          }
          val _tmpIntroducedDate: String?
          if (_stmt.isNull(_columnIndexOfIntroducedDate)) {
            _tmpIntroducedDate = null
          } else {
            _tmpIntroducedDate = _stmt.getText(_columnIndexOfIntroducedDate)
          }
          val _tmpEmissionDate: String?
          if (_stmt.isNull(_columnIndexOfEmissionDate)) {
            _tmpEmissionDate = null
          } else {
            _tmpEmissionDate = _stmt.getText(_columnIndexOfEmissionDate)
          }
          val _tmpExpirationDate: String?
          if (_stmt.isNull(_columnIndexOfExpirationDate)) {
            _tmpExpirationDate = null
          } else {
            _tmpExpirationDate = _stmt.getText(_columnIndexOfExpirationDate)
          }
          val _tmpWithdrawReason: String?
          if (_stmt.isNull(_columnIndexOfWithdrawReason)) {
            _tmpWithdrawReason = null
          } else {
            _tmpWithdrawReason = _stmt.getText(_columnIndexOfWithdrawReason)
          }
          val _tmpWithdrawReasonOther: String?
          if (_stmt.isNull(_columnIndexOfWithdrawReasonOther)) {
            _tmpWithdrawReasonOther = null
          } else {
            _tmpWithdrawReasonOther = _stmt.getText(_columnIndexOfWithdrawReasonOther)
          }
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfOgvs)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfOgvs)
          }
          val _tmpOgvs: List<String>? = __chzInfoConverters.stringsFromStorage(_tmp)
          val _tmpMarkWithdraw: Boolean?
          val _tmp_1: Int?
          if (_stmt.isNull(_columnIndexOfMarkWithdraw)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfMarkWithdraw).toInt()
          }
          _tmpMarkWithdraw = _tmp_1?.let { it != 0 }
          val _tmpIsMultipleSales: Boolean?
          val _tmp_2: Int?
          if (_stmt.isNull(_columnIndexOfIsMultipleSales)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfIsMultipleSales).toInt()
          }
          _tmpIsMultipleSales = _tmp_2?.let { it != 0 }
          val _tmpCertDocs: List<ChzCertificate>?
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfCertDocs)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfCertDocs)
          }
          _tmpCertDocs = __chzInfoConverters.certificatesFromStorage(_tmp_3)
          val _tmpExpirationDates: List<String>?
          val _tmp_4: String?
          if (_stmt.isNull(_columnIndexOfExpirationDates)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfExpirationDates)
          }
          _tmpExpirationDates = __chzInfoConverters.stringsFromStorage(_tmp_4)
          val _tmpPartialInnerUnitCount: String?
          if (_stmt.isNull(_columnIndexOfPartialInnerUnitCount)) {
            _tmpPartialInnerUnitCount = null
          } else {
            _tmpPartialInnerUnitCount = _stmt.getText(_columnIndexOfPartialInnerUnitCount)
          }
          val _tmpPartialSoldUnitCount: String?
          if (_stmt.isNull(_columnIndexOfPartialSoldUnitCount)) {
            _tmpPartialSoldUnitCount = null
          } else {
            _tmpPartialSoldUnitCount = _stmt.getText(_columnIndexOfPartialSoldUnitCount)
          }
          val _tmpPartialRest: String?
          if (_stmt.isNull(_columnIndexOfPartialRest)) {
            _tmpPartialRest = null
          } else {
            _tmpPartialRest = _stmt.getText(_columnIndexOfPartialRest)
          }
          val _tmpPartialCorrectRest: Boolean?
          val _tmp_5: Int?
          if (_stmt.isNull(_columnIndexOfPartialCorrectRest)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getLong(_columnIndexOfPartialCorrectRest).toInt()
          }
          _tmpPartialCorrectRest = _tmp_5?.let { it != 0 }
          val _tmpNkCardCount: Int?
          if (_stmt.isNull(_columnIndexOfNkCardCount)) {
            _tmpNkCardCount = null
          } else {
            _tmpNkCardCount = _stmt.getLong(_columnIndexOfNkCardCount).toInt()
          }
          val _tmpNkCheckedAt: Long?
          if (_stmt.isNull(_columnIndexOfNkCheckedAt)) {
            _tmpNkCheckedAt = null
          } else {
            _tmpNkCheckedAt = _stmt.getLong(_columnIndexOfNkCheckedAt)
          }
          val _tmpInfoSource: String
          _tmpInfoSource = _stmt.getText(_columnIndexOfInfoSource)
          val _tmpOverviewJson: String?
          if (_stmt.isNull(_columnIndexOfOverviewJson)) {
            _tmpOverviewJson = null
          } else {
            _tmpOverviewJson = _stmt.getText(_columnIndexOfOverviewJson)
          }
          // The entity is built with the same positional order as in observeCode.
          _result = ChzCodeInfo(_tmpCodeId,_tmpRequestedCis,_tmpProductName,_tmpStatus,_tmpStatusEx,_tmpOwnerName,_tmpOwnerInn,_tmpGtin,_tmpTnVedEaes,_tmpTnVedEaesGroup,_tmpLastSuccessAt,_tmpLastAttemptAt,_tmpErrorCode,_tmpErrorMessage,_tmpBrand,_tmpProductGroup,_tmpProductGroupId,_tmpProducerName,_tmpProducerInn,_tmpManufacturerName,_tmpManufacturerInn,_tmpImporterName,_tmpImporterInn,_tmpApplicationDate,_tmpProducedDate,_tmpIntroducedDate,_tmpEmissionDate,_tmpExpirationDate,_tmpWithdrawReason,_tmpWithdrawReasonOther,_tmpOgvs,_tmpMarkWithdraw,_tmpIsMultipleSales,_tmpCertDocs,_tmpExpirationDates,_tmpPartialInnerUnitCount,_tmpPartialSoldUnitCount,_tmpPartialRest,_tmpPartialCorrectRest,_tmpNkCardCount,_tmpNkCheckedAt,_tmpInfoSource,_tmpOverviewJson)
        } else {
          // Null tells the caller that the code has no stored information.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Records a failed attempt on an existing information row: it updates lastAttemptAt, errorCode
   * and errorMessage, and requestedCis only when ki is non-null; status and lastSuccessAt stay as
   * they were, so a row that had succeeded before moves to category 3 once errorCode is set.
   */
  protected override suspend fun failure(
    id: Long,
    ki: String?,
    at: Long,
    errorCode: String?,
    errorMessage: String?,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |UPDATE chz_code_info SET requestedCis = COALESCE(?, requestedCis),
        |        lastAttemptAt = ?, errorCode = ?, errorMessage = ? WHERE codeId = ?
        """.trimMargin()
    // An UPDATE on a missing codeId changes no rows and raises no error, so a failure for a code
    // with no row is dropped.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // A null ki binds NULL, and COALESCE(?, requestedCis) then keeps the stored requestedCis; a
      // non-null ki replaces it.
      if (ki == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, ki)
      }
      _argIndex = 2
      // at becomes the new lastAttemptAt.
      _stmt.bindLong(_argIndex, at)
      _argIndex = 3
      // errorCode and errorMessage have no COALESCE, so passing null clears the stored value; a
      // call with errorCode null and ki null only moves lastAttemptAt forward and clears the
      // message.
      if (errorCode == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, errorCode)
      }
      _argIndex = 4
      if (errorMessage == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, errorMessage)
      }
      _argIndex = 5
      // The target codeId is the last parameter, matching the WHERE clause at the end of the SQL.
      _stmt.bindLong(_argIndex, id)
      // step executes the UPDATE; no result is read and no change count is returned.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Companion that reports which type converters must be supplied to this DAO from outside.
   */
  public companion object {
    /**
     * The list is empty because ChzInfoConverters is constructed directly as a field of this
     * class.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
