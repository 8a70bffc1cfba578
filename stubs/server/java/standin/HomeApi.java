package standin;

/** The stand-in server's answers for the home screen and user profile (status, notices, avatar). */
final class HomeApi {

    private HomeApi() {
    }

    static void register(StandInServer server) {
    }
}
