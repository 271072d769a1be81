/*
 * Splits the four arrays of one 16×128×16 column into eight 16-high cubes, and joins such cubes
 * back into those arrays. Both directions walk every cell of the column. Each cell's flat column
 * index is mapped to a cube slot (y >> 4) and an index inside that cube, and the block byte and
 * three 4-bit values are copied across. split fills fresh cubes; join reads from cubes it has
 * first checked to cover slots 0 to 7 exactly once.
 */
package veil.cubic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Converts between an Alpha 16×128×16 column (x, then z, then y) and its eight stacked cubes. */
public final class LegacyColumnBlocks {
  private LegacyColumnBlocks() {}

  /**
   * Requires one byte per block (32768 = 16·128·16) and one nibble per block in each of the other
   * three arrays, so every index computed in the loops stays in range.
   */
  private static void arrays(byte[] blocks, byte[] metadata, byte[] blockLight, byte[] skyLight) {
    if (blocks == null || blocks.length != 32768
        || metadata == null || metadata.length != 16384
        || blockLight == null || blockLight.length != 16384
        || skyLight == null || skyLight.length != 16384) {
      throw new IllegalArgumentException("Invalid Alpha column array length");
    }
  }

  public static List<Cube> split(int chunkX, int chunkZ, byte[] blocks, byte[] metadata,
      byte[] blockLight, byte[] skyLight) {
    // The throwaway CubePos lets its constructor reject the column coordinates before any array
    // work is done.
    new CubePos(chunkX, 0, chunkZ); arrays(blocks, metadata, blockLight, skyLight);
    List<Cube> cubes = new ArrayList<Cube>(8);
    for (int y = 0; y < 8; y++) {
      Cube cube = new Cube(new CubePos(chunkX, y, chunkZ));
      // Fresh cubes are marked dirty so the converted data counts as unsaved.
      cube.dirty = true; cubes.add(cube);
    }
    for (int x = 0; x < 16; x++) {
      for (int z = 0; z < 16; z++) {
        for (int y = 0; y < 128; y++) {
          // Worked example: x=1, z=2, y=37 gives 2048+256+37=2341; that cell goes to cube 37>>4=2
          // at local height 37&15=5.
          int legacy = (x << 11) | (z << 7) | y;
          int local = Cube.index(x, y & 0xf, z);
          Cube cube = cubes.get(y >> 4);
          cube.blocks[local] = blocks[legacy];
          // Two-argument nibble reads a 4-bit value and three-argument nibble writes one, so each
          // half-byte moves on its own whatever the byte packing on each side.
          Cube.nibble(cube.metadata, local, Cube.nibble(metadata, legacy));
          Cube.nibble(cube.blockLight, local, Cube.nibble(blockLight, legacy));
          Cube.nibble(cube.skyLight, local, Cube.nibble(skyLight, legacy));
        }
      }
    }
    return cubes;
  }

  /**
   * Returns the arrays in the order blocks, metadata, block light, sky light, with the same
   * lengths split accepts.
   */
  public static byte[][] join(int chunkX, int chunkZ, Collection<Cube> input) {
    new CubePos(chunkX, 0, chunkZ);
    if (input == null || input.size() != 8) {
      throw new IllegalArgumentException("Alpha reconstruction requires eight cubes");
    }
    Cube[] slot = new Cube[8];
    for (Cube cube : input) {
      if (cube == null || cube.pos.x != chunkX || cube.pos.z != chunkZ
          || cube.pos.y < 0 || cube.pos.y >= 8 || slot[cube.pos.y] != null) {
        throw new IllegalArgumentException("Invalid Alpha reconstruction cube");
      }
      slot[cube.pos.y] = cube;
    }
    byte[][] out = new byte[][] {
      new byte[32768], new byte[16384],
      new byte[16384], new byte[16384] };
    for (int x = 0; x < 16; x++) {
      for (int z = 0; z < 16; z++) {
        for (int y = 0; y < 128; y++) {
          int legacy = (x << 11) | (z << 7) | y;
          int local = Cube.index(x, y & 0xf, z);
          Cube cube = slot[y >> 4];
          out[0][legacy] = cube.blocks[local];
          Cube.nibble(out[1], legacy, Cube.nibble(cube.metadata, local));
          Cube.nibble(out[2], legacy, Cube.nibble(cube.blockLight, local));
          Cube.nibble(out[3], legacy, Cube.nibble(cube.skyLight, local));
        }
      }
    }
    return out;
  }
}
