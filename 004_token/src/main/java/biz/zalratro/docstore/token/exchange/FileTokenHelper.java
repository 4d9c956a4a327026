/*
 * Moves the claims of a file token between fields and an encrypted string. The claims are creation
 * and expiry times, size, data hash, mime type and the user the token was handed to. encode writes
 * "$":"file" plus each non-null field into JSON under short keys and lets TokenHelper encrypt and
 * serialize it. decode decrypts through the same TokenHelper, checks the marker and refills every
 * field. Times are held as millisecond Longs and exposed as Date.
 */
package biz.zalratro.docstore.token.exchange;

import biz.zalratro.docstore.token.enc.BytesEncoding;
import biz.zalratro.docstore.token.json.JSONObject;
import biz.zalratro.docstore.token.key.TokenHelper;

import java.util.Date;

/**
 * Вспомогательный класс для хранения данных в токене file
 */
public class FileTokenHelper {

    /** Тип документа */
    private static final String DATA_TYPE = "$";
    /** Значение типа документа */
    private static final String DATA_TYPE_VALUE = "file";

    /** Время создания токена */
    private static final String DATA_CREATED = "c";
    /** Время протухания токена */
    private static final String DATA_EXPIRED = "e";
    /** размер */
    private static final String DATA_SIZE = "s";
    /** hash данных */
    private static final String DATA_HASH = "h";
    /** mime-type файла */
    private static final String DATA_MIME = "m";
    /** пользователь, которому токен передан */
    private static final String DATA_USER = "u";


    /** Ссылка на helper для токенов */
    private final TokenHelper tokenHelper;

    /** Время создания токена */
    private Long created;
    /** Время протухания токена */
    private Long expired;
    /** размер */
    private Long size;
    /** hash данных */
    private byte[] hash;
    /** mime-type файла */
    private String mime;
    /** Пользователь, которому выдан токен */
    private String user;



    public FileTokenHelper(TokenHelper tokenHelper) {
        this.tokenHelper = tokenHelper;
    }

    /**
     * recoverToken decrypts the string and stores the plain text, which getValue returns for
     * parsing. Decryption errors propagate as a RuntimeException.
     */
    public void decode(String value) {
        // Расшифровываем
        tokenHelper.recoverToken(value);
        // Парсим
        JSONObject data = new JSONObject(tokenHelper.getValue());
        // Проверяем тип
        String type = data.getString(DATA_TYPE);
        // A token of another kind, such as "upload", fails here with "Bad type [upload]". This
        // happens before any field changes.
        if (!DATA_TYPE_VALUE.equals(type)) {
            throw new RuntimeException("Bad type [" + type + "]");
        }
        // Парсим поля
        created = data.has(DATA_CREATED) ? data.getLong(DATA_CREATED) : null;
        expired = data.has(DATA_EXPIRED) ? data.getLong(DATA_EXPIRED) : null;
        // Like the times, size is read as a long only when its key exists. Otherwise it becomes
        // null, so a value from an earlier decode is not carried over.
        size = data.has(DATA_SIZE) ? data.getLong(DATA_SIZE) : null;
        hash = data.has(DATA_HASH) ? BytesEncoding.decode(data.getString(DATA_HASH)) : null;
        mime = data.optString(DATA_MIME, null);
        user = data.optString(DATA_USER, null);
    }
    /**
     * Omits null fields, so a token with only size 2048 set serializes as {"$":"file","s":2048}
     * before encryption.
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
        if (size != null) {
            data.put(DATA_SIZE, size.longValue());
        }
        if (mime != null) {
            data.put(DATA_MIME, mime);
        }
        if (hash != null) {
            data.put(DATA_HASH, BytesEncoding.encode(hash));
        }
        if (user != null) {
            data.put(DATA_USER, user);
        }
        // setToken encrypts with a newly filled initialization vector and stores the bytes.
        // serializeToken then turns those bytes into the returned text.
        tokenHelper.setToken(data.toString());
        return tokenHelper.serializeToken();
    }

    // Далее обычные геттеры/сеттеры
    public Date getCreated() {
        // Wraps the stored milliseconds in a fresh Date, or returns null when no time was set.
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

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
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

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
