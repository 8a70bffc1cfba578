package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenranex.aconyx.mc.MobileCare;
import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.view.fragments.ContactListFragment;
import com.fenranex.aconyx.mcf.addressbook.AddressbookSearchFilter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The contact card and its actions; labels on the card. */
public class MCContactDetailTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        MCAllContactTest.signInAndSync(server);
    }

    @Test
    public void cardShowsDetailAndEscalationCallIsRefusedMessageComposes() throws Exception {
        Activity card = openCard(null, "Lee, Mary, RN");
        // the detail fetched from the server brings the escalation path
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(card).contains("Smith, Alan, Dr."), 5000));
        List<String> texts = TestSupport.texts(card);
        assertTrue(texts.containsAll(List.of("Nursing", "North Wing", "Escalation path", "Doe, Jane, Dr.")));

        // the call goes to the call screen's path, which refuses without a voice licence
        TestSupport.grantCallPermissions();
        card.findViewById(R.id.contact_call).performClick();
        assertTrue(TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null, 8000));
        assertEquals("Service Unavailable, Please try again", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        card.findViewById(R.id.contact_message).performClick();
        Intent compose = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MCConversationScreen.class.getName(), compose.getComponent().getClassName());
        assertEquals("mlee@demo", compose.getStringExtra("recipient_id"));
    }

    @Test
    public void labelCreatedTaggedTakenOffAndDeleted() throws Exception {
        // a filter on the "Night shift" label, as the filter screen stores it
        AddressbookSearchFilter filter = new AddressbookSearchFilter();
        filter.setLabelIds(new int[] {2});
        MCController.getInstance().setSearchFilter(filter);
        MobileCare.getMCStorage().insertSearchFilter(filter);

        // his shift of today, and one two days ahead (seeded for jdoe)
        server.find("oncall-schedules", "schedule-id", "OC-3").addProperty("user-name", "asmith");
        Activity card = openCard("smith", "Smith, Alan, Dr.");
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(card).contains("Night shift"), 5000));
        // he is on call: the card shows today's shift only
        assertTrue(TestSupport.texts(card).contains("Radiology day"));
        assertFalse(TestSupport.texts(card).contains("Cardiology day"));
        card.findViewById(R.id.contact_tag).performClick();
        TestSupport.idle();
        topWindow().findViewById(R.id.filter_selection_new).performClick();
        View create = topWindow();
        ((EditText) create.findViewById(R.id.new_label_name)).setText("Oncology");
        create.findViewById(R.id.green_button).performClick();
        create.findViewById(R.id.new_label_ok).performClick();
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(card).contains("Oncology"), 5000));
        assertEquals("[\"asmith\"]", label(3).get("members").toString());

        // a chip taken off the card, the new label's included
        for (String chip : new String[] {"Oncology", "Night shift"}) {
            find(card.getWindow().getDecorView(), chip).performClick();
            topWindow().findViewById(R.id.mc_dialog_confirm).performClick();
            assertTrue(TestSupport.idleUntil(() -> !TestSupport.texts(card).contains(chip), 5000));
        }
        assertEquals("[]", label(3).get("members").toString());
        assertEquals("[]", label(2).get("members").toString());

        // the label picker offers the labels he has not got; its bin deletes one
        card.findViewById(R.id.contact_tag).performClick();
        TestSupport.idle();
        ListView labels = topWindow().findViewById(R.id.filter_list);
        assertEquals("Night shift", ((TextView) labels.getChildAt(1).findViewById(R.id.label_name)).getText().toString());
        labels.getChildAt(1).findViewById(R.id.label_delete).performClick();
        topWindow().findViewById(R.id.mc_dialog_confirm).performClick();
        assertTrue(TestSupport.idleUntil(() -> label(2) == null
                && server.find("contact-filters", "user-name", "jdoe").get("label-filter").getAsJsonArray().size() == 0, 5000));
    }

    private JsonObject label(int id) {
        for (JsonElement e : server.list("labels")) {
            if (e.getAsJsonObject().get("label-id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Opens the contact list, searches for the text (or stays on the favorites) and taps the row
     * of the named contact; returns the contact card the list opens.
     */
    static Activity openCard(String search, String name) throws Exception {
        MCAllContact.actionMCAllContact(RuntimeEnvironment.getApplication(), "home", 0);
        MCAllContact list = (MCAllContact) TestSupport.next();
        if (search != null) {
            ((ContactListFragment) list.getSupportFragmentManager().findFragmentById(R.id.frag_contact_list)).onQueryTextSubmit(search);
        }
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(list).contains(name), 5000));
        View row = find(list.getWindow().getDecorView(), name);
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MCContactDetail.class.getName(), next.getComponent().getClassName());
        return TestSupport.start(next);
    }

    /** The text view showing exactly this text, or null. */
    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The root view of the window shown last (a popup or a dialog). */
    @SuppressWarnings("unchecked")
    static View topWindow() throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        java.lang.reflect.Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> roots = new ArrayList<>((List<View>) views.get(instance));
        return roots.get(roots.size() - 1);
    }
}
