package biz.zalratro.docstore.token.json;

/**
 * JSON-массив, реализация org.json
 */
public class JSONArray extends org.json.JSONArray {

    public JSONArray() {
    }

    JSONArray(org.json.JSONArray source) {
        super(source);
    }

    @Override
    public JSONObject getJSONObject(int index) {
        return new JSONObject(super.getJSONObject(index));
    }
}
