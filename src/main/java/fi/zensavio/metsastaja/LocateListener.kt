/*
 * Takes a single location fix, passes it with the follow flag to receiveLocateFix, then
 * unregisters itself so no further updates arrive.
 */
package fi.zensavio.metsastaja

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager

internal class LocateListener(
    private val manager: LocationManager,
    private val activity: MainActivity,
    private val follow: Boolean
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        receiveLocateFix(activity, follow, location)
        manager.removeUpdates(this)
    }
}
