/*
 * Holds the package's C2D_MESSAGE permission name as a constant.
 */
package com.welmeria.krackscanner;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.welmeria.krackscanner.permission.C2D_MESSAGE";
    }
}
