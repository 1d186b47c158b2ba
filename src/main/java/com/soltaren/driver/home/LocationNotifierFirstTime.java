/*
 * Declares a single callback taking a boolean flag.
 */
package com.soltaren.driver.home;

public interface LocationNotifierFirstTime {

   public void onLocationFindFirstTime(boolean flag);
}
