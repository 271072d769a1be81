/*
 * Stores each cube as one row of a single SQLite table keyed by (x, z, y) and holding an encoded
 * payload. The constructor checks the directory and database files, takes an exclusive lock file,
 * opens the connection, and checks or creates the schema and durability settings. It then
 * registers the store so a shutdown hook can close it. Reads and writes first pass ready(), which
 * needs an open, unpoisoned store and the constructing thread. saveBatch commits a whole group in
 * one transaction and reports progress to the optional observer. A failed rollback or a failed
 * restore of auto-commit poisons the store, and from then on each load, query and save fails.
 */
package veil.cubic;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/** Single-file SQLite cube store in WAL mode with FULL sync; one connection, used only from the
    thread that opened it. */
public final class SqliteCubeStore extends CubeStore {
  /**
   * Written into a new database and required to match in an existing one, so a foreign or
   * differently formatted file is refused.
   */
  private static final int APPLICATION = 0x56434231, FORMAT = 1;
  /**
   * MAX_SQL_GROUP caps the cubes in one transaction; BATCH_ROWS and BATCH_BYTES bound each JDBC
   * batch flushed inside it.
   */
  private static final int MAX_SQL_GROUP = 262_144, BATCH_ROWS = 128;
  private static final long BATCH_BYTES = 4L << 20;
  /**
   * Captured at construction; ready() compares the calling thread against it.
   */
  private final Thread owner = Thread.currentThread();
  private final CommitObserver observer;
  private Connection connection;
  private FileChannel lockChannel;
  private FileLock lock;
  /**
   * poisoned means the transaction state is unknown after a failed rollback or auto-commit
   * restore.
   */
  private boolean closed, poisoned;

