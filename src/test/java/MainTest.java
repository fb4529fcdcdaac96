/*
 * Tests the launcher by reaching Main's private methods, fields and nested classes through
 * reflection, against an HTTP server on a free loopback port. The server answers from the shared
 * served map and counts GETs in fetches. It starts once, before any test, and sets
 * launcher.baseUrl before Main is first used. Each test then resets both maps so that world 1's
 * jar and its SHA-256 text are published. Swing work runs on the event thread through onEdt, and
 * the end-to-end tests start LaunchDriver in a child JVM whose home is the temp directory, then
 * check its exit code, its log and the files it leaves.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/* -------------------------------------------------------------------------
   The launcher's jobs, through Main's own private members (by reflection),
   against a download host that the test serves on 127.0.0.1. Needs a display.
   ------------------------------------------------------------------------- */
class MainTest {

    /**
     * Body of the world 1 jar; publishWorldOne serves its hash, so a download matches unless a
     * test overrides the .txt entry.
     */
    private static final byte[] CLIENT = "world one client".getBytes(StandardCharsets.UTF_8);

    private static HttpServer host;
    /**
     * Maps a request path, without its leading slash, to the body served; concurrent because the
     * server's own thread reads it while tests write it.
     */
    private static final Map<String, byte[]> served = new ConcurrentHashMap<String, byte[]>();
    /**
     * Counts only GETs that found a body, so HEAD requests and 404s leave it unchanged.
     */
    private static final Map<String, Integer> fetches = new ConcurrentHashMap<String, Integer>();

    /**
     * A fresh directory for each test, used as the install folder and as the child JVM's home.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startHost() throws IOException {
        // Port 0 lets the system pick a free port, and baseUrl reads it back; a backlog of 0 means
        // the system default.
        host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                // getPath excludes the query, so a request for Thoros-World-1.jar?raw=true looks
                // up Thoros-World-1.jar.
                String name = ex.getRequestURI().getPath().substring(1);
                byte[] body = served.get(name);
                boolean get = ex.getRequestMethod().equals("GET");
                if (body == null) {
                    ex.sendResponseHeaders(404, -1);
                } else {
                    // A length of -1 sends no body, so a HEAD request gets status 200 and headers
                    // only, while a GET declares the exact body length.
                    ex.sendResponseHeaders(200, get ? body.length : -1);
                    if (get) {
                        fetches.put(name, fetches.getOrDefault(name, 0) + 1);
                        ex.getResponseBody().write(body);
                    }
                }
                // Closing ends the exchange; without it, the client would wait on 404 and HEAD
                // replies too.
                ex.close();
            }
        });
        host.start();
        // Main reads its download host once, when the class is first used
        System.setProperty("launcher.baseUrl", baseUrl());
    }

    @AfterAll
    static void stopHost() {
        host.stop(0);
    }

    @BeforeEach
    void publishWorldOne() throws Exception {
        // Both maps are static and outlive a test, so clearing them keeps fetch counts and
        // overridden hashes from leaking into the next test.
        served.clear();
        fetches.clear();
        served.put("Thoros-World-1.jar", CLIENT);
        // The published hash is lowercase hex followed by a newline, as a text file would hold it.
        served.put("Thoros-World-1.txt", (sha256(CLIENT) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /* ---------------------------------------------------------------------
       Choose a world
       --------------------------------------------------------------------- */
    @Test
    void selectRecordsTheWorldReleasesTheLatchAndClosesTheWindow() throws Exception {
        final CountDownLatch latch = new CountDownLatch(1);
        // Nested classes are found by their binary name, Outer$Inner; the selector's constructor
        // takes the latch it must release.
        final Constructor<?> selector = Class.forName("Main$WorldSelector").getDeclaredConstructor(CountDownLatch.class);
        selector.setAccessible(true);
        JDialog window = onEdt(new Callable<JDialog>() {
            @Override
            public JDialog call() throws Exception {
                JDialog w = (JDialog) selector.newInstance(latch);
                w.setVisible(true);
                // Index 1 is the second Select button in layout order, which the assertion below
                // expects to record WORLD2.
                LaunchDriver.buttons(w, "Select").get(1).doClick();
                return w;
            }
        });
        assertEquals("WORLD2", String.valueOf(staticField("chosenWorld").get(null)));
        assertEquals(0, latch.getCount());
        // isDisplayable turns false once the window has been disposed, not merely hidden.
        assertFalse(window.isDisplayable());
    }

