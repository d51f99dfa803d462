package zw.gov.molms;

public final class BuildConfig {
    public static final String APPLICATION_ID = "zw.gov.molms";
    public static final String BUILD_TYPE   = "debug";
    /** Base URL of the MOLMS web app. */
    public static final String MOLMS_URL  = "https://molms-server.example";
    public static final int    VERSION_CODE = 3;
    public static final String VERSION_NAME = "2.1";
    public static final boolean DEBUG       = Boolean.parseBoolean("true");
}
