/*
 * A callback that UpdateOrderStatus invokes when a status update succeeds.
 */
package com.soltaren.driver.home;

public interface UpdateApiResponseNotifier {

    void successResponseNotifier();
}
