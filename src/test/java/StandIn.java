import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the device stand-in, as the README starts it, on a copy of its shipped data, and counts the
 * connections it reports.
 */
class StandIn {

    final Path          data;
    final AtomicInteger connections = new AtomicInteger();
    private Process     process;

    StandIn() throws IOException {
        // A temporary copy, so Set never touches the shipped stubs/device.properties.
        data = Files.createTempFile("device", ".properties");
        Files.copy(Path.of("stubs/device.properties"), data, StandardCopyOption.REPLACE_EXISTING);
    }

    void Start() throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        process = new ProcessBuilder(java, "stubs/DeviceStandIn.java", data.toString())
                .redirectErrorStream(true).start();
        CountDownLatch listening = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = out.readLine()) != null; ) {
                    System.out.println("stand-in: " + line);
                    if (line.startsWith("Listening"))
                        listening.countDown();
                    // Each line starting with "Connection" is counted as one accepted connection;
                    // tests compare this count to detect reconnects.
                    if (line.startsWith("Connection"))
                        connections.incrementAndGet();
                }
            } catch (IOException e) {
            }
        });
        // Daemon, so this reader never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        if (!listening.await(30, TimeUnit.SECONDS))
            throw new IllegalStateException("the device stand-in did not start");
    }

    void Stop() throws InterruptedException {
        if (process != null) {
            process.destroy();
            // Waiting for the process to exit lets a following Start bind port 502 again.
            process.waitFor();
        }
    }

    /** Sets key to value in the data file, or removes it when value is null. */
    void Set(String key, String value) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(data))
            if (!line.startsWith(key + " ="))
                lines.add(line);
        if (value != null)
            lines.add(key + " = " + value);
        // The new file is written in the same directory and moved over the old one atomically, so
        // a request never reads a half-written file.
        Path next = Files.createTempFile(data.getParent(), "device", ".properties");
        Files.write(next, lines);
        Files.move(next, data, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
