package com.lorralor.QueenChamber;

/**
 * Holds a single permission name as a compile-time string constant.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.lorralor.QueenChamber.permission.C2D_MESSAGE";
    }
}
