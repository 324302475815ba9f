package cloud.belnemex.archiviomillionday;

/*
    chiavi della configurazione advertising restituita in json
    */
public abstract class ConfigKeys {

    static String homePageKey = "home_page";
    static String dialogHomePageKey = "dialog_home_page";

}
