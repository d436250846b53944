package com.drarinex.fluentd;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageTypeCastException;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.ArrayValue;
import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;

/**
 * A minimal fluentd receiver that writes the log records it receives to a log file.
 */
public class Fluentd {
  private FluentdService fluentdService;
  private Thread serviceThread;
  private Thread win32ShutdownThread;
  private ServerSocket serverSocket;
  private final PrintWriter log;
  private final Path portpath;

  private static final int EXIT_CODE_USER_ERROR = 2;
  private static final int EXIT_CODE_UNEXPECTED_ERROR = 4;

  private static final int TIMEOUT_SEC = 10;

  static public boolean DEBUG = !isEmptyOrNull(System.getenv("DRARINEX_DEBUG"));

  private static boolean isEmptyOrNull(String s) {
    return (s == null || s.isEmpty());
  }

  public Fluentd(String logpath, String portpath) throws IOException {
    this.log = new PrintWriter(logpath, "UTF-8");
    this.portpath = Paths.get(portpath);
  }

  /**
   * Starts the service (and blocks until it is up and running)
   * @throws InterruptedException
   * @throws IOException
   */
  public synchronized void start() throws InterruptedException, IOException {
    if (fluentdService == null) {
      // Port 0 lets the OS pick a free port, backlog 50, bound to loopback only so just local
      // clients can connect.
      serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
      fluentdService = new FluentdService(serverSocket, log);

      // Starts a thread that attempts to cleanly shutdown when a signal is received
      Runtime.getRuntime().addShutdownHook(new Thread(new ShutdownSignalHandler(this)));

      if (System.getProperty("os.name").toLowerCase().contains("windows")) {
        win32ShutdownThread = new Thread(new Win32ShutdownSignalHandler(fluentdService));
        win32ShutdownThread.start();
      }

      serviceThread = new Thread(fluentdService, "fluentd receiver thread");
      serviceThread.start();
    }

    // Block until the service is ready.
    int sleepCount = 0;
    while (!fluentdService.isReady()) {
      // Polls once a second, so startup fails after about TIMEOUT_SEC (10) seconds.
      if (sleepCount == TIMEOUT_SEC) {
        throw new RuntimeException("FluentdNetworkService thread did not start.");
      }
      Thread.sleep(1000);
      sleepCount++;
    }

    // Write a portfile for use by caller.
    // We do this after service start in order to ensure that the caller can successfully
    // connect to the service as soon as it sees the portfile.

    Path parent = portpath.getParent();
    // The temp file is created beside portpath so the port is written in full before the file
    // appears under its final name.
    Path tmppath = Files.createTempFile(
      (parent != null ? parent : Paths.get(".").toAbsolutePath()),
      portpath.getFileName().toString(), ".part"
    );
    try (FileOutputStream tmpfile = new FileOutputStream(tmppath.toFile())) {
      // The file holds only the decimal port number, e.g. "54321", with no trailing newline.
      tmpfile.write(String.format("%d", serverSocket.getLocalPort()).getBytes("UTF-8"));
      tmpfile.flush();
    }
    // REPLACE_EXISTING overwrites a portfile left over from an earlier run.
    Files.move(tmppath, portpath, StandardCopyOption.REPLACE_EXISTING);
  }

  /**
   * Blocks until the service is asked to exit
   * @throws InterruptedException
   * @throws IOException
   */
  public void waitFor() throws InterruptedException, IOException {
    // Returns once FluentdService.stop() has run, whether from the Windows signal thread or the
    // JVM shutdown hook; stop() then joins the threads.
    fluentdService.waitFor();
    stop();
  }

  /**
   * Stops the fluentd service, including the network service thread and pool.
   * @throws InterruptedException
   * @throws IOException
   */
  public synchronized void stop() throws InterruptedException, IOException {
    if (fluentdService != null) {
      System.out.println("Stopping cov-internal-fluentd instance...");
      fluentdService.stop();

      // The interrupt also sets the flag handler loops check; the accept loop itself ends through
      // done and the closed socket.
      serviceThread.interrupt();
      serviceThread.join(TIMEOUT_SEC * 1000);
      if (serviceThread.isAlive()) {
        throw new RuntimeException("FluentdNetworkService thread did not terminate.");
      }

      if (win32ShutdownThread != null) {
        win32ShutdownThread.interrupt();
        win32ShutdownThread.join(TIMEOUT_SEC*1000);
        if (win32ShutdownThread.isAlive()) {
          throw new RuntimeException("FluentdShutdownMonitor thread did not terminate.");
        }
      }

      log.flush();
      // Clearing this makes a second stop() a no-op, e.g. the shutdown hook that runs when main()
      // calls System.exit(0) after waitFor() has already stopped.
      fluentdService = null;
      System.out.println("cov-internal-fluentd instance stopped.");
    }
  }

