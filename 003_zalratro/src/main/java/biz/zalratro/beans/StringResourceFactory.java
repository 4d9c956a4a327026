/*
 * Loads a classpath resource named by a Resource annotation and returns its text decoded as UTF-8.
 * getBean resolves the annotation to an absolute classpath path, then looks that path up in a
 * synchronized cache; only on a miss does it open the stream and read it whole. Targets that
 * resolve to the same path share one cached string.
 */
package biz.zalratro.beans;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Фабрика для получения ресурсов как строк, вариант резолвинга ресурса файла.
 */
public class StringResourceFactory implements ResourceFactory<String>
{
    /**
     * Кэш ранее загруженных ресурсов, устраняющий повторные чтения файлов.
     */
    private final Map<String, String> cache = Collections.synchronizedMap(new HashMap<>());

    @Override
    public String getBean(Class<String> beanClass, Class<?> target, Resource annotation)
    {
        // The annotation is required, since it alone says which resource to load; without it the
        // call fails and names the target class.
        if (annotation == null)
        {
            throw new IllegalArgumentException("@" + Resource.class.getSimpleName()
                    + " annotation missing in " + target.getName());
        }

        // The cache key is the resolved path, not the annotation text. If read throws,
        // computeIfAbsent stores nothing, so the next request tries again.
        return cache.computeIfAbsent(getPath(target, annotation), p -> read(target, annotation, p));
    }

    private static String getPath(Class<?> target, Resource annotation)
    {
        // A relative name is resolved against the target's package, e.g. "sql/q.txt" for a class
        // in biz.zalratro.x becomes "/biz/zalratro/x/sql/q.txt"; the leading "/" makes
        // getResourceAsStream search from the classpath root.
        return (annotation.value().startsWith("/"))
                ? annotation.value()
                : ("/" + target.getPackage().getName().replace('.', '/') + "/" + annotation.value());
    }

    private static String read(Class<?> target, Resource annotation, String path)
    {
        // try-with-resources closes the stream on every exit, including the missing-resource throw
        // below.
        try (InputStream input = target.getResourceAsStream(path))
        {
            if (input == null)
            {
                throw new IllegalArgumentException("Resource [" + annotation.value() + "] required for "
                + target.getName() + " is not available");
            }
            return read(input);
        } catch (IOException e)
        {
            throw new IllegalArgumentException("Error loading resource [" + annotation.value()
                    + "] required for " + target.getName(), e);
        }
    }

    private static String read(InputStream input) throws IOException
    {
        // available() is only a size hint, so the buffer is at least 16 bytes. The loop stops at
        // EOF (cb is -1) or when the buffer is full (a zero-length read returns 0).
        byte[] buffer = new byte[Math.max(input.available(), 16)];

        int cursor = 0;
        int cb;

        while ((cb = input.read(buffer, cursor, buffer.length - cursor)) > 0)
        {
            cursor += cb;
        }

        // Чтение остановилось либо по EOF, либо по заполнению буфера;
        // во втором случае пробуем считать 1 байт, чтобы проверить, есть ли еще данные.
        int first;
        // When the buffer filled up, one extra byte is read to tell exactly full from more to
        // come. That byte is kept in first and becomes the start of the next chunk.
        if (cb < 0 || (first = input.read()) < 0)
        {
            return new String(buffer, 0, cursor, StandardCharsets.UTF_8);
        }

        List<byte[]> list = new ArrayList<>();
        list.add(buffer);
        int total = cursor;

        do
        {
            // выбираем новый буфер, вдруг остальное больше чем доступно
            list.add(buffer = new byte[Math.max(input.available() + 1, 1024)]);

            // Worked example: a 20-byte resource with available() reporting 0 fills 16 bytes. The
            // probe reads byte 17 into slot 0, the loop adds 3 more, cursor is 4, and total is 20.
            buffer[0] = (byte) first;
            cursor = 1;

            while ((cb = input.read(buffer, cursor, buffer.length - cursor)) > 0)
            {
                cursor += cb;
            }

            total += cursor;
        } while (cb >= 0 && (first = input.read()) >= 0);

        buffer = new byte[total];
        cursor = 0;
        // собираем:
        for (byte[] item : list)
        {
            // Every chunk except the last is full, so only the last is trimmed by total - cursor
            // (4 of 1024 in the example). The overshoot of cursor after it does no harm because
            // the loop ends.
            System.arraycopy(item, 0, buffer, cursor, Math.min(item.length, total - cursor));
            cursor += item.length;
        }

        // декодируем:
        return new String(buffer, StandardCharsets.UTF_8);
    }
}
