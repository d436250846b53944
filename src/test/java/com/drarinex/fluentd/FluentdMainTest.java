/*
 * Runs the receiver's main() in a separate JVM so that exit codes, environment handling and signal
 * shutdown can be checked from outside. startMain builds the child from the current java.home and
 * class path and sends its combined output to one file, and finish waits for the exit and reads
 * that file back. The first test finds the listening port through the port file and logs a record
 * with FluentdTest's client helpers. The second test starts three children in turn, one per bad
 * configuration.
 */
package com.drarinex.fluentd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.msgpack.value.ValueFactory.newMap;
import static org.msgpack.value.ValueFactory.newString;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** main() in a child JVM, started with its environment variables. */
class FluentdMainTest {
  @TempDir Path dir;

  /** Starts main with these variables; its output goes to main.out, replacing the last run's. */
  private Process startMain(Map<String, String> env) throws Exception {
    ProcessBuilder pb = new ProcessBuilder(
      System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
      "-cp", System.getProperty("java.class.path"), Fluentd.class.getName());
    // Both variables are removed before the test's own are added, so values inherited from the
    // parent JVM cannot leak into a case meant to leave one of them unset.
    pb.environment().remove("DRARINEX_OUTPUT");
    pb.environment().remove("DRARINEX_FLUENTD_PORT_FILE");
    pb.environment().putAll(env);
    // Merging stderr into stdout puts main's error text into main.out, where the asserts look for
    // it. Each start truncates that file, so finish must read it before the next child starts.
    return pb.redirectErrorStream(true).redirectOutput(dir.resolve("main.out").toFile()).start();
  }

  /** Waits for the child to exit and returns its output. */
  private String finish(Process child) throws Exception {
    // waitFor with a timeout returns false while the child still runs, so a main that never exits
    // fails here instead of hanging the build.
    assertTrue(child.waitFor(30, TimeUnit.SECONDS), "main did not exit");
    return Files.readString(dir.resolve("main.out"));
  }

  @Test
  void mainWritesThePortLogsRecordsAndStopsOnSigterm() throws Exception {
    Path logFile = dir.resolve("fluentd.log");
    Path portFile = dir.resolve("fluentd.port");
    // Non-numeric content makes the loop below wait until main has overwritten the file with a
    // port number, rather than reading an old value.
    Files.writeString(portFile, "stale");
    Process child = startMain(Map.of(
      "DRARINEX_OUTPUT", logFile.toString(), "DRARINEX_FLUENTD_PORT_FILE", portFile.toString()));
    // If 20 seconds pass, the loop just ends and connect then fails parsing the port.
    long deadline = System.currentTimeMillis() + 20_000;
    while (!Files.readString(portFile).matches("[0-9]+") && System.currentTimeMillis() < deadline) {
      Thread.sleep(50);
    }
    try (Socket client = FluentdTest.connect(portFile)) {
      FluentdTest.send(client, FluentdTest.entry(newMap(newString("msg"), newString("from main"))));
      // The record carries only msg, so every other field takes its default: epoch zero, unknown
      // source, pid 0 and level none.
      assertEquals(List.of("1970-01-01T00:00:00.000Z|unknown|0|none|> from main"),
        FluentdTest.awaitLines(logFile, 1));
    }
    // destroy() asks the child to terminate, which is SIGTERM on Unix. main must then run its stop
    // path and print both messages checked below.
    child.destroy();
    String out = finish(child);
    assertTrue(out.contains("Stopping cov-internal-fluentd instance..."), out);
    assertTrue(out.contains("cov-internal-fluentd instance stopped."), out);
  }

  @Test
  void missingVariablesAndAnUnusableLogPathEndMain() throws Exception {
    Process noOutput = startMain(Map.of("DRARINEX_FLUENTD_PORT_FILE", dir.resolve("p").toString()));
    String out = finish(noOutput);
    assertEquals(2, noOutput.exitValue());
    assertTrue(out.contains("DRARINEX_OUTPUT must specify a path to log to."), out);

    Process noPortFile = startMain(Map.of("DRARINEX_OUTPUT", dir.resolve("l").toString()));
    out = finish(noPortFile);
    assertEquals(2, noPortFile.exitValue());
    assertTrue(out.contains("DRARINEX_FLUENTD_PORT_FILE must specify a path"), out);

    // The parent directory "missing" does not exist, so the log cannot be opened. That gives exit
    // code 4 and the unhandled-exception text, not the code 2 of a missing variable.
    Process badLog = startMain(Map.of(
      "DRARINEX_OUTPUT", dir.resolve("missing").resolve("l").toString(),
      "DRARINEX_FLUENTD_PORT_FILE", dir.resolve("p").toString()));
    out = finish(badLog);
    assertEquals(4, badLog.exitValue());
    assertTrue(out.contains("hit an unhandled exception"), out);
  }
}
