package app.history;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A status message (-2) of the control channel:
 * {"from":key,"action":kind,"status":n,"to":type,"ids":[trans_id...],"ss":[session_id...]}.
 * Type 1 is for the peer's receiving side, 0 for its sending side.
 */
public class TaskUpdate {
    public int type;
    public int kind;
    public String key;
    public int status;
    public List<String> owners;
    public List<String> keys;

    public TaskUpdate(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        type = object.getInt("to");
        kind = object.optInt("action");
        key = object.optString("from");
        status = object.optInt("status");
        owners = strings(object.optJSONArray("ids"));
        keys = strings(object.optJSONArray("ss"));
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }
}
