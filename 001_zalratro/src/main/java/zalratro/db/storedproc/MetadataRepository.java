/*
 * Caches MetaData by string key in a synchronized map, so threads can save and read entries
 * concurrently. A later save under the same key replaces the earlier entry, and a missing key
 * returns null.
 */
package zalratro.db.storedproc;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MetadataRepository {

    private final Map<String, MetaData> metaDataCache = Collections.synchronizedMap(new HashMap<>());

    public void saveMetaData(String key, MetaData metaData) {
        metaDataCache.put(key, metaData);
    }

    public MetaData getMetaData(String key) {
        return metaDataCache.get(key);
    }

    public void clearCache() {
        metaDataCache.clear();
    }

}
