/*
 * Declares the app's C2D_MESSAGE permission name as a constant.
 */
package com.callalin.quizplanet;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.callalin.quizplanet.permission.C2D_MESSAGE";
    }
}
