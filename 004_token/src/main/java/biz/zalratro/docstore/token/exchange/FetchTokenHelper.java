/*
 * Carries the claims of a fetch token between plain fields and an encrypted string. encode packs
 * the non-null fields into a JSON object under one-letter keys, adds the type marker "$":"fetch",
 * hands the text to TokenHelper.setToken for AES encryption and returns the text form from
 * serializeToken. decode runs the reverse path: recoverToken decrypts, the JSON is parsed, the
 * marker is checked, then every field is reloaded. Times are kept as epoch-millisecond Longs and
 * exposed as Date through the accessors.
 */
package biz.zalratro.docstore.token.exchange;

import biz.zalratro.docstore.token.enc.BytesEncoding;
import biz.zalratro.docstore.token.json.JSONObject;
import biz.zalratro.docstore.token.key.TokenHelper;

import java.util.Date;

/**
 * Вспомогательный класс для хранения данных в токене fetch
 */
public class FetchTokenHelper {

    /** Тип документа */
    private static final String DATA_TYPE = "$";
    /** Значение типа документа */
    private static final String DATA_TYPE_VALUE = "fetch";

    /** Время создания токена */
    private static final String DATA_CREATED = "c";
    /** Время протухания токена */
    private static final String DATA_EXPIRED = "e";
    /** пользователь, для которого создан токен */
    private static final String DATA_USER = "u";
    /** hash искомого объекта */
    private static final String DATA_HASH = "h";
    /** mime-type ожидаемого результата */
    private static final String DATA_MIME = "m";
    /** предлагаемое (желаемое) имя файла */
    private static final String DATA_NAME = "n";
    /** Тип использования файла */
    private static final String DATA_USE_TYPE = "t";
    /** Тип проставления water-mark */
    private static final String DATA_WATERMARK = "w";


    /** Ссылка на helper для токенов */
    private final TokenHelper tokenHelper;


    /** Время создания токена */
    private Long created;
    /** Время протухания токена */
    private Long expired;
    /** пользователь, для которого создан токен */
    private String user;
    /** hash искомого объекта */
    private byte[] hash;
    /** mime-type ожидаемого результата */
    private String mime;
    /** предлагаемое (желаемое) имя файла */
    private String name;
    /** тип использования файла */
    private String useType;
    /** Тип проставления water-mark */
    private String watermark;


    /**
     * Both decode and encode overwrite the value and token stored in this TokenHelper. Its state
     * afterwards therefore reflects the last call made through any object sharing it.
     */
    public FetchTokenHelper(TokenHelper tokenHelper) {
        this.tokenHelper = tokenHelper;
    }

    /**
     * Accepts a string produced by encode. recoverToken turns it back into bytes with
     * BytesEncoding and decrypts them, and getValue then yields the JSON text. Decryption failures
     * surface from TokenHelper as a RuntimeException.
     */
    public void decode(String value) {
        // Расшифровываем
        tokenHelper.recoverToken(value);
        // Парсим
        JSONObject data = new JSONObject(tokenHelper.getValue());
        // Проверяем тип
        String type = data.getString(DATA_TYPE);
        // Rejects tokens of other kinds before any field is assigned. For example, a file token
        // throws "Bad type [file]" and this object keeps its earlier field values, although
        // tokenHelper already holds the decrypted text.
        if (!DATA_TYPE_VALUE.equals(type)) {
            throw new RuntimeException("Bad type [" + type + "]");
        }
        // Парсим поля
        created = data.has(DATA_CREATED) ? data.getLong(DATA_CREATED) : null;
        expired = data.has(DATA_EXPIRED) ? data.getLong(DATA_EXPIRED) : null;
        user = data.optString(DATA_USER, null);
        mime = data.optString(DATA_MIME, null);
        name = data.optString(DATA_NAME, null);
        useType = data.optString(DATA_USE_TYPE, null);
        watermark = data.optString(DATA_WATERMARK, null);
        // The hash travels as text through BytesEncoding. encode applies the inverse conversion on
        // the way out.
        hash = data.has(DATA_HASH) ? BytesEncoding.decode(data.getString(DATA_HASH)) : null;
    }

    /**
     * Builds the JSON from the type marker and only the non-null fields, then encrypts it.
     * TokenHelper fills a fresh initialization vector on each setToken, so encoding the same
     * fields twice gives different strings.
     */
    public String encode() {
        // создаем JSON
        JSONObject data = new JSONObject();
        data.put(DATA_TYPE, DATA_TYPE_VALUE);
        if (created != null) {
            // Times go out as epoch milliseconds. For example, a Date whose getTime() is 1000
            // becomes "c":1000.
            data.put(DATA_CREATED, created.longValue());
        }
        if (expired != null) {
            data.put(DATA_EXPIRED, expired.longValue());
        }
        if (user != null) {
            data.put(DATA_USER, user);
        }
        if (mime != null) {
            data.put(DATA_MIME, mime);
        }
        if (name != null) {
            data.put(DATA_NAME, name);
        }
        if (useType != null) {
            data.put(DATA_USE_TYPE, useType);
        }
        if (watermark != null) {
            data.put(DATA_WATERMARK, watermark);
        }
        if (hash != null) {
            data.put(DATA_HASH, BytesEncoding.encode(hash));
        }

        // setToken must come first, because serializeToken only encodes the encrypted bytes that
        // setToken leaves in tokenHelper.
        tokenHelper.setToken(data.toString());
        return tokenHelper.serializeToken();
    }

    // Далее обычные геттеры/сеттеры
    public Date getCreated() {
        // A new Date is built on each call, so changing the returned Date does not alter the
        // stored millisecond value.
        return created != null ? new Date(created) : null;
    }

    public void setCreated(Date created) {
        this.created = created != null ? created.getTime() : null;
    }

    public Date getExpired() {
        return expired != null ? new Date(expired) : null;
    }

    public void setExpired(Date expired) {
        this.expired = expired != null ? expired.getTime() : null;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public byte[] getHash() {
        return hash;
    }

    public void setHash(byte[] hash) {
        this.hash = hash;
    }

    public String getMime() {
        return mime;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUseType() {
        return useType;
    }

    public void setUseType(String useType) {
        this.useType = useType;
    }

    public String getWatermark() {
        return watermark;
    }

    public void setWatermark(String watermark) {
        this.watermark = watermark;
    }
}