    @Test
    void closingTheWorldWindowReleasesTheLatchWithNoWorld() throws Exception {
        final CountDownLatch latch = new CountDownLatch(1);
        final Constructor<?> selector = Class.forName("Main$WorldSelector").getDeclaredConstructor(CountDownLatch.class);
        selector.setAccessible(true);
        // chosenWorld is static and may still hold the previous test's choice, so it is cleared to
        // make the null check meaningful.
        staticField("chosenWorld").set(null, null);
        JDialog window = onEdt(new Callable<JDialog>() {
            @Override
            public JDialog call() throws Exception {
                JDialog w = (JDialog) selector.newInstance(latch);
                w.setVisible(true);
                // Delivers the same event the title bar's close box would, with no user present.
                w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
                return w;
            }
        });
        assertEquals(null, staticField("chosenWorld").get(null));
        assertEquals(0, latch.getCount());
        assertFalse(window.isDisplayable());
    }

    /* ---------------------------------------------------------------------
       Install the world jar
       --------------------------------------------------------------------- */
    @Test
    void worldJarIsFetchedWhenMissingOrTamperedAndKeptWhenItMatches() throws Exception {
        // The first install downloads the jar (1 fetch), the second finds a matching hash and
        // keeps it (still 1), and after tampering the third fetches again (2) and restores the
        // bytes.
        Path jar = dir.resolve("Windows_tc.jar");
        installWorldOne();
        assertArrayEquals(CLIENT, Files.readAllBytes(jar));
        installWorldOne();
        assertEquals(1, fetches.get("Thoros-World-1.jar"));
        Files.write(jar, "tampered".getBytes(StandardCharsets.UTF_8));
        installWorldOne();
        assertEquals(2, fetches.get("Thoros-World-1.jar"));
        assertArrayEquals(CLIENT, Files.readAllBytes(jar));
    }

    @Test
    void worldJarThatFailsThePublishedHashIsDeleted() throws Exception {
        // The hash of the single byte 1 cannot match CLIENT, so verification of the downloaded jar
        // fails.
        served.put("Thoros-World-1.txt", sha256(new byte[] {1}).getBytes(StandardCharsets.UTF_8));
        IOException e = assertThrows(IOException.class, new org.junit.jupiter.api.function.Executable() {
            @Override
            public void execute() throws Throwable {
                installWorldOne();
            }
        });
        assertTrue(e.getMessage().startsWith("Downloaded jar failed checksum verification"));
        assertFalse(Files.exists(dir.resolve("Windows_tc.jar")));
    }

    /* ---------------------------------------------------------------------
       Provide the runtime
       --------------------------------------------------------------------- */
    @Test
    void runtimeIsDownloadedAndUnpackedIntoItsFolder() throws Exception {
        // A one-entry zip whose file must land under Windows_idx after download and unpacking;
        // only dir is passed, so Main picks the file and folder names.
        served.put("jdk11_bundle.zip", zip("bin/java.exe", "#!/bin/sh\n"));
        call("downloadJDK11", dir);
        call("unzipJDK11", dir);
        assertEquals("#!/bin/sh\n", Files.readString(dir.resolve("Windows_idx/bin/java.exe")));
        assertEquals(true, call("isJDKUnzippedValid", dir));
    }

    @Test
    void runtimeEntryThatClimbsOutOfItsFolderIsRefused() throws Exception {
        // Written straight to disk to skip the download; the entry ../x, resolved against the
        // extraction folder, would land at dir/x.
        Files.write(dir.resolve("Windows.zip"), zip("../x", "outside"));
        IOException e = assertThrows(IOException.class, new org.junit.jupiter.api.function.Executable() {
            @Override
            public void execute() throws Throwable {
                call("unzipJDK11", dir);
            }
        });
        assertTrue(e.getMessage().startsWith("Bad zip entry"));
        assertFalse(Files.exists(dir.resolve("x")));
    }

    /* ---------------------------------------------------------------------
       Show progress
       --------------------------------------------------------------------- */
    @Test
    void downloadMovesTheProgressWindowToItsLastStep() throws Exception {
        final Constructor<?> progress = Class.forName("Main$ProgressDialog").getDeclaredConstructor(java.awt.Image.class);
        progress.setAccessible(true);
        JWindow window = onEdt(new Callable<JWindow>() {
            @Override
            public JWindow call() throws Exception {
                // Wrapping null in an Object array keeps varargs from taking null as the whole
                // argument array.
                return (JWindow) progress.newInstance(new Object[] {null});
            }
        });
        // Installing the window into Main's static field makes ensureAppJar report to it; the
        // finally block clears it so later tests never update a disposed window.
        staticField("progressDialog").set(null, window);
        try {
            installWorldOne();
            // An empty job queued behind any progress updates already posted; waiting for it
            // ensures those updates ran before the bar is read.
            onEdt(new Callable<Void>() {
                @Override
                public Void call() {
                    return null;
                }
            });
            assertEquals(40, ((JProgressBar) field(window, "progressBar")).getValue());
            assertTrue(((JLabel) field(window, "messageLabel")).getText().contains("Jar downloaded ✓"));
        } finally {
            staticField("progressDialog").set(null, null);
            window.dispose();
        }
    }

