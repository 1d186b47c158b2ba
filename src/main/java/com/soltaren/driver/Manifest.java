/*
 * Holds the custom permission name as a string constant that other code can reference.
 */
package com.soltaren.driver;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.soltaren.driver.permission.C2D_MESSAGE";
    }
}
