package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.view.View;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.DeviceContacts;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.menu.MCHomeMenuAdapter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The device's phone book and dialling a number, refused without their licences. */
public class MCAnyDocContactTest extends StandInTest {

    @Before
    public void setUp() throws Exception {
        MCAllContactTest.signInAndSync(server);
        DeviceContacts.install();
    }

    @Test
    public void phoneBookAndDiallingAreRefusedWithoutLicence() throws Exception {
        MCAllContact.actionMCAllContact(RuntimeEnvironment.getApplication(), "home", 0);
        MCAllContact contacts = (MCAllContact) TestSupport.next();
        // the left menu offers the phone book only with the AnyDoc licence
        List<String> menu = new ArrayList<>();
        for (Object item : MCUtil.parseHomeMenuResource(contacts, R.menu.menu_home)) {
            menu.add(((MCHomeMenuAdapter.MCMenuItem) item).label);
        }
        assertTrue(menu.contains("Contacts"));
        assertFalse(menu.contains("Phone Book Contacts"));

        // with the contacts permission held the screen opens, but the device's contacts were
        // never copied without the licence
        TestSupport.grantPermissions(Manifest.permission.READ_CONTACTS);
        MCAnyDocContact.actionMCAnyDocContact(contacts, contacts.getClass().getName(), 6);
        Activity phoneBook = TestSupport.next();
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(phoneBook).contains("No user found"), 5000));
        assertFalse(TestSupport.texts(phoneBook).contains("Ann Baker"));

        // a phone-book contact's card dials the number; the call refuses without a voice licence
        MCContactDetail.actionMCPhoneContactDetail(phoneBook, "11", "Ann Baker", false, "555-0199", "Mobile:");
        Activity card = TestSupport.next();
        assertTrue(TestSupport.texts(card).containsAll(List.of("Ann Baker", "Mobile:555-0199")));
        assertEquals(View.GONE, card.findViewById(R.id.contact_message).getVisibility());
        TestSupport.grantCallPermissions();
        card.findViewById(R.id.contact_call).performClick();
        assertTrue(TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null, 8000));
        assertEquals("Service Unavailable, Please try again", ShadowToast.getTextOfLatestToast());
    }
}
