/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package ru.mivera.taxi_pegas.taxipegas;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ru.mivera.taxi_pegas.taxipegas.permission.C2D_MESSAGE";
    }
}
