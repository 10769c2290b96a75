/*
 * Holds the app's custom permission names as string constants.
 */
package com.dalrolio;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.dalrolio.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.dalrolio.permission.MAPS_RECEIVE";
    }
}
