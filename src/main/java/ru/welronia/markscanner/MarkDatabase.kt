/*
 * Defines the Room database for four entity tables at schema version 6 and exposes its two DAOs.
 * The get function builds a single shared instance lazily. It registers a chain of migrations from
 * 1 to 6, so a database at any older version is upgraded step by step in place. Each step only
 * creates a table or adds columns that are nullable or have a default, so existing rows stay
 * valid.
 */
package ru.welronia.markscanner

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

// Лимит КМ в одной коллекции.
const val MAX_CODES_PER_SESSION = 30_000L

/**
 * Raising the version needs a matching Migration registered in get. Room runs the steps in order,
 * so a version-4 database runs 4→5 and then 5→6. After migrating, Room checks the tables against
 * these entities and fails on open if they differ.
 */
@Database(entities = [ScanSession::class, ScannedCode::class, ChzCodeInfo::class, CollectionDemoQuota::class], version = 6)
abstract class MarkDatabase : RoomDatabase() {
    abstract fun scannerDao(): ScannerDao
    abstract fun chzInfoDao(): ChzInfoDao

    companion object {
        @Volatile private var instance: MarkDatabase? = null

        /**
         * Creates chz_code_info, keyed by the scanned code's id. ON DELETE CASCADE removes a
         * code's row when its scanned_codes row is deleted.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("""CREATE TABLE IF NOT EXISTS chz_code_info (
    codeId INTEGER NOT NULL PRIMARY KEY,
    requestedCis TEXT, productName TEXT, status TEXT, statusEx TEXT,
    ownerName TEXT, ownerInn TEXT, gtin TEXT, lastSuccessAt INTEGER,
    lastAttemptAt INTEGER NOT NULL, errorCode TEXT, errorMessage TEXT,
    FOREIGN KEY(codeId) REFERENCES scanned_codes(id) ON UPDATE NO ACTION ON DELETE CASCADE
)""")
            }
        }

        // Добираем поля деталки ЧЗ. Все nullable: ничего не заполняем принудительно.
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite's ADD COLUMN takes one column per statement, so each field gets its own
                // execSQL. Existing rows read null in every new column.
                db.execSQL("ALTER TABLE chz_code_info ADD COLUMN brand TEXT")
                db.execSQL("ALTER TABLE chz_code_info ADD COLUMN productGroup TEXT")
                db.execSQL("ALTER TABLE chz_code_info ADD COLUMN productGroupId INTEGER")
                db.execSQL("ALTER TABLE chz_code_info ADD COLUMN producerName TEXT")
                db.execSQL("ALTER TABLE chz_code_info ADD COLUMN producerInn TEXT")
                db.execSQL("ALTER TABLE chz_code_info ADD COLUMN manufacturerName TEXT")
                db.execSQL("ALTER TABLE chz_code_info ADD COLUMN manufacturerInn TEXT")
                db.execSQL("ALTER TABLE chz_code_info ADD COLUMN importerName TEXT")
                db.execSQL("ALTER TABLE chz_code_info ADD COLUMN importerInn TEXT")
                db.execSQL("ALTER TABLE chz_code_info ADD COLUMN applicationDate TEXT")
                db.execSQL("ALTER TABLE chz_code_info ADD COLUMN producedDate TEXT")
                db.execSQL("ALTER TABLE chz_code_info ADD COLUMN introducedDate TEXT")
                db.execSQL("ALTER TABLE chz_code_info ADD COLUMN emissionDate TEXT")
                db.execSQL("ALTER TABLE chz_code_info ADD COLUMN expirationDate TEXT")
                db.execSQL("ALTER TABLE chz_code_info ADD COLUMN withdrawReason TEXT")
                db.execSQL("ALTER TABLE chz_code_info ADD COLUMN withdrawReasonOther TEXT")
                db.execSQL("ALTER TABLE chz_code_info ADD COLUMN ogvs TEXT")
                db.execSQL("ALTER TABLE chz_code_info ADD COLUMN markWithdraw INTEGER")
                db.execSQL("ALTER TABLE chz_code_info ADD COLUMN isMultipleSales INTEGER")
                db.execSQL("ALTER TABLE chz_code_info ADD COLUMN certDocs TEXT")
                db.execSQL("ALTER TABLE chz_code_info ADD COLUMN expirationDates TEXT")
                db.execSQL("ALTER TABLE chz_code_info ADD COLUMN partialInnerUnitCount TEXT")
                db.execSQL("ALTER TABLE chz_code_info ADD COLUMN partialSoldUnitCount TEXT")
                db.execSQL("ALTER TABLE chz_code_info ADD COLUMN partialRest TEXT")
                db.execSQL("ALTER TABLE chz_code_info ADD COLUMN partialCorrectRest INTEGER")
            }
        }

        // ТН ВЭД ЕАЭС товара и его группа.
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE chz_code_info ADD COLUMN tnVedEaes TEXT")
                db.execSQL("ALTER TABLE chz_code_info ADD COLUMN tnVedEaesGroup TEXT")
            }
        }

        // Проверка НК: nkCardCount — число карточек, nkCheckedAt — когда спрашивали;
        // оба nullable.
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE chz_code_info ADD COLUMN nkCardCount INTEGER")
                db.execSQL("ALTER TABLE chz_code_info ADD COLUMN nkCheckedAt INTEGER")
            }
        }

        // Источник сведений (по умолчанию CHZ), JSON обзора карточки КМ и таблица
        // демо-квоты коллекций.
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite accepts an added NOT NULL column only with a non-null default. DEFAULT
                // 'CHZ' meets that rule and also fills every existing row with 'CHZ'.
                db.execSQL("ALTER TABLE chz_code_info ADD COLUMN infoSource TEXT NOT NULL DEFAULT 'CHZ'")
                db.execSQL("ALTER TABLE chz_code_info ADD COLUMN overviewJson TEXT")
                // Holds one row per session. Deleting the session from scan_sessions cascades to
                // its quota row, and codeIdsJson must always be supplied on insert.
                db.execSQL("""CREATE TABLE IF NOT EXISTS collection_demo_quota (
    sessionId INTEGER NOT NULL PRIMARY KEY,
    codeIdsJson TEXT NOT NULL,
    FOREIGN KEY(sessionId) REFERENCES scan_sessions(id) ON UPDATE NO ACTION ON DELETE CASCADE
)""")
            }
        }

        /**
         * The fast path returns the cached instance without locking. The second check inside
         * synchronized stops a thread that waited on the lock from building a second database.
         * applicationContext keeps the singleton from holding on to an Activity.
         */
        fun get(context: Context): MarkDatabase =
            instance ?: synchronized(this) {
                // The file name decides where the data lives, so renaming it would open an empty
                // database. Without an entry for every version step, opening an older database
                // fails.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    MarkDatabase::class.java,
                    "markscanner.db",
                ).addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6).build().also { instance = it }
            }
    }
}
