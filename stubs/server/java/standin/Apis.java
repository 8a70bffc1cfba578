package standin;

/** Registers each area's message types and routes with the stand-in server. */
final class Apis {

    private Apis() {
    }

    static void registerAll(StandInServer server) {
        LoginApi.register(server);
        DirectoryApi.register(server);
        MessagingApi.register(server);
        CallsApi.register(server);
        MeetingsApi.register(server);
        ChartApi.register(server);
        PatientListApi.register(server);
        AlertsApi.register(server);
        SettingsApi.register(server);
    }
}
