package biz.zalratro.docstore.token.json;

/**
 * JSON-объект, реализация org.json
 */
public class JSONObject extends org.json.JSONObject {

    public JSONObject() {
    }

    public JSONObject(String source) {
        super(source);
    }

    JSONObject(org.json.JSONObject source) {
        super(source, source.keySet().toArray(new String[0]));
    }

    @Override
    public JSONArray getJSONArray(String key) {
        return new JSONArray(super.getJSONArray(key));
    }
}
