/*
 * The launch screen and the brand heading: the winter backdrop, the winter icon beside the title
 * in moose amber.
 */
package fi.zensavio.metsastaja.brand

import android.app.Activity
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

object Branding {
    /** With animate, shows the launch screen for about a second before then(); else then() at once. */
    fun launch(activity: Activity, title: String, animate: Boolean, then: () -> Unit) {
        if (!animate) return then()
        val backdrop = backdrop(activity, true)
        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
        }
        backdrop.addView(column, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        heading(activity, column, title)
        activity.setContentView(backdrop)
        Handler(Looper.getMainLooper()).postDelayed({ if (!activity.isDestroyed) then() }, 1000)
    }

    fun backdrop(activity: Activity, entry: Boolean) = FrameLayout(activity).apply {
        if (entry) setBackgroundResource(R.drawable.winter_entry)
    }

    fun heading(activity: Activity, parent: LinearLayout, title: String) {
        val density = activity.resources.displayMetrics.density
        val row = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        row.addView(ImageView(activity).apply {
            setImageResource(R.drawable.winter_icon)
            contentDescription = null
        }, LinearLayout.LayoutParams((40 * density).toInt(), (40 * density).toInt()).apply {
            marginEnd = (10 * density).toInt()
        })
        row.addView(TextView(activity).apply {
            text = title
            textSize = 30f
            setTypeface(null, Typeface.BOLD)
            setTextColor(activity.getColor(R.color.moose_amber))
        })
        parent.addView(row)
    }
}
