/*
 * Ordered attributes of one unique constraint, forming an alternative key.
 */
package biz.zalratro.entityrepository;

import java.util.List;

public class EntityNaturalKey {
    public final List<EntityAttrMetadata> attrs;

    public EntityNaturalKey(List<EntityAttrMetadata> attrs) {
        this.attrs = attrs;
    }
}
