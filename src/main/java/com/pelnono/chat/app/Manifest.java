/*
 * Holds the C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.pelnono.chat.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE ="com.pelnono.chat.app.permission.C2D_MESSAGE";
    }
}
