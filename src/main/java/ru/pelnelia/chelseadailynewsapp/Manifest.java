/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package ru.pelnelia.chelseadailynewsapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="ru.pelnelia.chelseadailynewsapp.permission.C2D_MESSAGE";
    }
}