  private static final List<SqliteCubeStore> openStores = new ArrayList<SqliteCubeStore>();
  static {
    Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
      @Override
      public void run() {
        List<SqliteCubeStore> snapshot;
        // Copying under the lock lets close(), which removes entries under the same lock, run
        // while the copy is iterated.
        synchronized (openStores) { snapshot = new ArrayList<SqliteCubeStore>(openStores); }
        for (SqliteCubeStore store : snapshot) {
          // close() does not call ready(), so the hook thread may close a store owned by another
          // thread.
          try { store.close(); }
          catch (IOException e) { System.err.println("CUBIC_SQLITE_SHUTDOWN_CLOSE_FAILED " + e); }
        }
      }
    }, "veil-cubic-sqlite-close"));
  }
  private static final boolean SQLITE_ARTIFACT =
      SqliteCubeStore.class.getResource("/veil-cubic-sqlite.enabled") != null;
  /**
   * True when the marker resource is on the classpath or the system property veil.cubic.sqlite is
   * "true".
   */
  public static boolean requested() {
    return SQLITE_ARTIFACT || java.lang.Boolean.getBoolean("veil.cubic.sqlite");
  }

  private static Path checkedRoot(Path requested) throws IOException {
    Path root = requested.toAbsolutePath().normalize();
    if (Files.isSymbolicLink(root)) throw new IOException("Symbolic SQLite cube root rejected");
    if (Files.exists(root)) {
      try (DirectoryStream<Path> entries = Files.newDirectoryStream(root)) {
        for (Path entry : entries) {
          String name = entry.getFileName().toString();
          // Because && binds tighter, this matches names ending ".cube", or names starting
          // ".cube-" other than the lock file, which the SQLite store creates itself.
          if (name.endsWith(".cube") || name.startsWith(".cube-") && !name.equals(".cube-lock")) {
            throw new IOException("Mixed file/SQLite cube store rejected");
          }
        }
      }
    }
    return root;
  }

  public SqliteCubeStore(Path requestedRoot) throws IOException {
    this(requestedRoot, null);
  }

  public SqliteCubeStore(Path requestedRoot, CommitObserver observer) throws IOException {
    super(checkedRoot(requestedRoot));
    this.observer = observer;
    // The store directory is taken as the parent of the base class's path for the origin cube.
    Path root = path(new CubePos(0, 0, 0)).getParent();
    Path database = root.resolve("cubes.sqlite");
    try {
      // The database and its possible side files must be absent or plain regular files; a symbolic
      // link, even a dangling one, is refused.
      for (String suffix : new String[] {"", "-wal", "-shm", "-journal"}) {
        Path candidate = root.resolve("cubes.sqlite" + suffix);
        if (Files.isSymbolicLink(candidate) || Files.exists(candidate, LinkOption.NOFOLLOW_LINKS)
            && !Files.isRegularFile(candidate, LinkOption.NOFOLLOW_LINKS)) {
          throw new IOException("Invalid SQLite database path");
        }
      }
      lockChannel = FileChannel.open(root.resolve(".cube-lock"), StandardOpenOption.CREATE,
          StandardOpenOption.WRITE);
      // tryLock returns null when another process holds the lock and throws
      // OverlappingFileLockException when this JVM does; both cases become the same IOException.
      try { lock = lockChannel.tryLock(); }
      catch (OverlappingFileLockException e) { throw new IOException("Cube store is already in use", e); }
      if (lock == null) throw new IOException("Cube store is already in use");
      // Checked before connecting, because opening the connection can create the file.
      boolean existing = Files.exists(database);
      connection = IsolatedSqliteDriver.connect(database);
      if (existing && (pragma("application_id") != APPLICATION || pragma("user_version") != FORMAT)) {
        throw new IOException("Unsupported SQLite cube database identity/version");
      }
      try (Statement statement = connection.createStatement()) {
        try (ResultSet result = statement.executeQuery("SELECT sqlite_version()")) {
          if (!result.next() || !result.getString(1).equals("3.53.4")) {
            throw new IOException("Pinned SQLite engine version mismatch");
          }
        }
        statement.execute("PRAGMA busy_timeout=1000");
        try (ResultSet result = statement.executeQuery("PRAGMA journal_mode=WAL")) {
          if (!result.next() || !result.getString(1).equalsIgnoreCase("wal")) {
            throw new IOException("SQLite WAL durability mode unavailable");
          }
        }
        statement.execute("PRAGMA synchronous=FULL");
        if (!existing) {
          int min = -4194048, max = 4194047;
          // WITHOUT ROWID with key (x, z, y) matches the x, z, y lookups in load and the preflight
          // query, and lets knownY scan one column by key prefix in y order.
          statement.execute("CREATE TABLE cubes("
              + "x INTEGER NOT NULL CHECK(typeof(x)='integer' AND x BETWEEN " + min + " AND " + max + "),"
              + "y INTEGER NOT NULL CHECK(typeof(y)='integer' AND y BETWEEN " + min + " AND " + max + "),"
              + "z INTEGER NOT NULL CHECK(typeof(z)='integer' AND z BETWEEN " + min + " AND " + max + "),"
              + "payload BLOB NOT NULL CHECK(typeof(payload)='blob' AND length(payload) "
              + "BETWEEN " + 10265 + " AND " + 1058845 + "),"
              + "PRIMARY KEY(x,z,y)) WITHOUT ROWID");
          statement.execute("PRAGMA application_id=" + APPLICATION);
          statement.execute("PRAGMA user_version=" + FORMAT);
        }
        try (ResultSet result = statement.executeQuery("PRAGMA quick_check")) {
          // quick_check must yield exactly one row reading "ok"; any extra row lists a problem.
          if (!result.next() || !result.getString(1).equals("ok") || result.next()) {
            throw new IOException("SQLite cube database integrity failure");
          }
        }
      }
      // SQLite reports FULL as 2, so this confirms the setting made above took effect.
      if (pragma("synchronous") != 2) throw new IOException("SQLite FULL durability not enabled");
      synchronized (openStores) { openStores.add(this); }
    } catch (Throwable t) {
      try { close(); } catch (IOException e) { t.addSuppressed(e); }
      if (t instanceof Error) throw (Error) t;
      throw t instanceof IOException ? (IOException) t : new IOException("Cannot open SQLite cube store", t);
    }
  }

  private int pragma(String name) throws SQLException {
    try (Statement statement = connection.createStatement();
        ResultSet result = statement.executeQuery("PRAGMA " + name)) {
      if (!result.next()) throw new SQLException("Missing SQLite pragma");
      return result.getInt(1);
    }
  }

  private void ready() throws IOException {
    if (closed || poisoned) throw new IOException("SQLite cube store is closed or its transaction state is uncertain");
    if (Thread.currentThread() != owner) throw new IOException("SQLite cube access outside owning world thread");
  }

  private void observed(String event, int index) throws IOException {
    if (observer != null) observer.after(event, index);
  }

  /**
   * Checks the length SQLite reports before fetching the blob, then checks the fetched byte count
   * against it.
   */
  private static byte[] payload(ResultSet result, int lengthIndex, int payloadIndex)
      throws IOException, SQLException {
    long length = result.getLong(lengthIndex);
    if (length < 10265L || length > 1058845L) {
      throw new IOException("Cube file size mismatch");
    }
    byte[] bytes = result.getBytes(payloadIndex);
    if (bytes == null || bytes.length != length) throw new IOException("Cube file size mismatch");
    return bytes;
  }

  @Override
  public synchronized Optional<Cube> load(CubePos pos) throws IOException {
    ready();
    try (PreparedStatement statement = connection.prepareStatement(
        "SELECT length(payload),payload FROM cubes WHERE x=? AND z=? AND y=?")) {
      statement.setInt(1, pos.x); statement.setInt(2, pos.z); statement.setInt(3, pos.y);
      try (ResultSet result = statement.executeQuery()) {
        if (!result.next()) return Optional.empty();
        Cube loaded = decode(payload(result, 1, 2), pos);
        // A second row for one key is treated as corruption rather than ignored.
        if (result.next()) throw new IOException("Duplicate stored cube coordinate");
        return Optional.of(loaded);
      }
    } catch (SQLException e) { throw new IOException("Cannot read SQLite cube", e); }
  }

  @Override
  public synchronized Collection<Integer> knownY(int x, int z) throws IOException {
    ready(); new CubePos(x, 0, z);
    List<Integer> values = new ArrayList<Integer>();
    try (PreparedStatement query =
        connection.prepareStatement("SELECT y FROM cubes WHERE x=? AND z=? ORDER BY y")) {
      query.setInt(1, x); query.setInt(2, z);
      try (ResultSet result = query.executeQuery()) {
        while (result.next()) {
          // Read as long so a stored value outside int range is caught before the cast.
          long y = result.getLong(1);
          if (y < Integer.MIN_VALUE || y > Integer.MAX_VALUE) {
            throw new IOException("Invalid stored cube coordinate");
          }
          // Values that CubePos rejects are reported as stored corruption, not as a caller error.
          try { new CubePos(x, (int) y, z); }
          catch (IllegalArgumentException e) { throw new IOException("Invalid stored cube coordinate", e); }
          values.add((int) y);
        }
      }
      return values;
    } catch (SQLException e) { throw new IOException("Cannot query SQLite cube column", e); }
  }

  @Override
  public synchronized void save(Cube cube) throws IOException { saveBatch(Collections.singletonList(cube)); }

  @Override
  public synchronized void saveBatch(Collection<Cube> input) throws IOException {
    requireWritable(); ready();
    // An empty group returns before any transaction is opened.
    if (input.isEmpty()) return;
    if (input.size() > MAX_SQL_GROUP) throw new IOException("Cube commit group exceeds bound");
    List<Cube> cubes = new ArrayList<Cube>(input);
    Set<CubePos> ids = new HashSet<CubePos>();
    // A null entry or a repeated position rejects the whole group before the database is touched.
    for (Cube cube : cubes) if (cube == null || !ids.add(cube.pos)) {
      throw new IOException("Duplicate or null cube commit entry");
    }
    boolean committed = false;
    try {
      connection.setAutoCommit(false);
      try (PreparedStatement preflight = connection.prepareStatement(
          "SELECT length(payload),payload FROM cubes WHERE x=? AND z=? AND y=?");
          PreparedStatement upsert = connection.prepareStatement(
          "INSERT INTO cubes(x,y,z,payload) VALUES(?,?,?,?) ON CONFLICT(x,z,y) DO UPDATE SET payload=excluded.payload")) {
        for (Cube cube : cubes) {
          preflight.setInt(1, cube.pos.x); preflight.setInt(2, cube.pos.z); preflight.setInt(3, cube.pos.y);
          try (ResultSet result = preflight.executeQuery()) {
            // Existing rows are decoded first, so a corrupt stored cube fails the group before
            // anything is written.
            if (result.next()) decode(payload(result, 1, 2), cube.pos);
          }
        }
        observed("prepared", -1);
        int rows = 0; long bytes = 0;
        for (int i = 0; i < cubes.size(); i++) {
          // Each payload is decoded again right after encoding, so a cube that does not round-trip
          // aborts the transaction.
          Cube cube = cubes.get(i); byte[] payload = encode(cube); decode(payload, cube.pos);
          // Checked before adding a row, so a batch exceeds 4 MiB only when it holds a single
          // payload. Example with 1058845-byte payloads: three rows total 3176535 bytes; a fourth
          // would make 4235380 > 4194304, so the batch flushes at i=3 and reports index 2.
          if (rows > 0 && bytes + payload.length > BATCH_BYTES) {
            upsert.executeBatch(); upsert.clearBatch(); observed("batch-written", i - 1);
            rows = 0; bytes = 0;
          }
          CubePos pos = cube.pos;
          // Binds in table column order (x, y, z), unlike the preflight query, which binds x, z,
          // y.
          upsert.setInt(1, pos.x); upsert.setInt(2, pos.y); upsert.setInt(3, pos.z);
          upsert.setBytes(4, payload); upsert.addBatch(); rows++; bytes += payload.length;
          if (rows == BATCH_ROWS) {
            // The reported index is the last cube written so far; with 300 small cubes the flushes
            // report 127, 255 and, after the loop, 299.
            upsert.executeBatch(); upsert.clearBatch(); observed("batch-written", i);
            rows = 0; bytes = 0;
          }
        }
        if (rows > 0) { upsert.executeBatch(); upsert.clearBatch(); observed("batch-written", cubes.size()-1); }
        observed("written", -1);
        connection.commit(); committed = true; observed("committed", -1);
      }
      // Dirty flags are cleared only once the commit has succeeded.
      for (Cube cube : cubes) cube.dirty = false;
    } catch (Exception e) {
      if (!committed) {
        // If rollback fails the connection's state is unknown, so the store is poisoned and the
        // finally block leaves auto-commit alone.
        try { connection.rollback(); } catch (SQLException rollback) { poisoned = true; e.addSuppressed(rollback); }
      }
      throw e instanceof IOException ? (IOException) e : new IOException("Cannot commit SQLite cube group", e);
    } finally {
      if (!poisoned) {
        try { connection.setAutoCommit(true); }
        catch (SQLException e) { poisoned = true; throw new IOException("Cannot restore SQLite transaction state", e); }
      }
    }
  }

  /**
   * Idempotent: the first call closes connection, lock and channel in that order, keeps the first
   * failure with later ones suppressed, and always deregisters from the shutdown list.
   */
  @Override public synchronized void close() throws IOException {
    if (closed) return;
    closed = true;
    IOException failure = null;
    if (connection != null) {
      try { connection.close(); } catch (SQLException e) { failure = new IOException("Cannot close SQLite cube database", e); }
    }
    if (lock != null) try { lock.release(); } catch (IOException e) { if (failure == null) failure = e; else failure.addSuppressed(e); }
    if (lockChannel != null) try { lockChannel.close(); } catch (IOException e) { if (failure == null) failure = e; else failure.addSuppressed(e); }
    synchronized (openStores) { openStores.remove(this); }
    if (failure != null) throw failure;
  }
}
