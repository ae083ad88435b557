/*
 * Exposes the cloud-to-device message permission name as a string constant for lookup.
 */
package com.prinonor.DisneyMagicBrushTimer_goo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.prinonor.DisneyMagicBrushTimer_goo.permission.C2D_MESSAGE";
    }
}
