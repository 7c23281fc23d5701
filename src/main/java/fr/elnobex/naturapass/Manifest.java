/*
 * Two permission name strings, held as constants under a nested permission class.
 */
package fr.elnobex.naturapass;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="fr.jaldalia.siti.MAPS_RECEIVE";
        public static final String C2D_MESSAGE="fr.jaldalia.siti.permission.C2D_MESSAGE";
    }
}
