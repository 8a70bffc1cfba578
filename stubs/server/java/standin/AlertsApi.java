package standin;

/** The stand-in server's answers for alerts, the on-call schedule and push registration. */
final class AlertsApi {

    private AlertsApi() {
    }

    static void register(StandInServer server) {
    }
}
