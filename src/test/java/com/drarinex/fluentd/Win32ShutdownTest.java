package com.drarinex.fluentd;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * On Windows, start() runs $DRARINEX_BIN/cov-internal-await-win-shutdown-signal (Surefire
 * points DRARINEX_BIN at stubs/, whose stand-in exits 0 on SIGTERM) and stops when it exits.
 */
class Win32ShutdownTest {
  private static final String HELPER = "cov-internal-await-win-shutdown-signal";

  @Test
  void helperExitStopsTheReceiver(@TempDir Path dir) throws Exception {
    // The JDK picks its socket and process classes by os.name: load them before it changes.
    new ServerSocket(0, 1, InetAddress.getLoopbackAddress()).close();
    new ProcessBuilder("true").start().waitFor();
    Fluentd fluentd = new Fluentd(dir.resolve("l").toString(), dir.resolve("p").toString());
    String osName = System.getProperty("os.name");
    System.setProperty("os.name", "Windows 10");
    try {
      fluentd.start();
    } finally {
      System.setProperty("os.name", osName);
    }
    ProcessHandle helper = null;
    long deadline = System.currentTimeMillis() + 10_000;
    while (helper == null && System.currentTimeMillis() < deadline) {
      helper = ProcessHandle.current().children()
        .filter(p -> p.info().commandLine().orElse("").contains(HELPER))
        .findFirst().orElse(null);
      Thread.sleep(50);
    }
    assertNotNull(helper, "start() did not run " + HELPER);
    helper.destroy();
    assertTimeoutPreemptively(Duration.ofSeconds(30), fluentd::waitFor);
  }
}
