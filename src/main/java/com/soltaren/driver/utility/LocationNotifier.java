/*
 * Callback contract for location fixes, status text and location failures.
 */
package com.soltaren.driver.utility;

import android.location.Location;

public interface LocationNotifier {
    void locationUpdates(Location location);
    void updatedInfo(String str);
    void locationFailed(String str);

}