  /**
   * Starts a fluentd instance configured from environment variables.
   * @param args
   */
  public static void main(String[] args) {
    try {
      String logpath  = System.getenv("DRARINEX_OUTPUT");
      // System.exit does not return, so a null path never reaches the constructor.
      if (logpath == null) {
        System.err.println("The environment variable DRARINEX_OUTPUT must specify a path to log to.");
        System.exit(EXIT_CODE_USER_ERROR);
      }
      String portpath = System.getenv("DRARINEX_FLUENTD_PORT_FILE");
      if (portpath == null) {
        System.err.println(
          "The environment variable DRARINEX_FLUENTD_PORT_FILE must specify a path to write a portfile to."
        );
        System.exit(EXIT_CODE_USER_ERROR);
      }
      Fluentd fluentd = new Fluentd(logpath, portpath);
      fluentd.start();
      fluentd.waitFor();
      // Exiting runs the shutdown hook, which finds the service already stopped.
      System.exit(0);
    } catch (Throwable t) {
      System.err.println("cov-internal-fluentd hit an unhandled exception:");
      t.printStackTrace(System.err);
      System.exit(EXIT_CODE_UNEXPECTED_ERROR);
    }
  }

  /**
   * Implements the actual receiver service.  Runs in its own thread.
   */
  private static class FluentdService implements Runnable {
    private final ServerSocket serverSocket;
    private final PrintWriter log;
    private final ExecutorService executorService;
    private volatile boolean ready;
    private volatile boolean done;
    private boolean shutdownComplete;
    private Object shutdownCompleteHandle;

    public FluentdService(ServerSocket serverSocket, PrintWriter log) {
      this.executorService = Executors.newCachedThreadPool();
      this.ready = false;
      this.done = false;
      this.shutdownComplete = false;
      this.shutdownCompleteHandle = new Object();
      this.serverSocket = serverSocket;
      this.log = log;
    }

    public synchronized void stop() throws IOException {
      this.done = true;
      this.serverSocket.close();

      // Wait for requests to finish and cleanly shut down.  If that doesn't work, shut
      // down/interrupt the threads.
      executorService.shutdown();
      try {
        // Graceful then forced shutdown, each waiting up to TIMEOUT_SEC, so stop() can block for
        // about 20 seconds.
        if (!executorService.awaitTermination(TIMEOUT_SEC, TimeUnit.SECONDS)) {
          executorService.shutdownNow();
          if (!executorService.awaitTermination(TIMEOUT_SEC, TimeUnit.SECONDS)) {
            System.err.println(
              "fluentd thread pool did not terminate cleanly. "
              + "In-transit data from still-connected clients may be lost."
            );
          }
        }
      } catch (InterruptedException e) {
        // Restore the interrupt flag so callers further up still see it.
        Thread.currentThread().interrupt();
        System.err.println("Interrupted while waiting for fluentd service to shut down cleanly.");
        executorService.shutdownNow();
      }

      // shutdownComplete is guarded by this monitor rather than being volatile; waitFor() reads it
      // under the same lock.
      synchronized(shutdownCompleteHandle) {
        shutdownComplete = true;
        shutdownCompleteHandle.notifyAll();
      }
    }

    public void run() {
      try {
        while (!done) {
          // The socket was bound and listening in start(), so clients that connect before accept()
          // is reached wait in the backlog rather than being refused.
          ready = true;
          Socket clientSocket = serverSocket.accept();
          // Takes the same lock as stop(), so a handler is submitted before stop() starts shutting
          // the pool down; a client accepted while stop() ran is closed instead.
          synchronized(this) {
            if (done) {
              clientSocket.close();
              break;
            }
            executorService.submit(new FluentdRequestHandler(clientSocket, log));
          }
        }
      } catch (IOException e) {
        // stop() sets done before closing serverSocket, so the exception accept() throws on a
        // closed socket is expected and ends the thread quietly.
        if (!done) {
          // We should only expect an IOException if caused by stop() closing serverSocket.  If
          // that wasn't what occurred, consider this a more fundamental problem.
          System.err.println("cov-internal-fluentd hit an exception while handling a request:");
          e.printStackTrace(System.err);
          System.exit(EXIT_CODE_UNEXPECTED_ERROR);
        }
      } catch (Throwable t) {
        System.err.println("cov-internal-fluentd hit an exception while handling a request:");
        t.printStackTrace(System.err);
        System.exit(EXIT_CODE_UNEXPECTED_ERROR);
      }
    }

