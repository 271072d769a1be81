/*
 * A living-entity renderer that uses the hound model and passes 0.5 to its base.
 */
package unnamed;

public final class VeilHoundWolfRenderer extends RenderLiving {
    public VeilHoundWolfRenderer() {
        super(new HoundModel(), 0.5F);
    }
}
