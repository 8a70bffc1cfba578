/*
 * Signs in and syncs contacts through MCAllContactTest, opens the locate screen and picks the
 * second department. It then checks three things: the pick is saved on the server as jdoe's
 * contact filter, the locate screen finishes, and the activity it started lists that department's
 * doctor.
 */
package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The available doctors of a department. */
public class MCLocateDoctorsTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        MCAllContactTest.signInAndSync(server);
    }

    @Test
    public void departmentOpensItsAvailableDoctors() throws Exception {
        // opened from the home screen with contact type 0
        MCLocateDoctors.actionMCLocate(Robolectric.buildActivity(Activity.class).setup().get(), 0);
        Activity locate = TestSupport.next();
        assertTrue(TestSupport.texts(locate).containsAll(java.util.List.of("Cardiology", "Radiology")));

        ListView departments = locate.findViewById(android.R.id.list);
        // Position 1 is the second row; the saved dept-filter is then expected to hold 2, not the
        // row position.
        departments.performItemClick(departments.getChildAt(1), 1, 1);
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand the started intent out, since a lambda cannot
        // assign a local variable. Polling ends as soon as any activity start is recorded.
        assertTrue(TestSupport.idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 5000));
        assertTrue(locate.isFinishing());
        JsonObject filter = server.find("contact-filters", "user-name", "jdoe");
        assertEquals(1, filter.get("available-filter").getAsInt());
        assertEquals("[2]", filter.get("dept-filter").toString());

        // The captured intent is started explicitly to open the doctor list before its text is
        // checked.
        Activity list = TestSupport.start(next[0]);
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(list).contains("Smith, Alan, Dr."), 5000));
    }
}
