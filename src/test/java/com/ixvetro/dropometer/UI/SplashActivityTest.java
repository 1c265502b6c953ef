/*
 * Checks the splash screen's two start paths under Robolectric. With every permission in
 * AndroidMPermissions.permissions granted, it hands over to AccountsActivity and finishes. With
 * none granted, it asks for all of them under request code 99 and stays open. Each test builds its
 * own activity, and Robolectric gives each test a fresh application, so one test's grants never
 * reach the other.
 */
package com.ixvetro.dropometer.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.ixvetro.dropometer.Util.AndroidMPermissions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void withEveryPermissionOpensAccounts() {
        Application app = RuntimeEnvironment.getApplication();
        // The grants must be in place before the activity is built, because setup() drives it
        // through create, start and resume in one call, and a grant made afterwards would come too
        // late for any check made on the way.
        shadowOf(app).grantPermissions(AndroidMPermissions.permissions.toArray(new String[0]));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // getNextStartedActivity pops Robolectric's queue of started intents, so this is the first
        // activity the splash started.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(AccountsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutPermissionsAsksAndStays() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertNotNull(request);
        // The request code is pinned to the value the splash uses, so a change there must be
        // repeated here.
        assertEquals(99, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions)
                .containsAll(AndroidMPermissions.permissions));
        // The only screen started is the system's permission request, not the accounts screen.
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Robolectric records requestPermissions as a started activity with
        // ACTION_REQUEST_PERMISSIONS, which is why the queue is popped once before it is checked
        // to be empty.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, next.getAction());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }
}
