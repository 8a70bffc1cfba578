package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** Lab results, the detail of one and the history of its components. */
public class MCPatientLabResultTest extends StandInTest {

    /** The list of the screen's list fragment. */
    static ListView list(Activity activity) {
        return ((ListFragment) ((FragmentActivity) activity).getSupportFragmentManager().getFragments().get(0)).getListView();
    }

    /** Taps a row of the screen's list, as the user does. */
    static void tap(Activity activity, int position) {
        ListView list = list(activity);
        list.performItemClick(list.getChildAt(position), position, position);
    }

    @Test
    public void labResultOpensItsDetailAndHistory() throws Exception {
        Activity home = MCPatientHomeScreenTest.openChart(server);
        MCPatientLabResult.actionPatientLabResult(home, home.getClass().getName(), "P100", "MRN100", false);
        Activity results = TestSupport.follow(home);
        assertTrue(TestSupport.texts(results).containsAll(Arrays.asList("Complete Blood Count", "Lipid Panel")));

        tap(results, 1);
        Activity detail = TestSupport.follow(results);
        assertEquals(MCPatientLabResultDetail.class, detail.getClass());
        List<String> shown = TestSupport.texts(detail);
        // Each component shows its latest value: 12.8 (low), not the day before's 13.9.
        assertTrue(shown.containsAll(Arrays.asList("Hemoglobin (g/dL)", "12.8", "L", "Potassium (mmol/L)", "6.1")));
        assertTrue(!shown.contains("13.9"));

        list(detail).getChildAt(1).performClick();
        Activity history = TestSupport.follow(detail);
        assertEquals(MCPatientLabResultHistory.class, history.getClass());
        assertTrue(TestSupport.texts(history).containsAll(Arrays.asList("Hemoglobin (g/dL)", "12.8", "13.9")));
    }
}
