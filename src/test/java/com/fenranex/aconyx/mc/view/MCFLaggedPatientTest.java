/*
 * Checks the flagged-patient settings of jdoe. A patient is ticked and saved, and the server's
 * record then lists jdoe as flagging it. Reopened, the screen shows the tick, its toolbar search
 * filters the list, and the show-more button opens MCFLaggedPatientSearch, where another patient
 * is flagged the same way. The helpers read and click the checkbox rows among the list's laid-out
 * children, and save fires the secondary toolbar's save action and idles.
 */
package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The flagged patient settings, filtered, and the server search for more patients to flag. */
public class MCFLaggedPatientTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn(server, "jdoe");
    }

    @Test
    public void flagOwnPatientThenSearchAndFlagAnother() throws Exception {
        // A plain activity launches the screen, with "settings" passed as its caller.
        MCFLaggedPatient.actionMCFlaggedPatient(Robolectric.setupActivity(Activity.class), "settings");
        Activity settings = TestSupport.next();
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(settings).contains("Brown, Robert"), 5000));
        // flagged gives "[]" when no box is ticked, and names joined in brackets otherwise, such
        // as "[Brown, Robert]".
        assertEquals("[]", flagged(settings));
        flag(settings, "Brown, Robert");
        save(settings);
        // Saving finishes the screen only after the request is done, so the server check can
        // follow directly.
        assertTrue(TestSupport.idleUntil(settings::isFinishing, 5000));
        // P100's flagged-by array now holds jdoe alone.
        assertEquals("[\"jdoe\"]", server.find("patients", "patient-id", "P100").get("flagged-by").toString());

        MCFLaggedPatient.actionMCFlaggedPatient(Robolectric.setupActivity(Activity.class), "settings");
        Activity again = TestSupport.next();
        // The reopened screen loads the flags from the server, so the ticked names are polled for.
        assertTrue(TestSupport.idleUntil(() -> "[Brown, Robert]".equals(flagged(again)), 5000));
        SearchView filter = (SearchView) ((Toolbar) again.findViewById(R.id.secondary_toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // Passing false sets the query without submitting it, and the filter leaves a single row
        // for Brown.
        filter.setQuery("Brown", false);
        assertEquals(1, ((ListView) again.findViewById(android.R.id.list)).getAdapter().getCount());
        filter.setQuery("green", false);
        // The show-more button opens the server search, entered with "green" as the current filter
        // text.
        again.findViewById(R.id.btnShowMorePatients).performClick();
        Activity search = TestSupport.next();
        assertEquals(MCFLaggedPatientSearch.class, search.getClass());
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(search).contains("Green, Linda"), 5000));
        flag(search, "Green, Linda");
        save(search);
        assertTrue(TestSupport.idleUntil(search::isFinishing, 5000));
        // P101, found only through the search, is now flagged by jdoe as well.
        assertEquals("[\"jdoe\"]", server.find("patients", "patient-id", "P101").get("flagged-by").toString());
    }

    /** The names whose flag is ticked. */
    private static String flagged(Activity screen) {
        ListView list = screen.findViewById(android.R.id.list);
        StringBuilder names = new StringBuilder();
        // Only laid-out children are read, so ticked rows scrolled off the list are not counted.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((android.widget.CheckBox) row.findViewById(R.id.flagged_patient_check)).isChecked()) {
                // The separator goes only before the second and later names, so one name gives
                // "[Brown, Robert]".
                names.append(names.length() > 0 ? ", " : "").append(((TextView) row.findViewById(R.id.flagged_patient_name)).getText());
            }
        }
        return "[" + names + "]";
    }

    /** Ticks or clears the flag of the named patient. */
    private static void flag(Activity screen, String name) {
        ListView list = screen.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            // Every row with a matching name is clicked, and a click toggles the box, so calling
            // this twice clears the flag again.
            if (name.contentEquals(((TextView) row.findViewById(R.id.flagged_patient_name)).getText())) {
                row.findViewById(R.id.flagged_patient_check).performClick();
            }
        }
    }

    private static void save(Activity screen) {
        ((Toolbar) screen.findViewById(R.id.secondary_toolbar)).getMenu().performIdentifierAction(R.id.save, 0);
        // Idling lets the save request and the screen's reaction to it run before the caller
        // checks.
        TestSupport.idle();
    }
}
