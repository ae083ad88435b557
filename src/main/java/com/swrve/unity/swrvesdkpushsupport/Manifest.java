/*
 * Supplies the cloud-to-device message permission name as a single string constant.
 */
package com.swrve.unity.swrvesdkpushsupport;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.prinonor.DisneyMagicBrushTimer_goo.permission.C2D_MESSAGE";
    }
}
