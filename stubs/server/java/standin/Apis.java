package standin;

/** Registers each part's message types and routes with the stand-in server. */
final class Apis {

    private Apis() {
    }

    static void registerAll(StandInServer server) {
    }
}
