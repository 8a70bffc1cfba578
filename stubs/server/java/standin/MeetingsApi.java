package standin;

/** The stand-in server's answers for meetings (the MMC XML API and the meeting chat). */
final class MeetingsApi {

    private MeetingsApi() {
    }

    static void register(StandInServer server) {
    }
}
