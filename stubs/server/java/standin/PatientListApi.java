package standin;

/** The stand-in server's answers for patient lists, staff assignment and workflows. */
final class PatientListApi {

    private PatientListApi() {
    }

    static void register(StandInServer server) {
    }
}
