/*
 * Stores GPS fixes in a per-lease SQLite file and tracks which ones have been delivered. save
 * inserts each fix with a random UUID and sent=0. pending returns up to 100 unsent rows, newest
 * first, as JSON, and acknowledge sets the listed ids to sent=1 in one transaction. Public methods
 * are synchronized on the instance, so calls on one queue never interleave.
 */
package fi.zensavio.metsastaja

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class LocationQueue(context: Context, leaseId: String) : SQLiteOpenHelper(
    context, "location-$leaseId.sqlite3", null, 1
) {
    init {
        // The lease id goes into the file name, so only 32 lowercase hex characters are accepted;
        // anything else throws before any database access.
        require(Regex("[a-f0-9]{32}").matches(leaseId))
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE points(id TEXT PRIMARY KEY,lat REAL,lon REAL," +
            "accuracy REAL,measured INTEGER,speed REAL,sent INTEGER DEFAULT 0)")
        // This index covers pending's sent filter and measured ordering.
        db.execSQL("CREATE INDEX pending ON points(sent,measured)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    @Synchronized
    internal fun save(p: GpsSanity.Fix) {
        writableDatabase.execSQL(
            "INSERT INTO points(id,lat,lon,accuracy,measured,speed) VALUES(?,?,?,?,?,?)",
            arrayOf(UUID.randomUUID().toString(), p.lat, p.lon, p.accuracy, p.time,
                p.speed)
        )
    }

    /**
     * Column indexes follow the onCreate order: id, lat, lon, accuracy, measured, speed. sent is
     * not exported, and a null speed is left out.
     */
    private fun row(c: Cursor) = JSONObject()
        .put("id", c.getString(0))
        .put("lat", c.getDouble(1))
        .put("lon", c.getDouble(2))
        .put("accuracy", c.getDouble(3))
        .put("measured", c.getLong(4))
        .apply { if (!c.isNull(5)) put("speed", c.getDouble(5)) }

    @Synchronized
    fun pending(): JSONArray {
        val result = JSONArray()
        readableDatabase.rawQuery(
            "SELECT * FROM points WHERE sent=0 ORDER BY measured DESC LIMIT 100", null
        ).use { while (it.moveToNext()) result.put(row(it)) }
        return result
    }

    /** Uusin piste — myös jo lähetetty. */
    @Synchronized
    fun latest(): JSONObject? = readableDatabase
        .rawQuery("SELECT * FROM points ORDER BY measured DESC LIMIT 1", null)
        .use { if (it.moveToFirst()) row(it) else null }

    /**
     * count() counts every row; count(true) counts only unsent ones.
     */
    @Synchronized
    fun count(pending: Boolean = false): Long = readableDatabase.rawQuery(
        "SELECT count(*) FROM points${if (pending) " WHERE sent=0" else ""}", null
    ).use { it.moveToFirst(); it.getLong(0) }

    @Synchronized
    fun acknowledge(ids: JSONArray) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            for (index in 0 until ids.length())
                // Unknown ids update nothing, and a repeated id just sets 1 again.
                db.execSQL("UPDATE points SET sent=1 WHERE id=?",
                    arrayOf(ids.getString(index)))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}
