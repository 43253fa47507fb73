/*
 * Holds the C2D_MESSAGE permission string scoped to this app's package.
 */
package com.fennotix.m56c64613ae404b35ae56d277cff9de85;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.fennotix.m56c64613ae404b35ae56d277cff9de85.permission.C2D_MESSAGE";
    }
}
