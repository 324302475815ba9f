package util;

/*
    esiti dei task asincroni
    */
public abstract class ResultCodes {

    public static final String OK = "OK";
    public static final String ERROR = "ERROR";

}
