/*
 * Checks, under Robolectric, how SwrveUtilsPlugin gathers its device info. With a Play services
 * package installed it reads the advertising ID; without one it falls back to ANDROID_ID; when
 * neither is set it uses the all-zero default. Further tests cover the limit-ad-tracking flag, the
 * root check by build tags and push registration. Each test clears the static singleton and cache,
 * then starts the plugin, waits for its background lookup and loads the info before asserting.
 */
package com.evtetec.dcpi.swrveutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.prinonor.disneymagicbrushtimer_goo.CamCheck;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class SwrveUtilsPluginTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The plugin's singleton and its info cache are static and outlive each test's app. */
    @Before
    public void forgetThePreviousApp() throws Exception {
        // utilsInfo is private, so reflection clears it; otherwise a test could see the gida that
        // was loaded from an earlier test's preferences.
        Field cache = SwrveUtilsPlugin.class.getDeclaredField("utilsInfo");
        cache.setAccessible(true);
        cache.set(null, null);
        SwrveUtilsPlugin.instance = null;
    }

    private SwrveUtilsPlugin startPlugin() throws InterruptedException {
        SwrveUtilsPlugin.setContext(app);
        SwrveUtilsPlugin plugin = SwrveUtilsPlugin.instance();
        // Waits up to 10 seconds for the lookup. join returns after the timeout even if the thread
        // is still running, so a stuck lookup shows up as a failed assertion rather than a hang.
        plugin.gidaThread.join(10000);
        // As the game does: gida() and isLat() read the info that getUtilsInfo() loads.
        SwrveUtilsPlugin.getUtilsInfo();
        return plugin;
    }

    private void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Only the package record is registered, with no code behind it; its presence is what this
        // test treats as Play services being available.
        shadowOf(app.getPackageManager()).installPackage(playServices);
    }

    @Test
    public void advertisingIdIsStoredAndCached() throws Exception {
        installPlayServices();
        SwrveUtilsPlugin plugin = startPlugin();

        String gida = plugin.gida();
        // An ID that was actually read must differ from defaultGida.
        assertNotEquals(SwrveUtilsInfo.defaultGida, gida);
        assertEquals(gida, SwrveUtilsPlugin.getUtilsInfo().get(SwrveUtilsInfo.GIDA));
        assertEquals(SwrveUtilsInfo.isLatDisabled, plugin.isLat());

        // Writing new preferences after loading does not change gida(), because the plugin answers
        // from the info it already loaded.
        SwrveUtilsInfo.setGida(app, "stored later");
        assertEquals(gida, plugin.gida());

        plugin.setDebugLogging(true);
        assertTrue(plugin.get());
    }

    @Test
    public void limitAdTrackingIsReported() throws Exception {
        installPlayServices();
        // Setting limit_ad_tracking to 1 in the secure settings must make isLat report
        // isLatEnabled (1).
        Settings.Secure.putInt(app.getContentResolver(), "limit_ad_tracking", 1);
        assertEquals(SwrveUtilsInfo.isLatEnabled, startPlugin().isLat());
    }

    @Test
    public void androidIdStandsInWithoutPlayServices() throws Exception {
        // Without Play services, ANDROID_ID "a1b2c3d4" becomes gida and isLat reports
        // isLatException (-1).
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        SwrveUtilsPlugin plugin = startPlugin();
        assertEquals("a1b2c3d4", plugin.gida());
        assertEquals(SwrveUtilsInfo.isLatException, plugin.isLat());
    }

    @Test
    public void defaultGidaWhenNothingCanBeRead() throws Exception {
        SwrveUtilsPlugin.setContext(app);
        // Before the plugin has stored anything, getUtilsInfo is null, in line with SwrveUtilsInfo
        // returning null while no ISLAT is stored.
        assertNull(SwrveUtilsPlugin.getUtilsInfo());
        SwrveUtilsPlugin plugin = startPlugin();
        assertNotNull(SwrveUtilsPlugin.getUtilsInfo());
        assertEquals(SwrveUtilsInfo.defaultGida, plugin.gida());
    }

    @Test
    public void jailBrokenOnlyOnTestKeysBuild() throws Exception {
        SwrveUtilsPlugin plugin = startPlugin();
        // isJailBroken answers 0 or 1. Switching only the build tags to test-keys turns the answer
        // to 1, just as RootCheckUtil.isDeviceRooted returns true on a test-keys build.
        ShadowBuild.setTags("release-keys");
        assertEquals(0, plugin.isJailBroken());
        ShadowBuild.setTags("test-keys");
        assertEquals(1, plugin.isJailBroken());
    }

    @Test
    public void gcmRegistrationSavesConfigOnTheUnityActivity() throws Exception {
        SwrveUtilsPlugin plugin = startPlugin();
        // With no current Unity activity, registration must fail and return false.
        UnityPlayer.currentActivity = null;
        assertFalse(plugin.setGcmDeviceRegistration("PushObject", "sender-1", "Magic", "app_icon", "app_icon", "app_icon", 0xff3366, "family"));

        // Once a CamCheck activity is set up, registration succeeds. The config is saved in
        // "<package>_swrve_push", including the group, the game object and the activity class to
        // open.
        Robolectric.buildActivity(CamCheck.class).setup();
        assertTrue(plugin.setGcmDeviceRegistration("PushObject", "sender-1", "Magic", "app_icon", "app_icon", "app_icon", 0xff3366, "family"));
        SharedPreferences config = app.getSharedPreferences(app.getPackageName() + "_swrve_push", Context.MODE_PRIVATE);
        assertEquals("family", config.getString("appGroupName", null));
        assertEquals("PushObject", config.getString("game_object_name", null));
        assertEquals(CamCheck.class.getName(), config.getString("activity_name", null));
    }
}
