package com.fenranex.aconyx.mc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.beldanix.vbyantisip.AmsipService;
import com.fenranex.aconyx.mc.call.IncomingCallListener;
import com.fenranex.aconyx.mc.controller.MCController;
import com.fenranex.aconyx.mc.util.MCUtil;
import com.fenranex.aconyx.mc.view.fragments.ContactListFragment;
import com.fenranex.aconyx.mcf.configuration.ConfigurationAdapter;
import com.fenranex.aconyx.mcf.network.NetworkAdapter;
import com.fenranex.aconyx.mcf.sip.SIPAdapter;
import com.fenranex.aconyx.mcf.sip.SipUserProfile;
import com.fenranex.aconyx.mcf.userprofile.UserProfile;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import retrofit2.Retrofit;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * What the tests share: the stand-in server on a free port with the app pointed at it, the
 * configured and signed-in states as the app leaves them, and following the activities the app
 * starts. Robolectric keeps static state between tests, so each test starts from fresh singletons.
 */
public final class TestSupport {

    /** Classes whose singleton instance is kept in a static field of their own type. */
    private static final String[] SINGLETONS = {
            "com.fenranex.aconyx.mc.controller.MCController",
            "com.fenranex.aconyx.mc.controller.MCAudioController",
            "com.fenranex.aconyx.mc.controller.MCAttechmentController",
            "com.fenranex.aconyx.mc.controller.MCClipboardController",
            "com.fenranex.aconyx.mc.controller.MCPBController",
            "com.fenranex.aconyx.mc.MCStorage",
            "com.fenranex.aconyx.mc.MCAvtarStorage",
            "com.fenranex.aconyx.mc.MCCallAVBitrateStatsStorage",
            "com.fenranex.aconyx.mc.call.SipCallBackListener",
            "com.fenranex.aconyx.mc.util.FcmManager",
            "com.fenranex.aconyx.mc.util.ImageDownloader",
            "com.fenranex.aconyx.mc.util.MCPatientAvatarDownloader",
            "com.fenranex.aconyx.mc.util.PresenceManager",
            "com.fenranex.aconyx.mc.util.ReportAttachmentDownloader",
            "com.fenranex.aconyx.mc.util.UserAvtarDownloader",
            "com.fenranex.aconyx.mcf.addressbook.AddressbookAdapter",
            "com.fenranex.aconyx.mcf.configuration.ConfigurationAdapter",
            "com.fenranex.aconyx.mcf.diagnostics.DiagnosticAdapter",
            "com.fenranex.aconyx.mcf.fcm.FCMAdapter",
            "com.fenranex.aconyx.mcf.fcm.PushyAdapter",
            "com.fenranex.aconyx.mcf.gcm.GCMAdapter",
            "com.fenranex.aconyx.mcf.helper.MCFHelper",
            "com.fenranex.aconyx.mcf.logger.LogDbHelper",
            "com.fenranex.aconyx.mcf.mmc.MyMeetingsAdapter",
            "com.fenranex.aconyx.mcf.pinsecurity.PINSecurityAdapter",
            "com.fenranex.aconyx.mcf.sip.SIPAdapter",
            "com.fenranex.aconyx.mcf.sip.SipManager",
            "com.fenranex.aconyx.mcf.storage.preferences.PreferenceAdapter",
            "com.fenranex.aconyx.mcf.telemedicine.TeleMedicineAdapter",
            "androidx.localbroadcastmanager.content.LocalBroadcastManager",
            "com.beldanix.vbyantisip.AmsipService",
            "com.beldanix.amsip.AmsipTask",
    };

    public static final String DOMAIN = "demo";
    public static final String PASSWORD = "Secret#123";

    private TestSupport() {
    }

