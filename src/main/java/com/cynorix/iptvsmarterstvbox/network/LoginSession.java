package com.cynorix.iptvsmarterstvbox.network;

import org.json.JSONObject;

/** The licence panel's last answer and the random id sent with the request. */
public class LoginSession {
    public static JSONObject response;
    public static String randomId;
}
