/*
 * Foreground service for area alerts. About every 10 s it reads the hunt's geofence feed: the
 * rules are kept and each new server alert is notified. Own GPS fixes are checked against the kept
 * rules on the device with FenceEngine, so own limits keep working while the server is out of reach.
 */
package fi.zensavio.metsastaja

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class GeofenceService : Service() {
    companion object {
        fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("geofence", Context.MODE_PRIVATE)
        fun stop(c: Context) {
            prefs(c).edit().putBoolean("enabled", false).commit()
            c.stopService(Intent(c, GeofenceService::class.java))
        }
    }

    private val worker = Executors.newSingleThreadScheduledExecutor()
    private val engine = FenceEngine()
    private val seen = mutableSetOf<String>()
    @Volatile private var rules: List<JSONObject> = emptyList()
    private var started = false
    private var alertId = 10
    private val listener = LocationListener { check(it) }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val prefs = prefs(this)
        if (!prefs.getBoolean("enabled", false)) {
            stopSelf()
            return START_NOT_STICKY
        }
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel("geofence", "Aluehälytykset", NotificationManager.IMPORTANCE_HIGH))
        startForeground(2, notification("Aluehälytykset päällä", prefs.getString("name", "").orEmpty()),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        if (started) return START_STICKY
        started = true
        val hunt = prefs.getString("hunt", "").orEmpty()
        worker.scheduleWithFixedDelay({ feed(hunt) }, 0, 10, TimeUnit.SECONDS)
        try {
            getSystemService(LocationManager::class.java)
                .requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 0f, listener, mainLooper)
        } catch (error: SecurityException) {
            prefs.edit().putString("status", "Sijaintilupa puuttuu.").apply()
        }
        return START_STICKY
    }

    private fun notification(title: String, text: String): Notification =
        Notification.Builder(this, "geofence")
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(title)
            .setContentText(text)
            .build()

    private fun alert(text: String) {
        prefs(this).edit().putString("lastAlert", text).apply()
        getSystemService(NotificationManager::class.java).notify(alertId++, notification("Aluehälytys", text))
    }

    private fun feed(hunt: String) {
        val time = SimpleDateFormat("HH:mm:ss", Locale("fi")).format(Date())
        try {
            val response = HunterApi.request("/api/geofence/feed?hunt=" + URLEncoder.encode(hunt, "UTF-8"),
                token = HunterApi.token(this))
            rules = response.getJSONArray("rules").objects()
            val fresh = response.getJSONArray("alerts").objects().filter { seen.add(it.getString("id")) }
            mainExecutor.execute { fresh.forEach { alert(it.getString("text")) } }
            prefs(this).edit().putString("status", "${rules.size} aluerajaa · tarkistettu klo $time").apply()
        } catch (error: Exception) {
            prefs(this).edit().putString("status",
                "Palvelimeen ei saada yhteyttä (klo $time). Omat aluerajat tarkistetaan laitteessa.").apply()
        }
    }

    private fun check(fix: Location) {
        for (rule in rules) {
            val event = engine.accept(rule, fix.longitude, fix.latitude, fix.accuracy.toDouble(), fix.time,
                System.currentTimeMillis())
            val name = rule.optString("name")
            when (event) {
                "enter" -> alert("Saavuit alueelle $name")
                "exit" -> alert("Poistuit alueelta $name")
            }
        }
    }

    override fun onDestroy() {
        getSystemService(LocationManager::class.java).removeUpdates(listener)
        worker.shutdownNow()
        super.onDestroy()
    }
}