    public boolean isReady() {
      return ready;
    }

    public void waitFor() throws InterruptedException {
      synchronized(shutdownCompleteHandle) {
        while (!shutdownComplete) {
          shutdownCompleteHandle.wait();
        }
      }
    }
  }

  /**
   * Code for the thread that looks for a Win32 shutdown signal and sends a stop() signal
   * to FluentdService when it fires.
   */
  private static class Win32ShutdownSignalHandler implements Runnable {
    private final FluentdService fluentdService;

    public Win32ShutdownSignalHandler(FluentdService fluentdService) {
      this.fluentdService = fluentdService;
    }

    public void run() {
      // Run a subprocess that blocks until the shutdown signal is received.
      String bindir = System.getenv("DRARINEX_BIN");
      ProcessBuilder pb = new ProcessBuilder(bindir + "/cov-internal-await-win-shutdown-signal");
      Process await = null;
      try {
        await = pb.start();
        int rv = await.waitFor();
        switch (rv) {
          // Exit code 1 leaves the service running; every other exit code stops it.
          case 1:
            break;
          default:
            // Any other exit code is treated as a shutdown signal.
            fluentdService.stop();
            break;
        }
      } catch (InterruptedException e) {
        // stop() interrupts this thread while the helper still runs: end it, then restore the
        // interrupt status
        await.destroy();
        Thread.currentThread().interrupt();
      } catch (Exception e) {
        System.err.println("Error while running cov-internal-await-win-shutdown-signal.");
        e.printStackTrace(System.err);
      }
    }
  }

  /**
   * Shutdown hook that stops the Fluentd instance cleanly when the JVM shuts down.
   */
  private static class ShutdownSignalHandler implements Runnable {
    private final Fluentd fluentd;

    public ShutdownSignalHandler(Fluentd fluentd) {
      this.fluentd = fluentd;
    }

    public void run() {
      try {
        fluentd.stop();
      } catch (Exception e) {
        System.err.println(
          "Error while trying to shut fluentd service down cleanly in response to signal."
        );
        e.printStackTrace(System.err);
      }
    }
  }

  /**
   * Handles the socket connection with a fluentd client.
   */
  private static class FluentdRequestHandler implements Runnable {
    private final Socket socket;
    private final MessageUnpacker unpacker;
    private final MessagePacker response;
    private final PrintWriter log;

