/*
 * Holds the keys that login data is stored under in the MediaPrefs preferences file, and the
 * endpoint URLs. Each URL appends a path to BASE_URL, so changing BASE_URL moves every endpoint at
 * once.
 */
package com.lorvonix.utils;

public class Constants {

    /* preferences */
    public static final String MediaPrefs = "MediaPrefs";
    /**
     * These are keys, not values; for example, WebPageSpinActivity reads the user id under id.
     */
    public static final String Login = "Login";
    public static final String id = "id";
    public static final String name = "name";
    public static final String email = "email";
    public static final String phone = "phone";
    public static final String password = "password";
    public static final String totalcoin = "totalcoin";
    public static final String help = "help";
    public static final String purchase = "purchase";
    public static final String developer_info = "developer_info";
    public static final String u_fcmId = "u_fcmId";
    public static final String u_fcmId_staus = "u_fcmId_staus";

    /* server: the system property lorvonix.server, else the stand-in server on this machine */
    public static final String BASE_URL = System.getProperty("lorvonix.server", "http://localhost:8765/");

    /**
     * Every URL is fixed when the class first loads, so a change to the server property after that
     * has no effect.
     */
    public static final String WS_Setting = BASE_URL + "setting";
    public static final String WS_applogin = BASE_URL + "applogin";
    public static final String WS_register = BASE_URL + "register";
    public static final String WS_forgotpassword = BASE_URL + "forgotpassword";
    public static final String WS_getUsernameByMobile = BASE_URL + "getUsernameByMobile";
    public static final String WS_transfercoin = BASE_URL + "transfercoin";
    public static final String WS_getCoin = BASE_URL + "getCoin";
    public static final String WS_getSlot = BASE_URL + "getSlot";
    public static final String WS_BidOnSlot = BASE_URL + "BidOnSlot";
    public static final String WS_getFutureSlot = BASE_URL + "getFutureSlot";
    public static final String WS_getHistory = BASE_URL + "getHistory";
    public static final String WS_FCMToken = BASE_URL + "FCMToken";
    /**
     * Ends with a question mark so callers can append query parameters directly, as
     * WebPageSpinActivity does.
     */
    public static final String WS_spin = BASE_URL + "spin?";

    /* the server texts a password-reset OTP to this number */
    public static final String api_message = BASE_URL + "sendotp";
    /**
     * ForgotPasswordActivityTest expects the OTP request's mobile field to be this string followed
     * by the number as typed.
     */
    public static final String country = "91";
}
