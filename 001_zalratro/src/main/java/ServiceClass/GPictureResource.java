/*
 * Reads the picture from the file named by the location's data path itself, using a null name. Any
 * content-type property set on the location is applied first, and the stream is closed after
 * loading.
 */
package ServiceClass;

import java.io.InputStream;

/**
 * Класс производит загрузку изображения в память
 * из потока заданный имени.
 */
public class GPictureResource extends PictureResource {

    @Override
    public void load() throws Exception {
         String ct = (String)getLocation().getProperty("content-type");
        if (ct != null) {
            setContentType(ct);
        }
        InputStream s = getLocalResourceAsStream(null);
        try {
            loadPicture(s);
        }
        finally {
            s.close();
        }
    }
}
