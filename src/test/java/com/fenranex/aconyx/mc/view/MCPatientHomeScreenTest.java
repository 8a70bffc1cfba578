package com.fenranex.aconyx.mc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.fenranex.aconyx.mc.R;
import com.fenranex.aconyx.mc.StandInTest;
import com.fenranex.aconyx.mc.TestSupport;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.view.fragments.MicroBiologyFragment;
import com.fenranex.aconyx.mc.view.fragments.MicroBiologyLoader;
import com.fenranex.aconyx.mcf.echart.EChartPatientDetails;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;

import standin.StandInServer;

/** The patient chart home (demographics, avatar, clinicians) and microbiology, both in MCPatientHomeScreen. */
public class MCPatientHomeScreenTest extends StandInTest {

    /**
     * Signs jdoe in on a device with storage and a camera, then opens the chart home of P100 as the
     * patient list does, once its details have loaded.
     */
    public static Activity openChart(StandInServer server) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        TestSupport.grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES);
        TestSupport.signIn(server, "jdoe");
        MCPatientHomeScreen.actionMCPatientHomeScreen(RuntimeEnvironment.getApplication(), "P100", "MRN100", false);
        Activity home = TestSupport.follow(null);
        TestSupport.idleUntil(() -> home.findViewById(R.id.patient_home).getVisibility() == View.VISIBLE, 5000);
        return home;
    }

    /** Answers the camera intent the activity started with a picture written where it asked. */
    public static void takePicture(Activity activity) throws Exception {
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File picture = new File(activity.getExternalFilesDir(null),
                output.getPath().substring("/external_files/".length()));
        try (OutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picture reads back through the provider as the file itself (the provider's own read
        // needs --add-opens java.base/java.io on this JVM).
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(output, () -> {
            try {
                return new FileInputStream(picture);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    }

    private long avatarTime() {
        JsonElement time = server.find("patients", "patient-id", "P100").get("patient-avatar-last-updated-time");
        return time == null ? 0 : time.getAsLong();
    }

    @Test
    public void chartHomeShowsTheDemographicsAndChangesTheAvatar() throws Exception {
        Activity home = openChart(server);
        assertTrue(TestSupport.texts(home).containsAll(Arrays.asList(
                "Brown, Robert", "MRN: MRN100", "Inpatient", " English", "Patient detail")));
        // Without a licence for them, the favourite and flag icons and the other records stay hidden.
        assertEquals(View.GONE, home.findViewById(R.id.fav_icon).getVisibility());
        assertEquals(1, ((RecyclerView) home.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.img_remove_patient_avtar).getVisibility());

        View capture = home.findViewById(R.id.img_capture_patient_avtar);
        assertEquals(View.VISIBLE, capture.getVisibility());
        capture.performClick();
        takePicture(home);
        assertTrue(TestSupport.idleUntil(() -> server.files.containsKey("P100.png") && avatarTime() > 0, 5000));
        assertTrue(TestSupport.idleUntil(() ->
                home.findViewById(R.id.img_remove_patient_avtar).getVisibility() == View.VISIBLE, 2000));

        home.findViewById(R.id.img_remove_patient_avtar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.idleUntil(() -> avatarTime() == 0 && !server.files.containsKey("P100.png"), 5000));
        assertTrue(TestSupport.idleUntil(() ->
                home.findViewById(R.id.img_remove_patient_avtar).getVisibility() == View.INVISIBLE, 2000));
    }

    @Test
    public void microbiologyWalksFromTheTestToItsObservations() throws Exception {
        Activity home = openChart(server);
        // As a message or alert attachment opens it: "-1" is the list of tests.
        MCPatientHomeScreen.actionMicroBiologyHomeScreen(home, 20, "P100", "MRN100", "-1", false, false);
        Activity micro = TestSupport.follow(home);
        RecyclerView list = micro.findViewById(R.id.recycler_view);
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(micro).contains("Blood Culture"), 5000));
        list.getChildAt(0).performClick();
        TestSupport.idle();
        assertTrue(TestSupport.texts(micro).contains("SP-71"));
        list.getChildAt(1).performClick();
        TestSupport.idle();
        assertTrue(TestSupport.texts(micro).containsAll(Arrays.asList("Staphylococcus aureus", "Resistant")));
    }

    /** The test the Clinicians button sends once the user is back from its specimens is the list. */
    @Test
    public void microbiologyBackToTheTestsSharesTheList() throws Exception {
        Activity micro = openMicrobiology();
        ((RecyclerView) micro.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        TestSupport.idle();
        micro.onBackPressed();
        micro.findViewById(R.id.patient_header_right_most).performClick();
        assertEquals("-1", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("lab_result_id"));
    }

    /** Back from a date's observations, the Clinicians button sends the test, not that date. */
    @Test
    public void microbiologyBackToTheSpecimensSharesTheTest() throws Exception {
        Activity micro = openMicrobiology();
        RecyclerView list = micro.findViewById(R.id.recycler_view);
        list.getChildAt(0).performClick();
        TestSupport.idle();
        list.getChildAt(1).performClick();
        TestSupport.idle();
        micro.onBackPressed();
        micro.findViewById(R.id.patient_header_right_most).performClick();
        assertEquals("Blood Culture", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("lab_result_id"));
    }

    /** A refresh after the shown test has gone from the data falls back to the list of tests. */
    @Test
    public void microbiologyRefreshWithoutTheShownTestShowsTheTests() throws Exception {
        Activity micro = openMicrobiology();
        ((RecyclerView) micro.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        TestSupport.idle();
        server.data.getAsJsonObject("microbiology").getAsJsonArray("P100").get(0).getAsJsonObject()
                .addProperty("test-name", "Urine Culture");
        microbiology(micro).onRefresh();
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(micro).contains("Urine Culture"), 5000));
    }

    /** A refresh that fails after the user has left the screen is dropped without a message. */
    @Test
    public void microbiologyRefreshFailingAfterLeavingIsDropped() throws Exception {
        Activity micro = openMicrobiology();
        server.list("patients").remove(server.find("patients", "patient-id", "P100"));
        microbiology(micro).onRefresh();
        micro.onBackPressed();
        ((AppCompatActivity) micro).getSupportFragmentManager().executePendingTransactions();
        TestSupport.idle();
        assertNull(ShadowToast.getLatestToast());
    }

    /** Opened with the patient's details but without its data, the screen fetches the data itself. */
    @Test
    public void microbiologyWithOnlyThePatientFetchesItsTests() throws Exception {
        Activity home = openChart(server);
        EChartPatientDetails details = MCController.getInstance().fetchEchartPatientDetail("P100", "MRN100");
        MicroBiologyLoader.loadFragment((AppCompatActivity) home, null, details, R.id.frag, false, false);
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(home).contains("Blood Culture"), 5000));
    }

    private Activity openMicrobiology() throws Exception {
        Activity home = openChart(server);
        MCPatientHomeScreen.actionMicroBiologyHomeScreen(home, 20, "P100", "MRN100", "-1", false, false);
        Activity micro = TestSupport.follow(home);
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(micro).contains("Blood Culture"), 5000));
        return micro;
    }

    private static MicroBiologyFragment microbiology(Activity micro) {
        return (MicroBiologyFragment) ((AppCompatActivity) micro).getSupportFragmentManager().findFragmentById(R.id.frag);
    }

    /**
     * The chart's own call and message row needs the monitor licence; its Clinicians button lists the
     * patient's care team, whose members get the chart in a message or a call.
     */
    @Test
    public void cliniciansGetThePatientInAMessageAndTheirCallIsRefused() throws Exception {
        Activity home = openChart(server);
        assertEquals(View.GONE, home.findViewById(R.id.patientCommunicationlayout).getVisibility());
        home.findViewById(R.id.patient_header_right_most).performClick();
        Activity clinicians = TestSupport.next();
        // the list holds P100's care team (jdoe himself aside), under the patient's filter label
        assertTrue(TestSupport.idleUntil(() -> TestSupport.texts(clinicians).contains("Lee, Mary, RN"), 5000));
        assertTrue(TestSupport.texts(clinicians).contains("Brown, Robert"));
        assertFalse(TestSupport.texts(clinicians).contains("Smith, Alan, Dr."));

        View row = MCContactDetailTest.find(clinicians.getWindow().getDecorView(), "Lee, Mary, RN");
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        MCContactDetailTest.topWindow().findViewById(R.id.ic_message).performClick();
        Intent compose = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MCConversationScreen.class.getName(), compose.getComponent().getClassName());
        assertEquals("mlee@demo", compose.getStringExtra("recipient_id"));
        assertEquals("P100", compose.getStringExtra("patient_id"));
        assertEquals("Patient home", compose.getStringExtra("report_name"));

        // the call with the chart goes to the call screen's path, which refuses without a voice licence
        TestSupport.grantCallPermissions();
        row.performClick();
        MCContactDetailTest.topWindow().findViewById(R.id.ic_audio_call).performClick();
        assertTrue(TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null, 8000));
        assertEquals("Service Unavailable, Please try again", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
