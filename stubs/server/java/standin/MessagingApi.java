package standin;

/** The stand-in server's answers for secure messaging (pagers, threads, reports, templates, tags, groups). */
final class MessagingApi {

    private MessagingApi() {
    }

    static void register(StandInServer server) {
    }
}