    /* ---------------------------------------------------------------------
       Launch the world, and the critical error, from the program's own start
       --------------------------------------------------------------------- */
    @Test
    void selectedWorldIsLaunchedWithThisSystemsJavaOffWindows() throws Exception {
        // A shell script named java in dir/bin, first on the child's PATH; it records its
        // arguments and exits 7, so an exit code of 7 from the launcher shows this script was run.
        Path runtime = Files.writeString(Files.createDirectories(dir.resolve("bin")).resolve("java"),
                "#!/bin/sh\necho \"$@\" > " + dir.resolve("args.txt") + "\nexit 7\n");
        runtime.toFile().setExecutable(true);
        assertEquals(7, runLauncher());
        Path jar = dir.resolve(".thoroslauncher/Windows_tc.jar");
        assertEquals("-jar " + jar, Files.readString(dir.resolve("args.txt")).trim());
        assertArrayEquals(CLIENT, Files.readAllBytes(jar));
    }

    @Test
    void criticalErrorIsShownBeforeTheLauncherCleansUpAndExits() throws Exception {
        // Same unmatched hash as above, but through the real program: it must exit 1, log the
        // dialog text that LaunchDriver printed, and remove its install folder.
        served.put("Thoros-World-1.txt", sha256(new byte[] {1}).getBytes(StandardCharsets.UTF_8));
        assertEquals(1, runLauncher());
        assertTrue(Files.readString(dir.resolve("launcher.log"))
                .contains("Error dialog: Critical error:\nDownloaded jar failed checksum verification"));
        assertFalse(Files.exists(dir.resolve(".thoroslauncher")));
    }

    @Test
    void criticalErrorBeforeTheProgressWindowShowsIsShownToo() throws Exception {
        // A plain file where the launcher's folder should be makes the run fail early, before the
        // progress window appears.
        Files.createFile(dir.resolve(".thoroslauncher"));
        assertEquals(1, runLauncher());
        assertTrue(Files.readString(dir.resolve("launcher.log")).contains("Error dialog: Critical error:\n"));
    }

    /* ---------------------------------------------------------------------
       Helpers
       --------------------------------------------------------------------- */
    private static String baseUrl() {
        return "http://127.0.0.1:" + host.getAddress().getPort() + "/";
    }

    private void installWorldOne() throws Exception {
        call("ensureAppJar", dir, baseUrl() + "Thoros-World-1.jar?raw=true",
                baseUrl() + "Thoros-World-1.txt?raw=true", "Windows_tc.jar");
    }

    /** Runs LaunchDriver in a child JVM with dir as its home and dir/bin first on its PATH; returns its exit code. */
    private int runLauncher() throws Exception {
        // The child reuses this JVM's java and class path so that LaunchDriver and Main resolve,
        // with user.home set to dir so that installs go under it.
        ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + dir,
                "-Dlauncher.baseUrl=" + baseUrl(), "LaunchDriver");
        pb.environment().put("PATH", dir.resolve("bin") + File.pathSeparator + System.getenv("PATH"));
        // stdout and stderr go into one log, which the tests search for LaunchDriver's Error
        // dialog line.
        pb.redirectErrorStream(true).redirectOutput(dir.resolve("launcher.log").toFile());
        Process p = pb.start();
        // Caps the run at 60 seconds; on timeout the child is killed and the failure carries its
        // log.
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("launcher did not end:\n" + Files.readString(dir.resolve("launcher.log")));
        }
        return p.exitValue();
    }

    /**
     * Invokes the first declared method with that name as a static method, ignoring overloads, and
     * unwraps InvocationTargetException so assertThrows sees the real IOException.
     */
    private static Object call(String name, Object... args) throws Exception {
        for (Method m : Main.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                try {
                    return m.invoke(null, args);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field staticField(String name) throws Exception {
        Field f = Main.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static <T> T onEdt(Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<T>(job);
        SwingUtilities.invokeLater(task);
        // get blocks until the job has run on the event thread, and rethrows its failure wrapped
        // in ExecutionException.
        return task.get();
    }

    private static String sha256(byte[] data) throws Exception {
        // Lowercase hex of the SHA-256 digest, 64 characters.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    private static byte[] zip(String entry, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry(entry));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        // Closing writes the zip's central directory, which must be in the buffer before
        // toByteArray.
        zip.close();
        return bytes.toByteArray();
    }
}
