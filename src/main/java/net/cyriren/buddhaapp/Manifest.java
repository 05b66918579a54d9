/*
 * Declares the app's C2D_MESSAGE permission name as a constant.
 */
package net.cyriren.buddhaapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="net.cyriren.buddhaapp.permission.C2D_MESSAGE";
    }
}
