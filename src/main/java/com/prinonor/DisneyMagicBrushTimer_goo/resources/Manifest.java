/*
 * Provides the cloud-to-device message permission name as one string constant here.
 */
package com.prinonor.DisneyMagicBrushTimer_goo.resources;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.prinonor.DisneyMagicBrushTimer_goo.permission.C2D_MESSAGE";
    }
}
