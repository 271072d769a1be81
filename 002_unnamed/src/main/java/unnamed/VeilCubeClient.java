/*
 * Keeps a client-side cache of 16x16x16 cubes received as CubeWire messages, keyed by CubePos, and
 * answers block, metadata, light, tile and height queries from it for the tracked connection and
 * world. tick clears every cache whenever the connection or world changes, drains queued light
 * work and sends periodic keep-alives. receive first requires a world hello handshake in
 * bounded-height mode, then applies snapshots, unload tombstones and native events, dropping stale
 * epochs and revisions. Block edits through set update per-column sky and weather heights and
 * queue light cells, which processLighting drains a bounded number at a time. The remaining
 * helpers choose Y limits depending on whether full cubic mode is active for a level, and a local
 * playtest mode reads request files and writes status files.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;

import veil.cubic.Cube;
import veil.cubic.CubePolicy;
import veil.cubic.CubePos;
import veil.cubic.CubeWire;
import veil.cubic.CubeWorldProfile;

public final class VeilCubeClient {
	/**
	 * The Minecraft instance last passed to tick, plus the level and sender the whole cache
	 * belongs to. active and peek compare against world and connection by identity, and tick
	 * replaces both together, clearing every cache when either one changes.
	 */
	private static Minecraft game;
	private static fd world;
	private static nb connection;
	/**
	 * Guards the one-time VeilCubePacket.register call in tick.
	 */
	private static boolean registered;
	/**
	 * Cubes keyed by position. An entry whose cube is null is a tombstone left by an unload: it
	 * keeps its epoch and revision so that an older snapshot cannot bring the cube back. A
	 * LinkedHashMap iterates in insertion order, and a re-put keeps a key's original place, so
	 * trimTombstones removes the earliest-inserted tombstones first.
	 */
	private static final Map<CubePos, Entry> cubes = new LinkedHashMap<CubePos, Entry>();
	/**
	 * Tracked tiles keyed by the string "x:y:z". tile, setTile, removeTile and ensureSpawnerTiles
	 * all build keys in this format, so a change to it must be made in every one of them.
	 */
	private static final Map<String, ow> tiles = new HashMap<String, ow>();
	/**
	 * Sky and weather heights for one 16x16 column, indexed (z << 4) | x with local coordinates.
	 * Each stored value is one above the highest block that roof counts. Integer.MIN_VALUE marks
	 * an unknown height, and columnHeight replaces it by scanning loaded cubes.
	 */
	private static final class ColumnEnvironment {
		int[] sky = new int[256];
		int[] rain = new int[256];

		ColumnEnvironment() {
			Arrays.fill(sky, Integer.MIN_VALUE);
			Arrays.fill(rain, Integer.MIN_VALUE);
		}
	}

	/**
	 * Filled lazily by column() and removed when the last loaded cube of a column unloads.
	 */
	private static final Map<Long, ColumnEnvironment> columns = new HashMap<Long, ColumnEnvironment>();
	/**
	 * One pending light update: a block position and whether it targets the sky layer or the block
	 * layer. equals and hashCode cover all four fields so lightQueued can refuse duplicates.
	 */
	private static final class LightCell {
		final int x;
		final int y;
		final int z;
		final boolean sky;

		LightCell(int x, int y, int z, boolean sky) {
			this.x = x;
			this.y = y;
			this.z = z;
			this.sky = sky;
		}

		@Override
		public int hashCode() {
			return (((x * 31 + y) * 31 + z) * 31) + (sky ? 1 : 0);
		}

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof LightCell)) {
				return false;
			}
			LightCell that = (LightCell) other;
			return that.x == x && that.y == y && that.z == z && that.sky == sky;
		}
	}

	/**
	 * FIFO drained by processLighting. lightQueued mirrors its contents so queueLight can skip
	 * cells that are already waiting and cap the backlog at 262144.
	 */
	private static final ArrayDeque<LightCell> lightQueue = new ArrayDeque<LightCell>();
	private static final Set<LightCell> lightQueued = new HashSet<LightCell>();
	private static int tick;
	/**
	 * These counters and last-event fields are only read when writing the playtest status file.
	 */
	private static int statusWriteFailures;
	private static int respawnResets;
	private static boolean lastAdminAllowed;
	private static long adminLeaseExpiryTransitions;
	private static long received;
	private static long keepAliveSent;
	private static long eventReceived;
	private static int lastEventId;
	private static int lastEventX;
	private static int lastEventY;
	private static int lastEventZ;
	/**
	 * In bounded-height mode profileReady stays false until a world hello is accepted, and receive
	 * refuses other frames until then. tick clears lastHello only when the connection goes away,
	 * so after a world change on the same connection, old hellos from that sender are still
	 * recognised.
	 */
	private static boolean profileReady;
	private static WorldHello lastHello;
	/**
	 * Identity from the last accepted hello. outgoing(CubeWire) stamps worldEpoch on each message
	 * it is given, and the value is 0 until a hello has been accepted since the last reset.
	 */
	private static long worldEpoch;
	private static java.util.UUID worldUid;
	private static int dimension;

	/**
	 * Every path that clears cubes calls this too, because column heights and queued light cells
	 * describe cube contents that are no longer cached.
	 */
	private static void clearEnvironment() {
		columns.clear();
		lightQueue.clear();
		lightQueued.clear();
	}

	/** Packs the 16x16 column containing block x/z into one key. */
	private static long columnKey(int x, int z) {
		// The & binds tighter than ^, so the column X fills the high 32 bits and the column Z,
		// masked to 32 bits, fills the low ones. Example: x = -1, z = 17 gives (-1L << 32) ^ 1 =
		// 0xFFFFFFFF00000001, so negative Z cannot spill into the X half.
		return (long) (x >> 4) << 32 ^ z >> 4 & 0xffffffffL;
	}

	/**
	 * Returns the environment for the column that holds block x/z, creating one with every height
	 * unknown on first use.
	 */
	private static ColumnEnvironment column(int x, int z) {
		long key = columnKey(x, z);
		ColumnEnvironment environment = columns.get(key);
		if (environment == null) {
			environment = new ColumnEnvironment();
			columns.put(key, environment);
		}
		return environment;
	}

	/**
	 * A cached cube together with the epoch and revision of the snapshot that delivered it.
	 * receive sets cube to null on unload and keeps the entry as a tombstone.
	 */
	private static final class Entry {
		Cube cube;
		long epoch;
		long revision;

		Entry(CubeWire message) {
			cube = message.cube;
			epoch = message.epoch;
			revision = message.revision;
		}
	}

	private VeilCubeClient() {
	}

	/**
	 * The legacy chunk range is 0..127. When full mode is off, only heights outside that range are
	 * answered by the cube cache.
	 */
	public static boolean outside(int y) {
		return y < 0 || y >= 128;
	}

	/** Clamps an entity slice index to the range 0..7. */
	public static int clampEntitySlice(int y) {
		return Math.max(0, Math.min(7, y));
	}

	public static int storedEntityCubeY(sn entity, int chunkY) {
		if (CubeWire.full()
				&& active(entity.aI, 0)
				&& !CubeWorldProfile.betaHeight()) {
			// Floors rather than truncates. Example: aN = -1.5 gives floor(-0.09375) = -1, where
			// an int cast would give 0.
			return (int) Math.floor(entity.aN / 16.0);
		}
		return chunkY;
	}

	public static boolean active(fd level, int chunkY) {
		// Only the tracked level with a live connection qualifies. In partial mode the chunk Y
		// must also lie outside 0..127.
		return connection != null && level == world && (CubeWire.full() || outside(chunkY));
	}

	public static ki outgoing(ki packet) {
		// Three packet types are turned into cubic actions with ids 14, 15 or 130, carrying the
		// full-width x/y/z. Any other packet is returned unchanged.
		int id;
		int x;
		int y;
		int z;
		if (packet instanceof jv) {
			jv digging = (jv) packet;
			id = 14;
			x = digging.a;
			y = digging.b;
			z = digging.c;
		} else if (packet instanceof gx) {
			gx place = (gx) packet;
			id = 15;
			x = place.a;
			y = place.b;
			z = place.c;
		} else if (packet instanceof ui && CubeWire.full()
				&& !CubeWorldProfile.betaHeight()) {
			ui sign = (ui) packet;
			id = 130;
			x = sign.a;
			y = sign.b;
			z = sign.c;
		} else {
			return packet;
		}

		// In partial mode, edits inside 0..127 stay ordinary packets.
		if (!CubeWire.full() && !outside(y)) {
			return packet;
		}
		// The bytes that packet.a writes into payload become the native payload of the action.
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		packet.a(new DataOutputStream(payload));
		return new VeilCubePacket(
				CubeWire.action(id, x, y, z, payload.toByteArray()));
	}

	/** Drops all cube state when the tracked connection respawns. */
	public static void respawn(nb oldNetwork) {
		// A respawn reported for an older connection must not wipe the cache that belongs to the
		// current one.
		if (oldNetwork != connection) {
			return;
		}
		// Each tile's i() is called before the map is cleared. Every other path that drops tiles
		// does the same.
		for (ow tile : tiles.values()) {
			tile.i();
		}
		tiles.clear();
		cubes.clear();
		clearEnvironment();
		// With world and connection null, the next tick sees a change and runs the full reset,
		// including the capability message.
		world = null;
		connection = null;
		respawnResets++;
		if (game != null && game.g != null) {
			game.g.a();
		}
	}

	public static void tick(Minecraft minecraft) {
		boolean adminAllowed = VeilAdminClient.allowed();
		// Counts a true to false change in VeilAdminClient.allowed() only while a connection and
		// minecraft.h are present.
		if (lastAdminAllowed && !adminAllowed && connection != null
				&& minecraft.h != null) {
			adminLeaseExpiryTransitions++;
		}
		lastAdminAllowed = adminAllowed;
		game = minecraft;
		if (!registered) {
			VeilCubePacket.register();
			registered = true;
		}
		// The current connection is the bN of minecraft.h when that is a tk, and null otherwise.
		nb current = minecraft.h instanceof tk
				? ((tk) minecraft.h).bN : null;
		// Any change of connection or world discards tiles, cubes, column heights, queued light
		// and the applied world identity.
		if (current != connection || world != minecraft.f) {
			for (ow tile : tiles.values()) {
				tile.i();
			}
			tiles.clear();
			connection = current;
			world = minecraft.f;
			cubes.clear();
			clearEnvironment();
			received = 0;
			// lastHello survives a world change on the same connection, so stale hellos from that
			// sender can still be dropped.
			if (current == null) {
				lastHello = null;
			}
			worldEpoch = 0;
			worldUid = null;
			// Under bounded height, receive then requires a new hello before anything else.
			// Without bounded height no handshake is needed.
			profileReady = !CubeWorldProfile.boundedHeight();
			if (current != null && world != null) {
				// The capability marker is sent once per reset, and only when there is both a
				// connection and a world.
				CubeWire spawnerCapability = new CubeWire();
				markSpawnerCapability(spawnerCapability);
				current.b(new VeilCubePacket(spawnerCapability));
			}
		}
		// At most 8192 queued cells per tick, so a large relight is spread over several ticks.
		processLighting(8192);
		if (Boolean.getBoolean("veil.localPlaytest")) {
			controls();
		}
		tick++;
		// Runs every 20 ticks. The keep-alive goes out only while connected to a world.
		if (tick % 20 == 0) {
			if (current != null && world != null) {
				current.b(new lz());
				keepAliveSent++;
			}
			if (Boolean.getBoolean("veil.localPlaytest")) {
				writeStatus();
			}
		}
	}

	/**
	 * The identity and bounds of the last hello accepted from a sender. receive uses it to order
	 * later hellos.
	 */
	private static final class WorldHello {
		final nb sender;
		final long epoch;
		final java.util.UUID uid;
		final int dimension;
		final int minimum;
		final int maximum;

		WorldHello(nb sender, CubeWire hello) {
			this.sender = sender;
			epoch = hello.worldEpoch;
			uid = hello.worldUid;
			dimension = hello.dimension;
			minimum = hello.profileMinY;
			maximum = hello.profileMaxY;
		}

		/**
		 * Epoch and sender are not compared here. receive checks the epoch separately before it
		 * calls this.
		 */
		boolean same(CubeWire hello) {
			return uid.equals(hello.worldUid) && dimension == hello.dimension
					&& minimum == hello.profileMinY
					&& maximum == hello.profileMaxY;
		}
	}

	private static void markSpawnerCapability(CubeWire message) {
		// The same marker value goes into dimension under bounded height and into pos.x otherwise.
		// No other field is set.
		if (CubeWorldProfile.boundedHeight()) {
			message.dimension = 22083;
		} else {
			message.pos = new CubePos(22083, 0, 0);
		}
	}

	/** Acknowledgement carries only the authoritative identity tuple. */
	private static void acknowledgeWorld(nb sender, CubeWire hello) {
		// Sent both after a reset and when an identical hello arrives for the epoch already in
		// force, so every accepted or repeated hello gets an answer.
		CubeWire ready = new CubeWire();
		ready.worldEpoch = hello.worldEpoch;
		ready.worldUid = hello.worldUid;
		ready.dimension = hello.dimension;
		ready.profileMinY = hello.profileMinY;
		ready.profileMaxY = hello.profileMaxY;
		sender.b(new VeilCubePacket(ready));
	}

	public static CubeWire outgoing(CubeWire message) {
		// Mutates and returns the same message.
		message.worldEpoch = worldEpoch;
		return message;
	}

	public static void receive(nb sender, CubeWire message) {
		// Frames from any sender but the tracked connection, or arriving with no world, are
		// dropped without being counted.
		if (sender != connection || world == null) {
			return;
		}
		received++;
		// The world hello handshake (kind 1), epoch filtering and snapshot bounds checks apply
		// only under bounded height.
		if (CubeWorldProfile.boundedHeight()) {
			if (message.kind == 1) {
				// A hello must carry a positive epoch and a uid. Otherwise it is an error that
				// receive throws.
				if (message.worldEpoch <= 0 || message.worldUid == null
						|| message.worldUid.equals(new java.util.UUID(0, 0))) {
					throw new IllegalArgumentException(
							"Missing authoritative cubic world identity");
				}
				// The bounds are checked before any state changes, so a rejected hello leaves the
				// cache untouched.
				CubeWorldProfile.checkBounds(message.profileMinY,
						message.profileMaxY);
				// How hellos from the same sender are handled: an older epoch is ignored; an equal
				// epoch is ignored while no profile is ready, must match the stored profile
				// exactly, and is only re-acknowledged when already in force. A newer epoch, or an
				// equal one not yet applied, falls through to the reset below.
				if (lastHello != null && lastHello.sender == sender) {
					if (message.worldEpoch < lastHello.epoch
							|| !profileReady
									&& message.worldEpoch == lastHello.epoch) {
						return;
					}
					if (message.worldEpoch == lastHello.epoch) {
						if (!lastHello.same(message)) {
							throw new IllegalArgumentException(
									"Conflicting cubic world profile epoch");
						}
						if (profileReady && worldEpoch == message.worldEpoch) {
							acknowledgeWorld(sender, message);
							return;
						}
					}
				}
				// The cached cubes are marked while their positions are still known. After
				// cubes.clear, the old areas could no longer be found.
				for (CubePos pos : new ArrayList<CubePos>(cubes.keySet())) {
					mark(pos);
				}
				for (ow tile : tiles.values()) {
					tile.i();
				}
				tiles.clear();
				cubes.clear();
				clearEnvironment();
				// The new bounds are accepted before the epoch and identity are replaced, and
				// profileReady is set last.
				CubeWorldProfile.acceptServerBounds(message.profileMinY,
						message.profileMaxY);
				worldEpoch = message.worldEpoch;
				worldUid = message.worldUid;
				dimension = message.dimension;
				lastHello = new WorldHello(sender, message);
				profileReady = true;
				acknowledgeWorld(sender, message);
				return;
			}
			// Before a profile is ready, frames from the current sender with an epoch at or below
			// the last hello's are leftovers and are dropped. Any other frame is an error.
			if (!profileReady) {
				if (lastHello != null && lastHello.sender == sender
						&& message.worldEpoch <= lastHello.epoch) {
					return;
				}
				throw new IllegalArgumentException(
						"Cubic snapshot before world profile");
			}
			// Frames from another epoch are dropped silently, not treated as errors.
			if (message.worldEpoch != worldEpoch) {
				return;
			}
			if (message.kind == 2) {
				// A snapshot outside the accepted bounds becomes an IllegalArgumentException that
				// keeps the cause.
				try {
					CubeWorldProfile.validate(message.cube);
				} catch (IOException error) {
					throw new IllegalArgumentException(
							"Cube outside authoritative world bounds", error);
				}
			}
		}
		// With full mode off, cube Y 0..7 spans blocks 0..127, which belong to legacy chunks. A
		// cubic frame there is an error.
		if (!CubeWire.full() && message.pos.y >= 0
				&& message.pos.y < 8) {
			throw new IllegalArgumentException(
					"Cubic extension packet overlaps legacy world");
		}
		// The existing entry may be a tombstone whose cube is null.
		Entry existing = cubes.get(message.pos);
		// Events with native id 200 need a loaded cube from the same epoch whose revision is at
		// least the message's. A payload that applySpawnerInfo rejects is dropped silently, unlike
		// other events, which throw.
		if (message.kind == 5 && message.nativeId == 200) {
			if (existing == null || existing.cube == null
					|| existing.epoch != message.epoch
					|| existing.revision < message.revision) {
				return;
			}
			try {
				applySpawnerInfo(message);
			} catch (IOException rejected) {
				return;
			}
			eventReceived++;
			lastEventId = message.nativeId;
			lastEventX = message.actionX;
			lastEventY = message.actionY;
			lastEventZ = message.actionZ;
			return;
		}
		// Other events pass the same epoch and revision gate. decodeEvent validates the payload,
		// and the decoded packet's a(sender) is invoked.
		if (message.kind == 5) {
			if (existing == null || existing.cube == null
					|| existing.epoch != message.epoch
					|| existing.revision < message.revision ||
					// A sign frame belongs only to the exact current cube
					// revision; other revisions are dropped before decoding
					// so they cannot edit a client sign.
					message.nativeId == 130
							&& existing.revision != message.revision) {
				return;
			}
			try {
				decodeEvent(message).a(sender);
			} catch (IOException malformed) {
				throw new IllegalArgumentException("Invalid cubic server event",
						malformed);
			}
			// Only recorded after the event has been applied without error.
			eventReceived++;
			lastEventId = message.nativeId;
			lastEventX = message.actionX;
			lastEventY = message.actionY;
			lastEventZ = message.actionZ;
			return;
		}
		if (message.kind == 3) {
			// An unload only takes effect when it matches the cached entry's epoch. The entry
			// stays as a tombstone, so a later stale snapshot is still refused.
			if (existing != null && existing.epoch == message.epoch) {
				acknowledge(message.pos);
				existing.cube = null;
				// Runs after the cube is nulled, so tiles in that cube are checked against a cube
				// that now reads as id 0 everywhere.
				refreshTiles(message.pos);
				mark(message.pos);
				// Drop the column environment once no loaded cube remains in it.
				boolean columnLoaded = false;
				for (Entry entry : cubes.values()) {
					if (entry.cube != null
							&& entry.cube.pos.x == message.pos.x
							&& entry.cube.pos.z == message.pos.z) {
						columnLoaded = true;
						break;
					}
				}
				if (!columnLoaded) {
					// columnKey takes block coordinates, so the cube's x/z are multiplied by 16.
					columns.remove(columnKey(message.pos.x * 16,
							message.pos.z * 16));
				}
			}
			// Trimming runs whether or not the unload applied.
			trimTombstones();
			return;
		}
		// Only snapshots (kind 2) remain. Any other kind reaching this point, including a hello
		// outside bounded-height mode, is an error.
		if (message.kind != 2) {
			throw new IllegalArgumentException(
					"Unexpected cubic server message");
		}
		// Ignore stale snapshots; only a newer epoch or revision replaces the cache.
		if (existing != null && (message.epoch < existing.epoch
				|| message.epoch == existing.epoch
						&& (message.revision < existing.revision
								|| existing.cube != null
										&& message.revision == existing.revision))) {
			// Example: a cached cube at epoch 3, revision 5 drops another revision 5. A tombstone
			// at revision 5 accepts it as a reload. Any frame with epoch 4 replaces it, whatever
			// its revision.
			return;
		}
		// acknowledge runs for every accepted snapshot, before the new entry is stored.
		acknowledge(message.pos);
		cubes.put(message.pos, new Entry(message));
		ColumnEnvironment environment = column(message.pos.x * 16,
				message.pos.z * 16);
		// The old array is kept before the heights are replaced. clone installs fresh arrays, so
		// previousSky still holds the old heights. When no sky heights are sent, both refer to the
		// same array and no column counts as changed.
		int[] previousSky = environment.sky;
		if (message.skyHeights != null) {
			environment.sky = message.skyHeights.clone();
		}
		if (message.weatherHeights != null) {
			environment.rain = message.weatherHeights.clone();
		}
		// Relighting is queued only in full cubic mode for the tracked world. The cube is stored
		// either way.
		if (environmentActive(world)) {
			for (int x = 0; x < 16; x++) {
				for (int z = 0; z < 16; z++) {
					// Same (z << 4) | x indexing as ColumnEnvironment.
					int column = (z << 4) | x;
					int worldX = message.pos.x * 16 + x;
					int worldZ = message.pos.z * 16 + z;
					// When this x/z's sky height moved, the sky cells of every loaded cube in the
					// same cube column are queued, because all of them can gain or lose direct
					// sky.
					if (previousSky[column] != environment.sky[column]) {
						for (Entry neighbour : cubes.values()) {
							if (neighbour.cube != null
									&& neighbour.cube.pos.x == message.pos.x
									&& neighbour.cube.pos.z == message.pos.z) {
								for (int y = 0; y < 16; y++) {
									queueLight(worldX,
											neighbour.cube.pos.y * 16 + y,
											worldZ, true);
								}
							}
						}
					}
					for (int y = 0; y < 16; y++) {
						int index = Cube.index(x, y, z);
						int worldY = message.pos.y * 16 + y;
						// Masked so block ids above 127 read as positive.
						int block = message.cube.blocks[index] & 0xff;
						// Relight around blocks that changed since the cached snapshot.
						if (existing != null && existing.cube != null
								&& (existing.cube.blocks[index] & 0xff) != block) {
							seedLight(worldX, worldY, worldZ, true);
							seedLight(worldX, worldY, worldZ, false);
						}
						// A cell at or above the column height should hold sky 15, and one below
						// it should not. Cells whose received value disagrees are queued to be
						// recomputed.
						int receivedSky = Cube.nibble(message.cube.skyLight, index);
						// Requeue sky light that disagrees with the column height.
						if (skyVisible(world, worldX, worldY, worldZ)) {
							if (receivedSky != 15) {
								queueLight(worldX, worldY, worldZ, true);
							}
						} else if (receivedSky == 15) {
							queueLight(worldX, worldY, worldZ, true);
						}
						// Block light is queued where the stored value is below the block's own
						// uu.s value.
						if (uu.m[block] != null && Cube.nibble(message.cube.blockLight, index)
								< uu.s[block]) {
							queueLight(worldX, worldY, worldZ, false);
						}
					}
				}
			}
		}
		// Mismatched tiles are dropped first, then missing ones for id 52 are created, and the
		// cube is marked last.
		refreshTiles(message.pos);
		ensureSpawnerTiles(message.pos);
		VeilCubeLightFix.afterCubeReceive(world, message);
		mark(message.pos);
	}

	public static ki decodeEvent(CubeWire message) throws IOException {
		// Rejected before decoding: the wrong kind; ids other than 54 and 61, with 130 allowed
		// only in full mode without beta height; a non-positive epoch or revision; a payload that
		// is empty or over 2048 bytes; invalid action coordinates; or a pos that is not the cube
		// holding them.
		if (message.kind != 5
				|| (message.nativeId != 54 && message.nativeId != 61
				&& (message.nativeId != 130
				|| !CubeWire.full() || CubeWorldProfile.betaHeight()))
				|| message.epoch <= 0 || message.revision <= 0
				|| message.nativePayload == null
				|| message.nativePayload.length == 0
				|| message.nativePayload.length > 2048
				|| !CubePolicy.valid(message.actionX, message.actionY,
						message.actionZ)
				|| !message.pos.equals(CubePos.fromBlocks(message.actionX,
						message.actionY, message.actionZ))) {
			throw new IOException("Invalid cubic native event");
		}
		// ki.a creates an instance for the id, and packet.a then reads its fields from the
		// payload.
		ki packet = ki.a(message.nativeId);
		DataInputStream input = new DataInputStream(
				new ByteArrayInputStream(message.nativePayload));
		packet.a(input);
		// The decoded coordinates must equal the action's, with y narrowed to the width of the
		// field it is compared at: short for vw and ui, byte for fn. Example: actionY = 300 is
		// compared as (byte) 300 = 44.
		if (packet instanceof vw) {
			vw event = (vw) packet;
			if (event.a != message.actionX
					|| event.b != (short) message.actionY
					|| event.c != message.actionZ) {
				throw new IOException("Cubic event payload coordinate mismatch");
			}
		} else if (packet instanceof fn) {
			fn event = (fn) packet;
			if (event.c != message.actionX
					|| event.d != (byte) message.actionY
					|| event.e != message.actionZ) {
				throw new IOException("Cubic event payload coordinate mismatch");
			}
		} else if (packet instanceof ui) {
			ui event = (ui) packet;
			if (event.a != message.actionX
					|| event.b != (short) message.actionY
					|| event.c != message.actionZ) {
				throw new IOException("Cubic event payload coordinate mismatch");
			}
		} else {
			throw new IOException("Invalid cubic event packet type");
		}
		// Bytes left after decoding mean the payload held more than one packet's worth.
		if (input.available() != 0) {
			throw new IOException("Trailing cubic native event payload");
		}
		// Re-serialising and comparing the bytes rejects any payload that decodes to the same
		// values but is encoded differently.
		ByteArrayOutputStream normalized = new ByteArrayOutputStream();
		packet.a(new DataOutputStream(normalized));
		if (!Arrays.equals(normalized.toByteArray(), message.nativePayload)) {
			throw new IOException("Noncanonical cubic native event payload");
		}
		// After validation, the full-width action coordinates replace the narrowed ones. In the
		// example above, fn.d becomes 300 rather than 44.
		if (packet instanceof vw) {
			vw event = (vw) packet;
			event.a = message.actionX;
			event.b = message.actionY;
			event.c = message.actionZ;
		} else if (packet instanceof ui) {
			ui event = (ui) packet;
			event.a = message.actionX;
			event.b = message.actionY;
			event.c = message.actionZ;
		} else {
			fn event = (fn) packet;
			event.c = message.actionX;
			event.d = message.actionY;
			event.e = message.actionZ;
		}
		return packet;
	}

	/** Applies a spawner EntityId event to the spawner tile at the event's position. */
	private static void applySpawnerInfo(CubeWire message) throws IOException {
		// The payload must be one UTF string and nothing else: 1 to 64 characters from A-Z, a-z,
		// 0-9 and underscore.
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(
				message.nativePayload));
		String entityId = input.readUTF();
		if (input.available() != 0 || entityId.length() < 1
				|| entityId.length() > 64
				|| !entityId.matches("[A-Za-z0-9_]+")) {
			throw new IOException("Invalid spawner EntityId");
		}
		int x = message.actionX;
		int y = message.actionY;
		int z = message.actionZ;
		// A position that no longer holds block 52 makes the event a silent no-op. If the block is
		// there but no cy tile can be had, that is an error.
		if (block(world, x, y, z) != 52) {
			return;
		}
		ow tile = tile(world, x, y, z);
		if (!(tile instanceof cy)) {
			throw new IOException("Spawner tile missing");
		}
		((cy) tile).a(entityId);
		mark(CubePos.fromBlocks(x, y, z));
	}

	/** Creates missing spawner tiles for a received cube in full cubic mode. */
	private static void ensureSpawnerTiles(CubePos pos) {
		// Spawner tiles are only created in full mode.
		if (!CubeWire.full()) {
			return;
		}
		// Reads the cube back through peek, using the block origin of its position.
		Cube cube = peek(world, pos.x * 16, pos.y * 16,
				pos.z * 16);
		if (cube == null) {
			return;
		}
		for (int index = 0; index < 4096; index++) {
			if ((cube.blocks[index] & 0xff) != 52) {
				continue;
			}
			// Decodes index as x*256 + z*16 + y. Example: index 0x123 gives x 1, z 2, y 3 within
			// the cube.
			int x = pos.x * 16 + (index >> 8);
			int y = pos.y * 16 + (index & 0xf);
			int z = pos.z * 16
					+ ((index >> 4) & 0xf);
			String key = x + ":" + y + ":" + z;
			ow existing = tiles.get(key);
			// A tile is created through tile() when none is tracked, when its g() is true, or when
			// it is not a cy.
			if (existing == null || existing.g()
					|| !(existing instanceof cy)) {
				VeilCubeClient.tile(world, x, y, z);
			}
		}
	}

	private static void acknowledge(CubePos pos) {
		// Only applies when world is an mm. c is called with the cube's inclusive block bounds.
		if (world instanceof mm) {
			((mm) world).c(pos.x * 16,
					pos.y * 16, pos.z * 16,
					pos.x * 16 + 15, pos.y * 16 + 15,
					pos.z * 16 + 15);
		}
	}

	private static void trimTombstones() {
		// Keeps the cache at 2048 entries where it can by removing tombstones oldest-first. Live
		// cubes are never removed here, so with more than 2048 loaded cubes the map stays larger.
		if (cubes.size() <= 2048) {
			return;
		}
		Iterator<Entry> entries = cubes.values().iterator();
		while (entries.hasNext() && cubes.size() > 2048) {
			if (entries.next().cube == null) {
				entries.remove();
			}
		}
	}

	private static void mark(CubePos pos) {
		// Calls world.b with the cube's inclusive block bounds, from origin to origin + 15 on each
		// axis.
		world.b(pos.x * 16,
				pos.y * 16, pos.z * 16,
				pos.x * 16 + 15,
				pos.y * 16 + 15,
				pos.z * 16 + 15);
	}

	private static Cube peek(fd level, int x, int y, int z) {
		// Returns null for any level other than the tracked world and for coordinates that
		// CubePolicy rejects, as well as for cubes that are missing or unloaded.
		if (level != world || !CubePolicy.valid(x, y, z)) {
			return null;
		}
		Entry entry = cubes.get(CubePos.fromBlocks(x, y, z));
		return entry == null ? null : entry.cube;
	}

	public static boolean loaded(fd level, int x, int y, int z) {
		return peek(level, x, y, z) != null;
	}

	public static boolean extendedBox(fd level, int x, int y) {
		// True in full mode, or when y is negative or x is at least 128, provided the level is
		// tracked and connected.
		return connection != null && level == world
				&& (CubeWire.full() || y < 0 || x >= 128);
	}

	public static boolean loadedBox(fd level, int minX, int minY, int minZ, int maxX,
			int maxY, int maxZ) {
		// Full mode checks the box with leasedBox and partial mode with smallBox. A box that fails
		// is never reported as loaded.
		boolean boundedExtension = CubeWire.full()
				? CubePolicy.leasedBox(minX, minY, minZ, maxX, maxY, maxZ)
				: CubePolicy.smallBox(minX, minY, minZ, maxX, maxY, maxZ);
		if (!boundedExtension) {
			return false;
		}
		// Block bounds become cube indices by arithmetic shift. Example: minX = -5 gives cube -1
		// and maxX = 20 gives cube 1, so three cubes are checked along X.
		for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
			for (int cy = minY >> 4; cy <= maxY >> 4; cy++) {
				for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
					if (!loaded(level, cx * 16, cy * 16,
							cz * 16)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	public static int block(fd level, int x, int y, int z) {
		Cube cube = peek(level, x, y, z);
		// & 0xf yields the local coordinate for negative positions too: x = -1 gives local 15 in
		// cube -1. Unloaded cubes read as id 0.
		return cube == null ? 0 : cube.block(x & 0xf, y & 0xf, z & 0xf);
	}

	public static int metadata(fd level, int x, int y, int z) {
		Cube cube = peek(level, x, y, z);
		return cube == null ? 0 : Cube.nibble(cube.metadata,
				Cube.index(x & 0xf, y & 0xf, z & 0xf));
	}

	public static boolean set(fd level, int x, int y, int z, int id, int metadata) {
		// Rejected when y is outside the profile's block range, when the cube is not loaded, when
		// the id is out of range or has no uu.m entry (0 excepted), when partial mode does not
		// allow the id at runtime, or when metadata is outside 0..15.
		if (!CubeWorldProfile.blocksAt(y)) {
			return false;
		}
		Cube cube = peek(level, x, y, z);
		if (cube == null || id < 0 || id >= uu.m.length
				|| id != 0 && uu.m[id] == null
				|| !CubeWire.full() && !CubePolicy.runtimeBlock(id)
				|| metadata < 0 || metadata > 15) {
			return false;
		}
		int index = Cube.index(x & 0xf, y & 0xf, z & 0xf);
		int old = cube.blocks[index] & 0xff;
		// The sky (false) and weather (true) heights are read before the change so the new heights
		// can be derived from them.
		int oldRain = columnHeight(level, x, z, false);
		int oldWeather = columnHeight(level, x, z, true);
		// The existing light nibbles are written back unchanged. The relight below recomputes
		// them.
		cube.change(index, id, metadata,
				Cube.nibble(cube.blockLight, index),
				Cube.nibble(cube.skyLight, index));
		if (environmentActive(level) && old != id) {
			ColumnEnvironment environment = column(x, z);
			int column = ((z & 0xf) << 4) | (x & 0xf);
			// Example: sky height 64, placing a roof block at y = 70 gives 71. Removing the top
			// roof block at y = 70 when the height is 71 forces a rescan of loaded cubes for the
			// next one down.
			if (roof(id, false) && y >= oldRain) {
				environment.sky[column] = y + 1;
			} else if (roof(old, false) && !roof(id, false)
					&& oldRain == y + 1) {
				environment.sky[column] = loadedHeight(x, z, false);
			}
			if (roof(id, true) && y >= oldWeather) {
				environment.rain[column] = y + 1;
			} else if (roof(old, true) && !roof(id, true)
					&& oldWeather == y + 1) {
				environment.rain[column] = loadedHeight(x, z, true);
			}
			// If the sky height moved, the sky cells of every loaded cube in this block's x/z
			// column are queued.
			if (columnHeight(level, x, z, false) != oldRain) {
				for (Entry neighbour : cubes.values()) {
					if (neighbour.cube != null
							&& neighbour.cube.pos.x == (x >> 4)
							&& neighbour.cube.pos.z == (z >> 4)) {
						for (int light = 0; light < 16; light++) {
							queueLight(
									x,
									neighbour.cube.pos.y * 16 + light,
									z, true);
						}
					}
				}
			}
			// The cell and its six neighbours are seeded and processed immediately, so the edit's
			// light settles within this call, up to 8192 cells.
			seedLight(x, y, z, true);
			seedLight(x, y, z, false);
			processLighting(8192);
			VeilCubeLightFix.afterBlockSet(level, x, y, z);
		}
		mark(cube.pos);
		return true;
	}

	public static boolean setMetadata(fd level, int x, int y, int z, int metadata) {
		// Keeps the current id and routes through set, so all its checks and relighting apply.
		return set(level, x, y, z, block(level, x, y, z), metadata);
	}

	public static ow tile(fd level, int x, int y, int z) {
		// Returns the tracked tile when one exists and g() is false. Otherwise it creates one with
		// a_() and registers it with setTile. Positions whose block is not an rw give null.
		int id = block(level, x, y, z);
		if (!(uu.m[id] instanceof rw)) {
			return null;
		}
		String key = x + ":" + y + ":" + z;
		ow current = tiles.get(key);
		if (current != null && !current.g()) {
			return current;
		}
		ow created = ((rw) uu.m[id]).a_();
		setTile(level, x, y, z, created);
		return created;
	}

	public static boolean setTile(fd world, int x, int y, int z, ow tile) {
		// Refused when the block there is not an rw or when no tile is given.
		if (!(uu.m[block(world, x, y, z)] instanceof rw) || tile == null) {
			return false;
		}
		String key = x + ":" + y + ":" + z;
		ow previous = tiles.get(key);
		// Registering the same instance again is a no-op. A different previous tile gets i()
		// before it is replaced.
		if (previous == tile) {
			return true;
		}
		if (previous != null) {
			previous.i();
		}
		// Position and level are assigned before j() and before the tile is handed to world.a.
		tile.d = world;
		tile.e = x;
		tile.f = y;
		tile.g = z;
		tile.j();
		tiles.put(key, tile);
		world.a((Collection) Collections.singletonList(tile));
		return true;
	}

	public static boolean removeTile(fd level, int x, int y, int z) {
		ow tile = tiles.remove(x + ":" + y + ":" + z);
		if (tile != null) {
			tile.i();
		}
		return tile != null;
	}

	private static void refreshTiles(CubePos pos) {
		// Iterates every tile but only acts on those inside pos. A uk on block uu.ad.bn is kept as
		// is. For the rest, a fresh a_() instance is built only to compare classes, and the tile
		// is dropped on a mismatch or when the block is not an rw.
		Iterator<ow> entries = tiles.values().iterator();
		while (entries.hasNext()) {
			ow tile = entries.next();
			int id = block(world, tile.e, tile.f, tile.g);
			if (!CubePos.fromBlocks(tile.e, tile.f, tile.g).equals(pos)) {
				continue;
			}
			if (id == uu.ad.bn
					&& tile instanceof uk) {
				continue;
			}
			ow expected = uu.m[id] instanceof rw
					? ((rw) uu.m[id]).a_() : null;
			if (expected == null || !tile.getClass().equals(expected.getClass())) {
				tile.i();
				entries.remove();
			}
		}
	}

	public static int savedLight(fd level, eb type, int x, int y, int z) {
		// Unloaded positions read as 0 for either layer.
		Cube cube = peek(level, x, y, z);
		if (cube == null) {
			return 0;
		}
		int index = Cube.index(x & 0xf, y & 0xf, z & 0xf);
		return Cube.nibble(type == eb.a ? cube.skyLight : cube.blockLight, index);
	}

	public static int light(fd level, int x, int y, int z) {
		// The stored sky nibble is unadjusted; the world's sky darkening is
		// subtracted when reading.
		int sky = savedLight(level, eb.a, x, y, z)
				- (CubeWire.full() ? level.f : 0);
		return Math.max(sky, savedLight(level, eb.b, x, y, z));
	}

	public static boolean skyVisible(fd level, int x, int y, int z) {
		// Always false when level.t.e is set or the position is not loaded.
		if (level.t.e || !loaded(level, x, y, z)) {
			return false;
		}
		return environmentActive(level) ? y >= columnHeight(level, x, z, false)
				// Without column tracking, trust the stored sky nibble.
				: savedLight(level, eb.a, x, y, z) == 15;
	}

	/** Column environment tracking only runs in full cubic mode. */
	public static boolean environmentActive(fd level) {
		return CubeWire.full() && active(level, 0);
	}

	private static boolean roof(int id, boolean rain) {
		// Id 0 never counts. For weather, a block counts when bA.c() or bA.d() is true; for sky,
		// when uu.q[id] is above 0.
		if (id == 0) {
			return false;
		}
		uu block = uu.m[id];
		return block != null && (rain
				? block.bA.c() || block.bA.d()
				: uu.q[id] > 0);
	}

	private static int loadedHeight(int x, int z, boolean rain) {
		// Takes the highest counted block across all loaded cubes in the column, plus one, with
		// minimumY as the floor. Example: a roof block at local y 3 in cube -2 gives -32 + 3 + 1 =
		// -28.
		int minimum = CubeWorldProfile.minimumY();
		for (Entry entry : cubes.values()) {
			if (entry.cube == null || entry.cube.pos.x != x >> 4
					|| entry.cube.pos.z != z >> 4) {
				continue;
			}
			for (int cy = 15; cy >= 0; cy--) {
				if (roof(entry.cube.block(x & 0xf, cy,
						z & 0xf), rain)) {
					minimum = Math.max(minimum,
							entry.cube.pos.y * 16 + cy + 1);
					break;
				}
			}
		}
		return minimum;
	}

	private static int columnHeight(fd level, int x, int z, boolean rain) {
		ColumnEnvironment environment = columns.get(columnKey(x, z));
		// An unknown height means rescanning loaded cubes. A known one is clamped to
		// minimumY..maximumY + 1, so with maximumY 255 a cached 400 reads as 256.
		int cached = environment == null ? Integer.MIN_VALUE
				: (rain ? environment.rain : environment.sky)[
						((z & 0xf) << 4) | (x & 0xf)];
		int height = cached == Integer.MIN_VALUE
				? loadedHeight(x, z, rain)
				: Math.max(CubeWorldProfile.minimumY(),
						Math.min(CubeWorldProfile.maximumY() + 1, cached));
		return height;
	}

	public static int weatherHeight(fd level, int x, int z) {
		return columnHeight(level, x, z, true);
	}

	public static void writeLight(fd level, eb type, int x, int y, int z, int value) {
		// Values outside 0..15 and unloaded positions are ignored. A cube is marked only when a
		// nibble actually changes.
		if (value < 0 || value > 15) {
			return;
		}
		Cube cube = peek(level, x, y, z);
		if (cube == null) {
			return;
		}
		byte[] layer = type == eb.a ? cube.skyLight : cube.blockLight;
		int index = Cube.index(x & 0xf, y & 0xf, z & 0xf);
		if (Cube.nibble(layer, index) == value) {
			return;
		}
		Cube.nibble(layer, index, value);
		mark(cube.pos);
	}

	private static void queueLight(int x, int y, int z, boolean sky) {
		// Positions outside the profile, unloaded cubes and a backlog of 262144 cells are all
		// skipped silently. The set check stops duplicates.
		if (!CubeWorldProfile.blocksAt(y) || !loaded(world, x, y, z)
				|| lightQueued.size() >= 262144) {
			return;
		}
		LightCell cell = new LightCell(x, y, z, sky);
		if (lightQueued.add(cell)) {
			lightQueue.add(cell);
		}
	}

	private static void seedLight(int x, int y, int z, boolean sky) {
		// Queues the cell and its six face neighbours, so a change can spread one step in each
		// direction.
		queueLight(x, y, z, sky);
		queueLight(x - 1, y, z, sky);
		queueLight(x + 1, y, z, sky);
		queueLight(x, y - 1, z, sky);
		queueLight(x, y + 1, z, sky);
		queueLight(x, y, z - 1, sky);
		queueLight(x, y, z + 1, sky);
	}

	public static void enqueueLight(
			fd level, eb type, int minX, int minY, int minZ,
			int maxX, int maxY, int maxZ) {
		// Never materialise an attacker-sized Cartesian product.
		long dx = (long)maxX - minX + 1L;
		long dy = (long)maxY - minY + 1L;
		long dz = (long)maxZ - minZ + 1L;
		// Example: a 32x32x32 box gives 32768 and is accepted, while 33x32x32 gives 33792 and is
		// refused. Longs keep maxX - minX + 1 from overflowing int.
		if (level != world || dx <= 0 || dy <= 0 || dz <= 0
				|| dx > 32768 || dy > 32768 || dz > 32768
				|| dx * dy * dz > 32768) {
			return;
		}
		for (int x = minX; x <= maxX; x++) {
			// Only the Y range is clipped to the profile. X and Z are bounded by the size check
			// alone.
			for (int y = Math.max(minY, CubeWorldProfile.minimumY());
					y <= Math.min(maxY, CubeWorldProfile.maximumY()); y++) {
				for (int z = minZ; z <= maxZ; z++) {
					queueLight(x, y, z, type == eb.a);
				}
			}
		}
	}

	/** Client-side light propagation, bounded to maximumNodes cells per call. */
	public static int processLighting(int maximumNodes) {
		// Does nothing outside full cubic mode or without a world, so queued cells wait until it
		// becomes active.
		if (world == null || !environmentActive(world)) {
			return 0;
		}
		int processed = 0;
		Set<CubePos> dirty = new HashSet<CubePos>();
		while (processed < maximumNodes && !lightQueue.isEmpty()) {
			LightCell cell = lightQueue.remove();
			// Removing the cell from lightQueued here lets a neighbour queue it again later in the
			// same call.
			lightQueued.remove(cell);
			processed++;
			Cube cube = peek(world, cell.x, cell.y, cell.z);
			if (cube == null) {
				continue;
			}
			int index = Cube.index(cell.x & 0xf,
					cell.y & 0xf, cell.z & 0xf);
			int id = cube.blocks[index] & 0xff;
			// Opacity is at least 1, so light always drops by at least one per step and
			// propagation ends.
			int opacity = Math.max(1, uu.q[id]);
			eb type = cell.sky ? eb.a : eb.b;
			byte[] layer = cell.sky ? cube.skyLight : cube.blockLight;
			// The source value is 15 for a sky cell that sees the sky and 0 otherwise. For block
			// light it is the block's uu.s value.
			int value = cell.sky ? (skyVisible(world, cell.x, cell.y, cell.z)
					? 15 : 0)
					: uu.s[id];
			// A fully opaque cell that emits nothing skips its neighbours and settles at 0.
			if (opacity < 15 || value > 0) {
				// The cell above the top of the profile counts as sky 15 unless level.t.e is set.
				// Otherwise the stored value above is read.
				int y = cell.sky && cell.y == CubeWorldProfile.maximumY()
						&& !world.t.e
						? 15 : savedLight(world, type, cell.x, cell.y + 1, cell.z);
				// Example: an air cell (opacity 1) whose brightest neighbour holds 12 becomes
				// max(source, 11).
				value = Math.max(value,
						Math.max(Math.max(savedLight(world, type, cell.x - 1,
										cell.y, cell.z),
										savedLight(world, type, cell.x + 1,
										cell.y, cell.z)),
										Math.max(Math.max(savedLight(world, type,
										cell.x, cell.y - 1, cell.z), y),
										Math.max(savedLight(world, type, cell.x,
										cell.y, cell.z - 1), savedLight(world, type,
										cell.x, cell.y, cell.z + 1)))) - opacity);
			}
			value = Math.max(0, Math.min(15, value));
			// An unchanged value stops the spread there. Only changed cells seed their neighbours.
			if (Cube.nibble(layer, index) == value) {
				continue;
			}
			Cube.nibble(layer, index, value);
			dirty.add(cube.pos);
			seedLight(cell.x, cell.y, cell.z, cell.sky);
		}
		// Each changed cube is marked once, after the whole batch.
		for (CubePos pos : dirty) {
			mark(pos);
		}
		return processed;
	}

	public static int legacyBlockRead(lm chunk, int local) {
		// Decodes local as x*2048 + z*128 + y. Example: local 2565 gives x 1, z 4, y 5.
		if (active(chunk.d, local & 0x7f)) {
			return block(chunk.d, chunk.j * 16 + (local >> 11 & 0xf),
					local & 0x7f, chunk.k * 16 + (local >> 7 & 0xf));
		}
		return chunk.b[local];
	}

	private static int physicalY(sn entity) {
		// Uses aW.b when aW is present, and aN otherwise.
		return (int) Math.floor(entity.aW == null
				? entity.aN : entity.aW.b);
	}

	/**
	 * Example: with physicalY 40, the window starts at max(minimumY, 24).
	 */
	public static int entityMinimumY(fd level, sn entity) {
		// The profile floor bounds cubes; the entity window bounds entities.
		return CubeWire.full() && active(level, 0)
				&& !CubeWorldProfile.betaHeight()
				? Math.max(CubeWorldProfile.minimumY(),
						physicalY(entity) - 16)
				: 0;
	}

	public static int entityMaximumY(fd level, sn entity) {
		// Full mode without beta height gives a window up to physicalY + 16, capped at maximumY.
		// Beta height gives 127 and an inactive level gives 128.
		return CubeWire.full() && active(level, 0)
				? CubeWorldProfile.betaHeight() ? 127
						: Math.min(CubeWorldProfile.maximumY(), physicalY(entity)
								+ 16)
				: 128;
	}

	public static double voidLimit(fd level) {
		// Outside full cubic mode the limit is a fixed -64.
		return CubeWire.full() && active(level, 0)
				? CubeWorldProfile.voidFloor() : -64;
	}

	public static int movementProbeY(sn entity) {
		// Inactive or beta-height levels use the fixed probe height 64.
		return CubeWire.full() && active(entity.aI, 0)
				&& !CubeWorldProfile.betaHeight()
				? physicalY(entity) : 64;
	}

	public static float brightness(fd level, int x, int y, int z, int floor) {
		// When VeilSurvivalClient handles the level, its value is used. Both paths go through the
		// night-vision adjustment.
		if (VeilSurvivalClient.active(level)) {
			float sparse = VeilSurvivalClient.brightness(level, x, y, z, floor);
			return VeilAdminClient.nightVisionBrightness(sparse);
		}
		// The table index is the light level raised to floor and capped at 15. Example: floor 4
		// with light 2 reads entry 4.
		int table = Math.min(15, Math.max(floor, light(level, x, y, z)));
		return VeilAdminClient.nightVisionBrightness(
				level.t.f[table]);
	}

	private static fd accessWorld(xp blockAccess) {
		// Returns null for any block access that is neither an fd nor an ew.
		if (blockAccess instanceof fd) {
			return (fd) blockAccess;
		}
		return blockAccess instanceof ew
				? ((ew) blockAccess).d : null;
	}

	public static boolean lightingActive(xp blockAccess, int y) {
		fd level = accessWorld(blockAccess);
		return level != null && active(level, y);
	}

	public static int lightingLevel(xp blockAccess, eb type,
			int x, int y, int z) {
		fd level = accessWorld(blockAccess);
		// Sky light reads 0 outright when level.t.e is set.
		if (type == eb.a && level.t.e) {
			return 0;
		}
		int id = block(level, x, y, z);
		uu block = uu.m[id];
		// Blocks matching these tests report the brightest of their neighbours rather than their
		// own stored value.
		boolean preTick = id > 0 && block != null && block.bA != ln.a
				&& (block.b() == 10
						|| block instanceof ys && !block.c()
						|| id == uu.aB.bn
						|| uu.r[id]
						|| uu.q[id] == 0);
		if (!preTick) {
			return level.a(type, x, y, z);
		}
		// The cell below is not included; only above and the four sides count.
		return Math.max(level.a(type, x, y + 1, z),
				Math.max(Math.max(level.a(type, x - 1, y, z),
						level.a(type, x + 1, y, z)),
						Math.max(level.a(type, x, y, z - 1),
						level.a(type, x, y, z + 1))));
	}

	public static int renderY(int relativeY, int cameraY) {
		// Example: relativeY 200 with cameraY 10 gives floorDiv(254, 128) = 1 and a result of 72,
		// inside the window cameraY - 64 up to cameraY + 63.
		if (CubeWorldProfile.betaHeight() || connection == null) {
			return relativeY;
		}
		if (!CubeWire.full() && !outside(cameraY + 8)) {
			return relativeY;
		}
		return relativeY - Math.floorDiv(relativeY + 64 - cameraY, 128) * 128;
	}

	private static void controls() {
		// Needs a connection, a world and a player-side game.h before a request file is read.
		if (connection == null || world == null || game.h == null) {
			return;
		}
		Path request = Paths.get("veil-cubic-action.request");
		if (!Files.isRegularFile(request)) {
			return;
		}
		String identity = null;
		try {
			// An oversized request is deleted unread and reported as a failure.
			if (Files.size(request) > 512) {
				Files.delete(request);
				throw new IOException("Cubic action too large");
			}
			List<String> lines;
			// The finally block deletes the request even when reading fails, so each request is
			// handled at most once.
			try {
				lines = Files.readAllLines(request, StandardCharsets.UTF_8);
			} finally {
				Files.delete(request);
			}
			// The first line is the request id and becomes part of the response file name. The
			// second holds the command words.
			if (lines.size() != 2 || !lines.get(0).matches("[A-Za-z0-9_-]{1,64}")) {
				throw new IOException("Invalid cubic action");
			}
			identity = lines.get(0);
			String[] command = lines.get(1).trim().split("\\s+");
			boolean sent;
			int heldId = 0;
			Properties observed = new Properties();
			if (command.length == 2 && command[0].equals("vision")
					&& Arrays.asList("on", "off").contains(command[1])) {
				// Toggling night vision requires VeilAdminClient.allowed().
				if (!VeilAdminClient.allowed()) {
					throw new IOException("Local administrator required");
				}
				VeilAdminClient.nightVisionEnabled = command[1].equals("on");
				game.g.a();
				sent = true;
			} else if (command.length == 4 && command[0].equals("query")) {
				int qx = Integer.parseInt(command[1]);
				int qy = Integer.parseInt(command[2]);
				int qz = Integer.parseInt(command[3]);
				// Coordinates are checked with CubePolicy before the world is queried.
				if (!CubePolicy.valid(qx, qy, qz)) {
					throw new IOException("Invalid native block query");
				}
				observed.setProperty("loaded", String.valueOf(
						loaded(world, qx, qy, qz)));
				observed.setProperty("block", String.valueOf(
						world.a(qx, qy, qz)));
				observed.setProperty("meta", String.valueOf(
						world.e(qx, qy, qz)));
				observed.setProperty("playerDeleted", String.valueOf(
						game.h.be));
				sent = true;
			} else if (command.length == 5 && command[0].equals("place")) {
				int px = Integer.parseInt(command[1]);
				int py = Integer.parseInt(command[2]);
				int pz = Integer.parseInt(command[3]);
				int side = Integer.parseInt(command[4]);
				// The held stack's c is recorded as heldId in the response, with 0 for an empty
				// hand.
				iz held = game.h.c.b();
				heldId = held == null ? 0 : held.c;
				if (!CubePolicy.valid(px, py, pz) || side < 0 || side > 5) {
					throw new IOException("Invalid native block interaction");
				}
				// sent reports what game.c.a returns, not just that the call was made.
				sent = game.c.a(
						game.h, world, held, px, py, pz, side);
			} else if (command.length == 6 && command[0].equals("dig")) {
				int dx = Integer.parseInt(command[1]);
				int dy = Integer.parseInt(command[2]);
				int dz = Integer.parseInt(command[3]);
				int status = Integer.parseInt(command[4]);
				int face = Integer.parseInt(command[5]);
				// Only status 0 or 2 and faces 0..5 are accepted.
				if (!CubePolicy.valid(dx, dy, dz)
						|| status != 0 && status != 2
						|| face < 0 || face > 5) {
					throw new IOException("Invalid cubic dig");
				}
				connection.b(new jv(
						status, dx, dy, dz, face));
				sent = true;
			} else if (command.length == 4 && command[0].equals("click")) {
				int slot = Integer.parseInt(command[1]);
				int right = Integer.parseInt(command[2]);
				boolean shift = command[3].equals("shift");
				// Needs an open window (e differs from d), a slot inside it, button 0 or 1, and
				// the word plain or shift.
				if (game.h.e == game.h.d
						|| slot < 0
						|| slot >= game.h.e.e.size()
						|| right < 0 || right > 1
						|| !shift && !command[3].equals("plain")) {
					throw new IOException("Invalid native window click");
				}
				game.c.a(
						game.h.e.f, slot, right,
						shift, game.h);
				sent = true;
			} else if (command.length == 1 && command[0].equals("close")) {
				((tk) game.h).r();
				sent = true;
			} else {
				throw new IOException("Unknown cubic action");
			}
			Properties response = new Properties();
			response.setProperty("id", identity);
			response.setProperty("sent", String.valueOf(sent));
			response.setProperty("heldId", String.valueOf(heldId));
			response.putAll(observed);
			response(identity, response);
		} catch (Exception failure) {
			// Any failure is printed. An error response can only be written once the id line has
			// been parsed.
			System.err.println("CUBIC_DIAGNOSTIC_ACTION_FAILED " + failure);
			if (identity != null) {
				try {
					Properties response = new Properties();
					response.setProperty("id", identity);
					response.setProperty("sent", "false");
					response.setProperty("error", failure.toString());
					response(identity, response);
				} catch (IOException securityError) {
					System.err.println("CUBIC_DIAGNOSTIC_RESPONSE_FAILED "
							+ securityError);
				}
			}
		}
	}

	private static void response(String id, Properties properties)
			throws IOException {
		// The id has already matched [A-Za-z0-9_-]{1,64}, so only those characters reach the file
		// name.
		Path response = Paths.get("veil-cubic-action-" + id + ".response");
		Path partial = response.resolveSibling(response.getFileName() + ".writing");
		try (OutputStream out = Files.newOutputStream(partial)) {
			properties.store(out, "Real Beta controller/network action");
		}
		// Writing to a .writing sibling and moving it atomically means a reader never sees a
		// half-written response.
		Files.move(partial, response, StandardCopyOption.ATOMIC_MOVE,
				StandardCopyOption.REPLACE_EXISTING);
	}

	private static String item(iz stack) {
		// Format c:a:h(). Example: c 264, a 3, h() 0 gives "264:3:0".
		return stack == null ? "empty" : stack.c + ":" + stack.a + ":"
				+ stack.h();
	}

	private static void runtimeStatus(Properties status) {
		status.setProperty("eventReceived", String.valueOf(eventReceived));
		status.setProperty("lastEventId", String.valueOf(lastEventId));
		status.setProperty("lastEventX", String.valueOf(lastEventX));
		status.setProperty("lastEventY", String.valueOf(lastEventY));
		status.setProperty("lastEventZ", String.valueOf(lastEventZ));
		// Window, cursor and inventory fields are only written when game.h is present.
		if (game.h != null) {
			status.setProperty("windowOpen", String.valueOf(game.h.e
					!= game.h.d));
			status.setProperty("windowId", String.valueOf(
					game.h.e.f));
			status.setProperty("screen", game.r == null ? "none"
					: game.r.getClass().getSimpleName());
			status.setProperty("cursor", item(game.h.c.i()));
			if (game.h.e != game.h.d) {
				status.setProperty("windowSlot0", item(
						game.h.e.b(0).a()));
				status.setProperty("windowSlot26", item(
						game.h.e.b(26).a()));
			}
			int diamond = 0;
			int woolEleven = 0;
			// Sums the a field of inventory stacks with c 264, and separately of stacks with c 35
			// and h() 11.
			for (iz slot : game.h.c.a) {
				if (slot != null) {
					if (slot.c == 264) {
						diamond += slot.a;
					}
					if (slot.c == 35 && slot.h() == 11) {
						woolEleven += slot.a;
					}
				}
			}
			status.setProperty("inventoryDiamonds", String.valueOf(diamond));
			status.setProperty("inventoryWool11", String.valueOf(woolEleven));
		}
		int entities = 0;
		if (world != null) {
			// Entities of type gs are not listed or counted.
			for (sn entity : (List<sn>) world.b) {
				if (entity instanceof gs) {
					continue;
				}
				entities++;
				String key = "entity." + entity.aD;
				status.setProperty(key + ".class", entity.getClass().getSimpleName());
				status.setProperty(key + ".y", String.valueOf(entity.aN));
				status.setProperty(key + ".deleted", String.valueOf(entity.be));
			}
		}
		status.setProperty("nativeEntities", String.valueOf(entities));
	}

	private static void writeStatus() {
		// No status is written before the first tick has set game.
		if (game == null) {
			return;
		}
		try {
			Properties status = new Properties();
			runtimeStatus(status);
			status.setProperty("gameMinY", String.valueOf(CubeWorldProfile.minimumY()));
			status.setProperty("gameMaxY", String.valueOf(CubeWorldProfile.maximumY()));
			status.setProperty("worldProfileReady", String.valueOf(profileReady));
			status.setProperty("adminAllowed", String.valueOf(
					VeilAdminClient.allowed()));
			status.setProperty("adminLeaseExpiryTransitions",
					String.valueOf(adminLeaseExpiryTransitions));
			status.setProperty("adminMode", VeilAdminClient.mode);
			status.setProperty("adminFlying", String.valueOf(VeilAdminClient.flying));
			status.setProperty("adminPhasing", String.valueOf(VeilAdminClient.phasing));
			status.setProperty("timestamp", String.valueOf(System.currentTimeMillis()));
			status.setProperty("ticks", String.valueOf(tick));
			status.setProperty("statusWriteFailures", String.valueOf(statusWriteFailures));
			status.setProperty("keepAliveSent", String.valueOf(keepAliveSent));
			status.setProperty("respawnResets", String.valueOf(respawnResets));
			status.setProperty("world", world == null ? "none" : "multiplayer");
			int live = 0;
			for (Entry entry : cubes.values()) {
				if (entry.cube != null) {
					live++;
				}
			}
			status.setProperty("loadedCubes", String.valueOf(live));
			status.setProperty("cacheEntries", String.valueOf(cubes.size()));
			status.setProperty("receivedFrames", String.valueOf(received));
			if (game.h != null) {
				status.setProperty("heldId", String.valueOf(
						game.h.c.b() == null ? 0
								: game.h.c.b().c));
				status.setProperty("playerY", String.valueOf(game.h.aN));
				status.setProperty("playerFeetY", String.valueOf(game.h.aW.b));
				status.setProperty("nativeMember", String.valueOf(game.h.bF));
				int px = (int) Math.floor(game.h.aM);
				int feetY = physicalY(game.h);
				int pz = (int) Math.floor(game.h.aO);
				// Reports whether every cube within 32 blocks of the player's feet is loaded, and
				// how many are missing.
				status.setProperty("movementBoxLoaded", String.valueOf(loadedBox(world,
						px - 32, feetY - 32, pz - 32,
						px + 32, feetY + 32, pz + 32)));
				int movementMissing = 0;
				for (int cx = (px - 32) >> 4; cx <= (px + 32) >> 4; cx++) {
					for (int cy = (feetY - 32) >> 4; cy <= (feetY + 32) >> 4; cy++) {
						for (int cz = (pz - 32) >> 4; cz <= (pz + 32) >> 4; cz++) {
							if (!loaded(world, cx * 16, cy * 16,
									cz * 16)) {
								movementMissing++;
							}
						}
					}
				}
				status.setProperty("movementBoxMissing", String.valueOf(movementMissing));
				// Fixed probe heights at block x = 1024, z = 1024. Each reports id, metadata,
				// block light and whether its cube is loaded.
				int[] probes = {-33, -32, -17, -16, -1, 128, 4096};
				for (int y : probes) {
					String key = "block." + y;
					status.setProperty(key, String.valueOf(block(world, 1024, y, 1024)));
					status.setProperty(key + ".meta", String.valueOf(
							metadata(world, 1024, y, 1024)));
					status.setProperty(key + ".light", String.valueOf(
							savedLight(world, eb.b, 1024, y, 1024)));
					status.setProperty(key + ".loaded", String.valueOf(
							loaded(world, 1024, y, 1024)));
				}
			}
			// Same temporary-file and atomic-move pattern as response.
			Path partial = Paths.get("veil-cubic-status.properties.tmp");
			try (OutputStream out = Files.newOutputStream(partial)) {
				status.store(out, "Cubic extension prototype; not a stability claim");
			}
			Files.move(partial, Paths.get("veil-cubic-status.properties"),
					StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException error) {
			// Only the first failure is printed, but the counter keeps counting and goes out in
			// the next status that succeeds.
			if (statusWriteFailures++ == 0) {
				System.err.println("CUBIC_DIAGNOSTIC_STATUS_RETRY " + error);
			}
		}
	}

	public static int entityTickRadius(fd level) {
		// 16 in full mode without beta height, 32 otherwise.
		return CubeWire.full() && active(level, 0)
				&& !CubeWorldProfile.betaHeight() ? 16 : 32;
	}

	public static boolean collisionLoaded(
			fd level, int x, int y, int z, eq box) {
		if (!CubeWire.full() || !active(level, 0)
				|| CubeWorldProfile.betaHeight()) {
			return level.i(x, y, z);
		}
		// Checks the vertical span of the box, one cell below its bottom up to its top, in column
		// x/z only. Example: box.b 63.5 and box.e 65.2 check Y 62 to 65. y is unused on this path.
		int minCell = (int) Math.floor(box.b) - 1;
		int maxCell = (int) Math.floor(box.e + 1) - 1;
		return loadedBox(level, x, minCell, z, x, maxCell, z);
	}

	public static boolean lightingRegionLoaded(
			fd level, int x, int y, int z, int minimum, int maximum) {
		// Only the cube at the midpoint of minimum..maximum is checked. Example: minimum -10,
		// maximum 5 gives floorDiv(-5, 2) = -3.
		return CubeWire.full() && active(level, 0)
				&& !CubeWorldProfile.betaHeight()
				? loaded(level, x, Math.floorDiv(minimum + maximum, 2), z)
				: level.i(x, y, z);
	}

	/**
	 * 1 outside full cubic mode and with beta height.
	 */
	public static int pistonMinimumY(fd level) {
		return CubeWire.full() && active(level, 0)
				&& !CubeWorldProfile.betaHeight()
				? CubeWorldProfile.minimumY() : 1;
	}

	public static int pistonExclusiveMaximumY(fd level) {
		// With the profile active this lies one above maximumY. Otherwise it is 127.
		return CubeWire.full() && active(level, 0)
				&& !CubeWorldProfile.betaHeight()
				? CubeWorldProfile.maximumY() + 1
				: 127;
	}

	public static int doorExclusiveMaximumY(fd level) {
		// Unlike pistonExclusiveMaximumY, this uses maximumY itself.
		return CubeWire.full() && active(level, 0)
				&& !CubeWorldProfile.betaHeight()
				? CubeWorldProfile.maximumY()
				: 127;
	}

	public static int gameplayMinimumY(fd level) {
		return CubeWire.full() && active(level, 0)
				? CubeWorldProfile.minimumY() : 0;
	}

	public static int gameplayExclusiveMaximumY(fd level) {
		return CubeWire.full() && active(level, 0)
				? CubeWorldProfile.maximumY() + 1 : 128;
	}

	public static int gameplayMaximumY(fd level) {
		// 127 when inactive, and maximumY otherwise.
		return gameplayExclusiveMaximumY(level) - 1;
	}

	public static int supportMinimumY(fd level) {
		// One above the gameplay floor, e.g. 1 when inactive.
		return gameplayMinimumY(level) + 1;
	}

	public static int accessMinimumY(xp blockAccess) {
		// The level comes from VeilLighting.world, so the same limits apply as for direct level
		// calls.
		return gameplayMinimumY(VeilLighting.world(blockAccess));
	}

	public static int accessExclusiveMaximumY(xp blockAccess) {
		return gameplayExclusiveMaximumY(VeilLighting.world(blockAccess));
	}

	public static boolean bigTreeSpace(boolean ordinary, fd level, int low, int height) {
		if (!ordinary) {
			return false;
		}
		if (!CubeWire.full() || !active(level, 0)
				|| CubeWorldProfile.betaHeight()) {
			return true;
		}
		// A non-positive height is refused. Otherwise, for example, low 60 and height 10 need
		// minimumY + 1 <= 60 and 69 <= maximumY, with the sum done in long.
		if (height <= 0) {
			return false;
		}
		// The whole trunk must fit inside the world profile.
		return low >= CubeWorldProfile.minimumY() + 1
				&& (long)low + height - 1 <= CubeWorldProfile.maximumY();
	}

	public static int bigTreeBranchY(double heightPercent, fd level) {
		// Floor and cast differ only for negatives. Example: -2.5 floors to -3 but casts to -2.
		return CubeWire.full() && active(level, 0)
				&& !CubeWorldProfile.betaHeight()
				? (int) Math.floor(heightPercent) : (int) heightPercent;
	}
}
