package veil.encounter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Random;

/**
 * Walking path search for the encounter figure over block cells, run in bounded slices (step)
 * so it never stalls a frame, plus the line-of-sight and standing-spot rules it shares with the
 * encounter client. Positions are feet positions: the figure stands in cell (x, y, z) with its
 * head in y + 1 and a floor cell below.
 */
public final class EncounterPath {
    /** Cells examined per step call, and in total before the search gives up. */
    private static final int SLICE = 96, NODES = 6144;
    /** How far the goal may lie from the last node, horizontally and vertically. */
    private static final double REACH = 1.5;

    public static final Cell AIR = new Cell(0, false, false, 0.0);
    /** An unloaded position: it blocks movement and sight, so no path or view goes through it. */
    public static final Cell UNKNOWN = new Cell(-1, true, true, 1.0);

    public interface Blocks {
        Cell at(int x, int y, int z);
    }

    /** Thrown when a search runs out of its block-read budget. */
    public static final class Budget extends RuntimeException {
        public Budget() {
            super(null, null, false, false);
        }
    }

    /** One block as the search sees it: solid blocks movement, opaque blocks sight, height is its top. */
    public static final class Cell {
        public final int id;
        public final boolean solid;
        public final boolean opaque;
        public final double height;

        public Cell(int id, boolean solid, boolean opaque, double height) {
            this.id = id;
            this.solid = solid;
            this.opaque = opaque;
            this.height = height;
        }
    }

    public static final class Point {
        public final double x, y, z;

        public Point(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public double distance(Point other) {
            double dx = x - other.x, dy = y - other.y, dz = z - other.z;
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
    }

    /** Remembers each cell read once, so a search and its sight checks read each block once. */
    public static final class Cache implements Blocks {
        private final Blocks source;
        private final Map<Long, Cell> cells = new HashMap<Long, Cell>();

        public Cache(Blocks source) {
            this.source = source;
        }

        @Override
        public Cell at(int x, int y, int z) {
            long key = ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
            Cell cell = cells.get(key);
            if (cell == null) {
                cell = source.at(x, y, z);
                cells.put(key, cell);
            }
            return cell;
        }
    }

    private static final class Node implements Comparable<Node> {
        final int x, y, z;
        final double cost, estimate;
        final Node parent;

        Node(int x, int y, int z, double cost, double estimate, Node parent) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.cost = cost;
            this.estimate = estimate;
            this.parent = parent;
        }

        @Override
        public int compareTo(Node other) {
            return Double.compare(cost + estimate, other.cost + other.estimate);
        }
    }

    private static final int[][] MOVES = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    private final Cache cache;
    private final Point destination;
    private final Random random;
    private final PriorityQueue<Node> open = new PriorityQueue<Node>();
    private final Map<Long, Double> best = new HashMap<Long, Double>();
    private int examined;
    private boolean done;
    private List<Point> result;

    public EncounterPath(Cache cache, Point start, Point destination, long seed) {
        this.cache = cache;
        this.destination = destination;
        this.random = new Random(seed);
        Node first = new Node(floor(start.x), floor(start.y), floor(start.z), 0.0, 0.0, null);
        open.add(first);
        best.put(key(first.x, first.y, first.z), 0.0);
    }

    public static int floor(double value) {
        int truncated = (int) value;
        return value < truncated ? truncated - 1 : truncated;
    }

    public static Point between(Point from, Point to, double fraction) {
        return new Point(from.x + (to.x - from.x) * fraction, from.y + (to.y - from.y) * fraction,
                from.z + (to.z - from.z) * fraction);
    }

    /** The body space at a position (feet and head cells) is free of solid blocks. */
    public static boolean clear(Cache cache, Point position) {
        int x = floor(position.x), y = floor(position.y), z = floor(position.z);
        return !cache.at(x, y, z).solid && !cache.at(x, y + 1, z).solid;
    }

    /**
     * The standing spot in column (x, z) nearest to height y, searched up to 4 cells above and
     * below: a clear body space over a floor. Null when there is none.
     */
    public static Point surface(Cache cache, int x, int z, double y) {
        int base = floor(y);
        for (int offset = 0; offset <= 4; offset++) {
            for (int sign = 1; sign >= -1; sign -= 2) {
                int feet = base + offset * sign;
                if (standable(cache, x, feet, z)) return new Point(x + 0.5, feet, z + 0.5);
                if (offset == 0) break;
            }
        }
        return null;
    }

    /** True when no opaque cell lies on the straight line between the two points. */
    public static boolean visible(Cache cache, Point from, Point to) {
        double distance = from.distance(to);
        int steps = Math.max(1, (int) Math.ceil(distance * 4.0));
        int lastX = Integer.MIN_VALUE, lastY = 0, lastZ = 0;
        for (int i = 1; i < steps; i++) {
            Point at = between(from, to, (double) i / steps);
            int x = floor(at.x), y = floor(at.y), z = floor(at.z);
            if (x == lastX && y == lastY && z == lastZ) continue;
            lastX = x;
            lastY = y;
            lastZ = z;
            if (cache.at(x, y, z).opaque) return false;
        }
        return true;
    }

    private static boolean standable(Cache cache, int x, int y, int z) {
        Cell floor = cache.at(x, y - 1, z);
        boolean liquid = floor.id >= 8 && floor.id <= 11;
        return floor.solid && !liquid && floor.height > 0.0 && floor.height <= 1.0
                && !cache.at(x, y, z).solid && !cache.at(x, y + 1, z).solid;
    }

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    /**
     * Expands up to SLICE nodes; true once the search has finished, with a route in result() or
     * with none (no way, or NODES examined). Budget from the cache propagates to the caller.
     */
    public boolean step() {
        if (done) return true;
        int goalX = floor(destination.x), goalY = floor(destination.y), goalZ = floor(destination.z);
        for (int slice = 0; slice < SLICE; slice++) {
            Node node = open.poll();
            if (node == null || ++examined > NODES) {
                done = true;
                return true;
            }
            Double known = best.get(key(node.x, node.y, node.z));
            if (known != null && known < node.cost) continue;
            if (Math.abs(node.x + 0.5 - destination.x) <= REACH && Math.abs(node.z + 0.5 - destination.z) <= REACH
                    && Math.abs(node.y - goalY) <= 1) {
                List<Point> route = new ArrayList<Point>();
                for (Node at = node; at != null; at = at.parent) route.add(new Point(at.x + 0.5, at.y, at.z + 0.5));
                Collections.reverse(route);
                result = route;
                done = true;
                return true;
            }
            for (int[] move : MOVES) {
                for (int climb = 0; climb <= 2; climb++) {
                    // Level first, then one up, then one down.
                    int y = node.y + (climb == 0 ? 0 : climb == 1 ? 1 : -1);
                    int x = node.x + move[0], z = node.z + move[1];
                    if (!standable(cache, x, y, z)) continue;
                    if (climb == 1 && cache.at(node.x, node.y + 2, node.z).solid) continue;
                    if (climb == 2 && cache.at(x, y + 2, z).solid) continue;
                    double cost = node.cost + (climb == 0 ? 1.0 : 1.4) + random.nextDouble() * 0.1;
                    long k = key(x, y, z);
                    Double seen = best.get(k);
                    if (seen != null && seen <= cost) continue;
                    best.put(k, cost);
                    double estimate = Math.abs(x - goalX) + Math.abs(z - goalZ) + Math.abs(y - goalY);
                    open.add(new Node(x, y, z, cost, estimate, node));
                }
            }
        }
        return false;
    }

    /** The route from start to the goal, or null while searching or when none was found. */
    public List<Point> result() {
        return result;
    }
}