    /** Forgets every singleton the previous test left behind. */
    public static void resetSingletons() {
        for (String name : SINGLETONS) {
            try {
                Class<?> cls = Class.forName(name);
                for (Field f : cls.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                            && f.getType() == cls) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(name, e);
            }
        }
        MCUtil.setLeftMenuListItem(null);
        MCUtil.threadMap.clear();
        MCUtil.alertPatientMap.clear();
        MCUtil.IS_GROUP_THREAD = false;
        MCUtil.IS_BROADCAST_THREAD = false;
        ContactListFragment.selectedEditableContactList = null;
        MobileCare.setAppMode(MobileCare.APP_MODE_MC);
        // The Application of this test opened the previous test's storage before the reset above:
        // drop it, so that MobileCare opens this test's databases when they are first asked for.
        for (String field : new String[] {"sMCStorage", "sUserAvtarStorage", "sDbPath"}) {
            try {
                Field f = MobileCare.class.getDeclaredField(field);
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(field, e);
            }
        }
        // FileProvider keeps the paths of the first test's files folders.
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("FileProvider.sCache", e);
        }
        // onCreate read the saved user through the previous test's singletons: read it again.
        MobileCare.setAppUser(MCController.getInstance().getUserFromPreference());
    }

    /** Fresh singletons, then the stand-in server on a free port with the app's provisioning sent to it. */
    public static StandInServer startServer() throws Exception {
        resetSingletons();
        androidRetrofit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StandInServer server = StandInServer.start(0);
        System.setProperty(NetworkAdapter.PROVISIONING_URL_PROPERTY, server.baseUrl());
        return server;
    }

    /**
     * Retrofit answers on the main thread on Android only: it picks its platform once, from
     * java.vm.name, so the platform is settled as the device's before the app first uses it.
     */
    private static void androidRetrofit() {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            new Retrofit.Builder();
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    public static void stopServer(StandInServer server) {
        System.clearProperty(NetworkAdapter.PROVISIONING_URL_PROPERTY);
        if (server != null) {
            server.stop();
        }
    }

    /** The app configured for the stand-in's organisation, as the configuration screen leaves it. */
    public static void configure() throws Exception {
        ConfigurationAdapter adapter = ConfigurationAdapter.getInstance(RuntimeEnvironment.getApplication(),
                "https://primary.cloud.example/commonprov/Device");
        HashMap<String, HashMap<String, String>> options = adapter.getConfigOptionsFromServer(DOMAIN);
        MCController.getInstance().configure(options.values().iterator().next());
    }

    /**
     * A signed-in user's state, as a successful sign-in leaves it, without passing the licence
     * check: a session the stand-in knows, the user in preferences and the saved credentials.
     */
    public static UserProfile signIn(StandInServer server, String userId) throws Exception {
        configure();
        JsonObject record = server.find("users", "user-name", userId);
        String session = "S-" + userId + "-" + System.nanoTime();
        server.sessions.put(session, userId);
        UserProfile user = new UserProfile();
        user.setUserId(userId);
        user.setSessionId(session);
        user.setFirstName(StandInServer.str(record, "first-name"));
        user.setLastName(StandInServer.str(record, "last-name"));
        user.setDepartment(StandInServer.str(record, "department"));
        user.setTitle(StandInServer.str(record, "title"));
        user.setRole(StandInServer.str(record, "role"));
        user.setPhoneNumber(StandInServer.str(record, "phone-number"));
        user.setCurrentMCStatus(record.get("current-mc-status").getAsInt() == 2 ? "Busy" : "Available");
        user.setBroadcastEnabled("1".equals(StandInServer.str(record, "broadcast-enabled")));
        user.setPatientLinkEnabled("1".equals(StandInServer.str(record, "patient-link")));
        user.setPromoMessage(StandInServer.str(record, "promo-message"));
        user.setShiftLeader(server.list("shift-leaders").contains(new JsonPrimitive(userId)));
        for (JsonElement e : server.list("sign-ins")) {
            // the user's previous sign-in, as the reply names it
            if (userId.equals(StandInServer.str(e.getAsJsonObject(), "user-name"))) {
                user.setLastLoginTimeMs(e.getAsJsonObject().get("time").getAsLong());
                user.setLastLoginDevice(StandInServer.str(e.getAsJsonObject(), "device-name"));
            }
        }
        user.setAvtarFileName("");
        MobileCare.setAppUser(user);
        MCController controller = MCController.getInstance();
        controller.setSessionId(session);
        controller.saveUserInPreference(user);
        // As the sign-in screen (AuthenticateFragment) does.
        controller.saveVersionCodeToPreference(RuntimeEnvironment.getApplication(), 105);
        HashMap<String, String> login = new HashMap<String, String>();
        login.put(MCController.CONFIG_KEY_USER_ID, userId);
        login.put(MCController.CONFIG_KEY_PASSWORD, PASSWORD);
        controller.getConfigurationAdapter().saveLoginInfoInDB(login);
        controller.getConfigurationAdapter().initConfigurations();
        return user;
    }

    /**
     * SIP registered behind the licence check: the SIP service created as the platform creates it
     * once started, then the registration lines that follow MCController.registerSip's licence line.
     */
    public static void registerSip() throws Exception {
        MCController controller = MCController.getInstance();
        SIPAdapter sipAdapter = SIPAdapter.getInstance(RuntimeEnvironment.getApplication());
        Robolectric.buildService(AmsipService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create();
        SipUserProfile profile = new SipUserProfile();
        profile.setUserId(controller.removeDomainFromUser(MobileCare.getAppUser().getUserId()));
        profile.setDisplayName(MobileCare.getAppUser().getFullName());
        profile.setServer(controller.getSipDomain());
        profile.setOutboundProxy(controller.getSipProxy());
        profile.setPort(Integer.parseInt(controller.getSipPort().trim()));
        sipAdapter.setIncomingCallListener(new IncomingCallListener());
        sipAdapter.supportMultipleDomain(controller.isMultiDomainSupported());
        sipAdapter.registerSipUser(profile, 300, false, null, null);
        idleUntil(() -> AmsipService.getService().isSipLayerStarted, 5000);
    }

    /**
     * As idleUntil, with the clock moved on 100 ms a turn so that delayed SIP events come in; a start
     * of the running screen (a singleTask call screen, or null) reaches it as a new intent.
     */
    public static boolean signalUntil(ActivityController<?> screen, BooleanSupplier condition) {
        return idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            if (screen != null && next != null && next.getComponent().getClassName()
                    .equals(screen.get().getClass().getName())) {
                screen.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            }
            return condition.getAsBoolean();
        }, 10000);
    }

    /** Runs the main looper while the app's background threads work, for about a second. */
    public static void idle() {
        idleUntil(() -> false, 1000);
    }

    /**
     * Runs the main looper while the app's background threads (AsyncTasks, its own threads) work,
     * until the condition holds or the time runs out; returns the condition.
     */
    public static boolean idleUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Starts the activity the intent names, as the platform would, and lets it settle. */
    public static Activity start(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the next activity the app has started, as the platform would, and lets it settle. */
    public static Activity next() throws ClassNotFoundException {
        return start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The class name of the next activity the app has started (taken off the list), or null. */
    public static String nextStarted() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Follows the activities the app starts from here until it rests on one; returns that one. */
    public static Activity follow(Activity from) throws ClassNotFoundException {
        Activity current = from;
        for (int hops = 0; hops < 10; hops++) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                return current;
            }
            current = start(next);
        }
        return current;
    }

    /** The user has granted the app these permissions. */
    public static void grantPermissions(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /**
     * The user has granted what the app asks for before a call (microphone, phone state, camera,
     * drawing over other apps), and these further permissions.
     */
    public static void grantCallPermissions(String... more) {
        grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA);
        grantPermissions(more);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** The device is on Wi-Fi (a connection that names its type, as a device's does). */
    public static void onWifi() {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
    }

    /** Types the text into the screen's field with that id. */
    public static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** The texts of the visible text views (and hints of empty fields) on the activity's screen. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.add(shown.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The visible texts of a dialog, one a line. */
    public static String dialogText(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
