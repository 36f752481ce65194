/*
 * Checks the path a launcher tap takes. It confirms the installed application class is
 * GApplication, the package's launch intent resolves to MainActivity, and the activity built from
 * that intent shows four cards. It also checks that the application has started a service by the
 * time the screen is up.
 */
package cn.telmelin.com.telmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.cmcm.flowmonitor_cn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The start's path: the manifest's application, then its launcher activity with the main screen's cards. */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

    @Test
    public void launcherOpensMainScreenWithItsCards() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GApplication);
        // The package name here must match the manifest. A null result means no launcher activity
        // is declared for it.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.cmcm.flowmonitor_cn");
        assertNotNull(launch);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Each card must both exist and be visible, so a hidden card fails here as well.
        for (int id : new int[] {R.id.firewall_count, R.id.test_speed_layout, R.id.month_layout, R.id.setup_btn}) {
            View card = activity.findViewById(id);
            assertNotNull(card);
            assertEquals(View.VISIBLE, card.getVisibility());
        }
        // GApplication.onCreate starts the traffic accounting service.
        Intent service = Shadows.shadowOf(activity.getApplication()).getNextStartedService();
        assertNotNull(service);
    }
}
