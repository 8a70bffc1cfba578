package standin;

/** The stand-in server's answers for the patient chart (eChart reports, monitor, cold feed, microbiology). */
final class ChartApi {

    private ChartApi() {
    }

    static void register(StandInServer server) {
    }
}
