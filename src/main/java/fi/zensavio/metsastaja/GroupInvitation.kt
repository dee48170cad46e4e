/*
 * Builds an invitation message from a group name, code and expiry, and wraps it in a plain-text
 * send intent. share either targets two listed app packages in turn or opens a system chooser. If
 * no listed package can handle the intent, it falls back to the chooser.
 */
package fi.zensavio.metsastaja

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent

import java.text.DateFormat
import java.util.Date

/** Invitation payload shared generically or directly with another app. */
object GroupInvitation {
  fun text(name: String, code: String, expires: Long): String {
    // expires is in epoch seconds, converted to milliseconds for Date. It is shown in the device
    // locale's short date and time style.
    val formatted = DateFormat.getDateTimeInstance(
      DateFormat.SHORT, DateFormat.SHORT
    ).format(Date(expires * 1000))
    return "Liity Metsästäjä-porukkaan $name.\n\n" +
      "Kutsukoodi: $code\nVoimassa $formatted asti.\n\n" +
      "Avaa Metsästäjä → Porukka → Liity porukkaan ja syötä koodi.\n\n" +
      "Lataa sovellus: https://app-download.example/downloads/" +
      "metsastaja.apk"
  }

  fun intent(name: String, code: String, expires: Long, packageName: String? = null):
    Intent = Intent(Intent.ACTION_SEND).apply {
      type = "text/plain"
      putExtra(Intent.EXTRA_SUBJECT, "Metsästäjä-kutsu: $name")
      putExtra(Intent.EXTRA_TEXT, text(name, code, expires))
      // A package limits the intent to that app. Without one, any send handler may take it.
      packageName?.let { setPackage(it) }
    }
  fun share(activity: Activity, name: String, code: String, expires: Long,
            whatsApp: Boolean) {
    if (whatsApp) {
      for (package_ in listOf("com.whatsapp", "com.whatsapp.w4b")) {
        // The first successful start returns, so the chooser opens only after every listed package
        // throws.
        try { activity.startActivity(intent(name, code, expires, package_)); return }
        // Not installed; try the next variant or fall back to the chooser.
        catch (e: ActivityNotFoundException) {}
      }
    }
    activity.startActivity(Intent.createChooser(intent(name, code, expires),
      "Jaa Metsästäjä-kutsu"))
  }
}
