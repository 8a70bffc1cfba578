package standin;

/** The stand-in server's answers for calls and SIP chat (call logs, call notifications, chat history). */
final class CallsApi {

    private CallsApi() {
    }

    static void register(StandInServer server) {
    }
}
