/*
 * Wraps the portal's login JSON into two views, user_info and server_info. Each view keeps its
 * JSONObject and reads a field on every getter call, using the opt methods so missing keys give
 * defaults instead of exceptions.
 */
package com.cynorix.iptvsmarterstvbox.model.response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The portal's player_api.php login answer: user_info and server_info. */
public class LoginResponse {
    private UserInfo userInfo;
    private ServerInfo serverInfo;

    public LoginResponse(JSONObject json) {
        JSONObject user = json.optJSONObject("user_info");
        JSONObject server = json.optJSONObject("server_info");
        // A missing key, or a value that isn't an object, leaves the part null, so callers must
        // check getUserInfo and getServerInfo before use.
        userInfo = user == null ? null : new UserInfo(user);
        serverInfo = server == null ? null : new ServerInfo(server);
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    public static class UserInfo {
        private final JSONObject json;

        UserInfo(JSONObject json) {
            this.json = json;
        }

        /**
         * optInt gives 0 when auth is missing or can't be read as a number.
         */
        public int getAuth() {
            return json.optInt("auth");
        }

        public String getStatus() {
            return json.optString("status");
        }

        public String getUsername() {
            return json.optString("username");
        }

        public String getPassword() {
            return json.optString("password");
        }

        public String getExpDate() {
            return json.optString("exp_date");
        }

        public String getIsTrial() {
            return json.optString("is_trial");
        }

        public String getActiveCons() {
            return json.optString("active_cons");
        }

        public String getCreatedAt() {
            return json.optString("created_at");
        }

        public String getMaxConnections() {
            return json.optString("max_connections");
        }

        /**
         * A missing or non-array allowed_output_formats yields an empty list; otherwise each
         * element is taken as a string in array order.
         */
        public List<String> getAllowedOutputFormats() {
            List<String> formats = new ArrayList<>();
            JSONArray array = json.optJSONArray("allowed_output_formats");
            for (int i = 0; array != null && i < array.length(); i++) {
                formats.add(array.optString(i));
            }
            return formats;
        }
    }

    public static class ServerInfo {
        private final JSONObject json;

        ServerInfo(JSONObject json) {
            this.json = json;
        }

        public String getUrl() {
            return json.optString("url");
        }

        public String getPort() {
            return json.optString("port");
        }
    }
}
