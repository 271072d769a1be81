package unnamed;

/** Stand-in: the world's biome source (readable name: the mod names it only so); one plain biome everywhere. */
public class WorldChunkManager {
}
