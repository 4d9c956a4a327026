/*
 * Converts an upload token between fields and an encrypted string: creation and expiry times, the
 * user given access, and the largest allowed document size. encode writes "$":"upload" plus the
 * non-null fields into JSON, with "sz" for the size limit, and lets TokenHelper encrypt and
 * serialize it. decode decrypts through the same TokenHelper, checks the marker, then refills the
 * fields.
 */
package biz.zalratro.docstore.token.exchange;

import biz.zalratro.docstore.token.json.JSONObject;
import biz.zalratro.docstore.token.key.TokenHelper;

import java.util.Date;

/**
 * Вспомогательный класс для хранения данных в токене upload
 */
public class UploadTokenHelper {

    /** Тип документа */
    private static final String DATA_TYPE = "$";
    /** Значение типа документа */
    private static final String DATA_TYPE_VALUE = "upload";

    /** Время создания токена */
    private static final String DATA_CREATED = "c";
    /** Время протухания токена */
    private static final String DATA_EXPIRED = "e";
    /** пользователь, для которого создан токен */
    private static final String DATA_USER = "u";
    /** Максимально допустимый размер передачи данных */
    private static final String DATA_MAX_SIZE = "sz";


    /** Ссылка на helper для токенов */
    private final TokenHelper tokenHelper;


    /** Время создания токена */
    private Long created;
    /** Время протухания токена */
    private Long expired;
    /** пользователь, которому выдан доступ */
    private String user;
    /** Максимально допустимый размер документа */
    private Long maxSize;

    public UploadTokenHelper(TokenHelper tokenHelper) {
        this.tokenHelper = tokenHelper;
    }

    /**
     * The string must come from encode with the same key. recoverToken decrypts it, and errors
     * propagate as a RuntimeException.
     */
    public void decode(String value) {
        // Расшифровываем
        tokenHelper.recoverToken(value);
        // Парсим
        JSONObject data = new JSONObject(tokenHelper.getValue());
        // Проверяем тип
        String type = data.getString(DATA_TYPE);
        // Other token kinds are refused with "Bad type [...]" before any field is assigned.
        if (!DATA_TYPE_VALUE.equals(type)) {
            throw new RuntimeException("Bad type [" + type + "]");
        }
        // Парсим поля
        created = data.has(DATA_CREATED) ? data.getLong(DATA_CREATED) : null;
        expired = data.has(DATA_EXPIRED) ? data.getLong(DATA_EXPIRED) : null;
        // maxSize becomes null when "sz" is missing, so no limit value survives from a previous
        // decode.
        maxSize = data.has(DATA_MAX_SIZE) ? data.getLong(DATA_MAX_SIZE) : null;
        user = data.optString(DATA_USER, null);
    }
    /**
     * Only non-null fields are written, for example {"$":"upload","u":…,"sz":1048576} when created
     * and expired are unset.
     */
    public String encode() {
        // создаем JSON
        JSONObject data = new JSONObject();
        data.put(DATA_TYPE, DATA_TYPE_VALUE);
        if (created != null) {
            data.put(DATA_CREATED, created.longValue());
        }
        if (expired != null) {
            data.put(DATA_EXPIRED, expired.longValue());
        }
        if (maxSize != null) {
            data.put(DATA_MAX_SIZE, maxSize.longValue());
        }
        if (user != null) {
            data.put(DATA_USER, user);
        }
        // The encrypted bytes from setToken are what serializeToken encodes, so this order is
        // required.
        tokenHelper.setToken(data.toString());
        return tokenHelper.serializeToken();
    }

    // Далее обычные геттеры/сеттеры
    public Date getCreated() {
        // Returns a new Date built from the stored milliseconds, or null when creation time is
        // unset.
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

    public Long getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(Long maxSize) {
        this.maxSize = maxSize;
    }
}
