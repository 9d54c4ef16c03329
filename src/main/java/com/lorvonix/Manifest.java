/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package com.lorvonix;

public final class Manifest {
    public final static class permission {
        public final static String C2D_MESSAGE = "com.lorvonix.permission.C2D_MESSAGE";
    }
}
