/*
 * Exposes one process-wide MetadataRepository for sharing cached procedure metadata.
 */
package zalratro.db.storedproc;

public class GlobalMetadataRepository {
    public static final MetadataRepository INSTANCE=new MetadataRepository();
}