    /**
     * SimpleDateFormat is shared by every handler thread; it is only used while holding the lock
     * on the shared log, which serializes its use.
     */
    private static final SimpleDateFormat TIMESTAMP_FORMAT =
      new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    static {
      TIMESTAMP_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private static final Value MSG_VALUE = ValueFactory.newString("msg");
    private static final Value LEVEL_VALUE = ValueFactory.newString("level");
    private static final Value TIMESTAMP_VALUE = ValueFactory.newString("timestamp");
    private static final Value SOURCE_VALUE = ValueFactory.newString("source");
    private static final Value PID_VALUE = ValueFactory.newString("pid");
    private static final Value CHUNK_VALUE = ValueFactory.newString("chunk");
    private static final Value ACK_VALUE = ValueFactory.newString("ack");

    public FluentdRequestHandler(Socket socket, PrintWriter log) throws IOException {
      this.socket = socket;
      this.log = log;
      this.unpacker = MessagePack.newDefaultUnpacker(
        Channels.newChannel(socket.getInputStream())
      );
      this.response = MessagePack.newDefaultPacker(
        Channels.newChannel(socket.getOutputStream())
      );
    }

    // Reads log records from the client connection until it closes or this thread is
    // interrupted, writes each record to the log and acknowledges chunks when asked to.
    public void run() {
      try {
        while (unpacker.hasNext()) {
          Value value = unpacker.unpackValue();
          // prevent interleaved output from different logging threads
          synchronized(log) {
            try {
              ArrayValue valueAsArrayValue = value.asArrayValue();
              int arraySize = valueAsArrayValue.size();
              // Fluentd forward protocol message mode: [tag, time, record] or [tag, time, record,
              // options]. Only the record (index 2) and options (index 3) are read.
              if (arraySize != 3 && arraySize != 4) {
                System.err.printf(
                  "Log message did not have the expected number of elements.  "
                  + "Expected 3 or 4 but got %d%n", arraySize
                );
              } else {
                Map<Value, Value> recordValueMap =
                  valueAsArrayValue.get(2).asMapValue().map();
                String message = getValueAsString(recordValueMap, MSG_VALUE, "(empty)");
                String level = getValueAsString(recordValueMap, LEVEL_VALUE, "none");
                // The record's own timestamp field, in milliseconds since the epoch, is used; a
                // missing or non-integer value prints the epoch itself.
                Date timestamp = new Date(getValueAsLong(recordValueMap, TIMESTAMP_VALUE, 0L));
                String source = getValueAsString(recordValueMap, SOURCE_VALUE, "unknown");
                int pid = getValueAsInt(recordValueMap, PID_VALUE, 0);
                // An empty record map gives "<UTC timestamp>|unknown|0|none|> (empty)".
                log.printf("%s|%s|%d|%s|> %s%n",
                  TIMESTAMP_FORMAT.format(timestamp), source, pid, level.toLowerCase(), message);
                log.flush();
                // When the options carry a chunk id the client expects an acknowledgement: a
                // one-entry map {"ack": chunk} echoing the same value.
                if (arraySize == 4) {
                  Map<Value, Value> optionValueMap = valueAsArrayValue.get(3).asMapValue().map();
                  if (optionValueMap.containsKey(CHUNK_VALUE)) {
                    Value chunkAsValue = optionValueMap.get(CHUNK_VALUE);
                    response.packMapHeader(1);
                    response.packValue(ACK_VALUE);
                    response.packValue(chunkAsValue);
                    response.flush();
                  }
                }
              }
            } catch (MessageTypeCastException e) {
              System.err.println("A value in the log message did not have the expected type.");
              e.printStackTrace(System.err);
              System.err.println(value.toJson());
            }
          }
          // Set by shutdownNow() in stop(); the loop ends after the current record.
          if (Thread.currentThread().isInterrupted()) {
            break;
          }
        }
      } catch (IOException e) {
        System.err.println("IO error while handling a fluentd connection.");
        e.printStackTrace(System.err);
      } finally {
        // Each resource is closed in its own try so one failure does not leave the others open.
        try {
          unpacker.close();
        } catch (IOException e) {
          System.err.println("IO error closing message unpacker.");
          e.printStackTrace(System.err);
        }
        try {
          response.close();
        } catch (IOException e) {
          System.err.println("IO error closing response packer.");
          e.printStackTrace(System.err);
        }
        try {
          socket.close();
        } catch (IOException e) {
          System.err.println("IO error closing socket.");
          e.printStackTrace(System.err);
        }
      }
    }

    /**
     * Returns def when the key is absent or its value is not a string.
     */
    private static String getValueAsString(Map<Value, Value> recordValueMap,
        Value key, String def) {
      if (recordValueMap.containsKey(key)) {
        Value stringAsValue = recordValueMap.get(key);
        if (stringAsValue.isStringValue()) {
          return stringAsValue.asStringValue().asString();
        }
      }
      return def;
    }

    /**
     * Returns def when the key is absent or its value is not an integer.
     */
    private static long getValueAsLong(Map<Value, Value> recordValueMap,
        Value key, long def) {
      if (recordValueMap.containsKey(key)) {
        Value longAsValue = recordValueMap.get(key);
        if (longAsValue.isIntegerValue()) {
          return longAsValue.asIntegerValue().toLong();
        }
      }
      return def;
    }

    /**
     * Returns def when the key is absent or its value is not an integer.
     */
    private static int getValueAsInt(Map<Value, Value> recordValueMap,
         Value key, int def) {
      if (recordValueMap.containsKey(key)) {
        Value intAsValue = recordValueMap.get(key);
        if (intAsValue.isIntegerValue()) {
          return intAsValue.asIntegerValue().toInt();
        }
      }
      return def;
    }
  }
}
