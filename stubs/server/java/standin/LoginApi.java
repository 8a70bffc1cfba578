package standin;

/** The stand-in server's answers for onboarding and sign-in (authentication, user configuration, OTP, passwords, PIN, session). */
final class LoginApi {

    private LoginApi() {
    }

    static void register(StandInServer server) {
    }
}
