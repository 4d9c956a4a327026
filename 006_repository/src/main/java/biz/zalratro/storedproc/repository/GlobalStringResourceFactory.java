package biz.zalratro.storedproc.repository;

import biz.zalratro.beans.StringResourceFactory;

/**
 * Хранилище строковых ресурсов приложения
 */
public final class GlobalStringResourceFactory {
    /**
     * Общая фабрика строковых ресурсов
     */
    public static final StringResourceFactory REPOSITORY = new StringResourceFactory();
}
