/*
 * Starts a Fluentd in this JVM before each test, writing to a temporary log and port file, and
 * stops it afterwards. The static helpers connect through the port file, pack msgpack values onto
 * the socket, build [tag, time, record] messages and poll the log until enough lines appear.
 * FluentdMainTest reuses the same helpers. Expected lines take the form
 * timestamp|source|pid|level|> msg.
 */
package com.drarinex.fluentd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.msgpack.value.ValueFactory.newArray;
import static org.msgpack.value.ValueFactory.newInteger;
import static org.msgpack.value.ValueFactory.newMap;
import static org.msgpack.value.ValueFactory.newString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;

/** A receiver embedded in this JVM, fed by a msgpack client on loopback. */
class FluentdTest {
  @TempDir Path dir;
  private Path logFile;
  private Path portFile;
  private Fluentd fluentd;

  @BeforeEach
  void startReceiver() throws Exception {
    logFile = dir.resolve("fluentd.log");
    portFile = dir.resolve("fluentd.port");
    fluentd = new Fluentd(logFile.toString(), portFile.toString());
    // Tests connect right after this returns, so start() must already be listening and have
    // written the port file.
    fluentd.start();
  }

  @AfterEach
  void stopReceiver() throws Exception {
    fluentd.stop();
  }

  /** Connects as a client does: to the port that the port file names. */
  static Socket connect(Path portFile) throws IOException {
    // parseInt throws NumberFormatException if the file does not yet hold only digits, so callers
    // must wait for the port to be written first.
    int port = Integer.parseInt(Files.readString(portFile));
    return new Socket(InetAddress.getLoopbackAddress(), port);
  }

  static void send(Socket client, Value... messages) throws IOException {
    // A new packer is made on each call, and the flush at the end pushes its buffered bytes onto
    // the socket. Without it, messages could sit unsent while the test waits on the log.
    MessagePacker packer = MessagePack.newDefaultPacker(client.getOutputStream());
    for (Value message : messages) {
      packer.packValue(message);
    }
    packer.flush();
  }

  /** A message [tag, time, record]. */
  static Value entry(Value record) {
    // The fixed time here does not reach the log. Lines built from records without a timestamp
    // field show epoch zero, so the printed time comes from the record.
    return newArray(newString("app.log"), newInteger(1700000000L), record);
  }

  /** Waits until the log holds at least n lines, then returns them all. */
  static List<String> awaitLines(Path logFile, int n) throws Exception {
    long deadline = System.currentTimeMillis() + 10_000;
    // The first read happens at once and Files.readAllLines throws if the file is missing, so the
    // log must exist by the time this is called.
    List<String> lines = Files.readAllLines(logFile);
    // After 10 seconds the lines are returned even if fewer than n arrived, so assertEquals shows
    // what was actually logged.
    while (lines.size() < n && System.currentTimeMillis() < deadline) {
      Thread.sleep(50);
      lines = Files.readAllLines(logFile);
    }
    return lines;
  }

  @Test
  void recordFieldsAndTheirDefaultsMakeLogLines() throws Exception {
    try (Socket client = connect(portFile)) {
      send(client,
        entry(newMap(
          newString("msg"), newString("disk full"),
          newString("level"), newString("INFO"),
          newString("timestamp"), newInteger(1700000000123L),
          newString("source"), newString("analyzer"),
          newString("pid"), newInteger(4242))),
        entry(ValueFactory.emptyMap()),
        entry(newMap(newString("msg"), newString("typed"), newString("pid"), newString("17"))));
      // The timestamp 1700000000123 is in milliseconds and keeps its .123 fraction, and level INFO
      // is written as info. An empty map gives "(empty)" with every default. The pid given as the
      // string "17" is logged as 0, not parsed.
      assertEquals(List.of(
          "2023-11-14T22:13:20.123Z|analyzer|4242|info|> disk full",
          "1970-01-01T00:00:00.000Z|unknown|0|none|> (empty)",
          "1970-01-01T00:00:00.000Z|unknown|0|none|> typed"),
        awaitLines(logFile, 3));
    }
  }

  @Test
  void chunkInOptionsIsAcknowledged() throws Exception {
    try (Socket client = connect(portFile)) {
      Value record = newMap(newString("msg"), newString("hello"));
      // The fourth element is an options map. The first message's map is empty, so only the second
      // one, with chunk c2, asks for an ack.
      send(client,
        newArray(newString("app.log"), newInteger(0), record, ValueFactory.emptyMap()),
        newArray(newString("app.log"), newInteger(0), record,
          newMap(newString("chunk"), newString("c2"))));
      // The first reply answers the second message: the one without a chunk got none.
      MessageUnpacker reply = MessagePack.newDefaultUnpacker(client.getInputStream());
      assertEquals(newMap(newString("ack"), newString("c2")), reply.unpackValue());
      // Both messages are logged, whether or not they asked for an ack.
      assertEquals(2, awaitLines(logFile, 2).size());
    }
  }

  @Test
  void badMessagesAreReportedAndTheConnectionGoesOn() throws Exception {
    PrintStream stderr = System.err;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    // System.err is replaced for the whole JVM so the receiver's reports can be captured. The
    // finally block restores it even when an assert fails.
    System.setErr(new PrintStream(captured, true, "UTF-8"));
    try (Socket client = connect(portFile)) {
      // The two-element array breaks the 3-or-4 arity rule and the string record breaks the map
      // type. The third message must still be logged on the same connection.
      send(client,
        newArray(newString("app.log"), newInteger(0)),
        entry(newString("not a map")),
        entry(newMap(newString("msg"), newString("still here"))));
      assertEquals(List.of("1970-01-01T00:00:00.000Z|unknown|0|none|> still here"),
        awaitLines(logFile, 1));
    } finally {
      System.setErr(stderr);
    }
    String reported = captured.toString("UTF-8");
    assertTrue(reported.contains("Expected 3 or 4 but got 2"), reported);
    assertTrue(reported.contains("did not have the expected type"), reported);
  }

  @Test
  void stopEndsWaitForAndASecondStopDoesNothing() throws Exception {
    // start() has returned: the port file is written and the receiver accepts connections.
    connect(portFile).close();
    Thread waiter = new Thread(() -> {
      try {
        // waitFor blocks until the receiver stops. A checked exception is wrapped because Runnable
        // cannot throw one.
        fluentd.waitFor();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    waiter.start();
    // The preemptive timeout aborts after 30 seconds, so a stop that fails to release waitFor
    // fails the test rather than hanging.
    assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
      fluentd.stop();
      waiter.join();
    });
    // This second stop, and the one in @AfterEach, must return without throwing.
    fluentd.stop();
  }
}
