/*
 * Holds the app's version and the fixed addresses it contacts. configUrl is built from appVersion
 * when the class initialises, so the two always match.
 */
package cloud.belnemex.archiviomillionday;

public abstract class AppConstants {

    static String appVersion = "2.0";
    static String configUrl = "http://www.results-feed.example/apps/android/drawarchive/?version=" + appVersion;
    static String webAppBaseUrl = "https://www.draw-archive.example/webapp/android/";
    public static String defaultAdvUrl="http://www.results-feed.example/apps/android/drawarchive/default_adv.asp";
    public static String defaultAdvDebugUrl="http://www.results-feed.example/apps/android/drawarchive/default_adv_debug.asp";

}
