package standin;

/** The stand-in server's answers for the directory (address book, search, labels, departments, contact status). */
final class DirectoryApi {

    private DirectoryApi() {
    }

    static void register(StandInServer server) {
    }
}
