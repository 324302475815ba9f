package util;

/*
    stato dell'applicazione letto dal feed remoto
    */
public class AppStatus {

    public static final String UNAVAILABLE = "UNAVAILABLE";
    public static final String SHUTDOWN = "SHUTDOWN";

    public String status;
    public String version;
    public String message;

}
