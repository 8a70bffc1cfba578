package standin;

/** The stand-in server's answers for settings, telemedicine, feedback and support. */
final class SettingsApi {

    private SettingsApi() {
    }

    static void register(StandInServer server) {
    }
}
