/*
 * Single-method callback that receives whether the positive button was pressed.
 */
package com.soltaren.driver.utility;

public interface MyADOnClickCallBack {
    public void isPositiveBtnClicked(boolean isPositiveBtnPressed);
}
