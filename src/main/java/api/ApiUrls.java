package api;

/**
 * The game server's URLs. The system property api.base.url sets the base; it defaults to the
 * stand-in server on this machine (stubs/server).
 */
public class ApiUrls {

    private static final String BASE_URL = System.getProperty("api.base.url", "http://localhost:8787");

    public static final String STATS_URL = BASE_URL + "/stats";

    public static class Global {
        public static final String CONFIG_URL = BASE_URL + "/config";
    }
}
