package com.swrve.unity.gcm;

/**
 * Stand-in for the Swrve Unity push plugin's device registration, which is not here. It is only
 * the base that SwrveUtilsGcmDeviceRegistration extends; nothing of it is called.
 */
public class SwrveGcmDeviceRegistration {
}
