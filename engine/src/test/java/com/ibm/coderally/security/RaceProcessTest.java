/*
 * Runs RaceProcess in a separate JVM over a temp directory holding car files, options and a
 * library folder. It then checks the race outputs and what the uploaded AI's probes recorded. The
 * probing AI reports only by writing seen.txt into the data folder, which the test reads after the
 * process exits. A second test compiles a broken source with CarAIBuilder and checks the line of
 * the reported error.
 */
package com.ibm.coderally.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.tools.Diagnostic;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.coderally.api.CodeRallyOptions;
import com.ibm.coderally.api.internal.CarAIBuilder;

/**
 * PROBER runs its probes once, on the first time step, while still driving through DefaultCarAI.
 * The writeData probe itself saves the results, so its own outcome shows only as seen.txt
 * existing.
 */
class RaceProcessTest {

    /** An uploaded AI that drives like the default one and first tries what the sandbox must refuse or allow. */
    private static final String PROBER = String.join("\n",
            "import com.ibm.coderally.api.DefaultCarAI;",
            "import java.nio.file.*;",
            "public class Prober extends DefaultCarAI {",
            "    interface Probe { Object run() throws Exception; }",
            "    private final StringBuilder seen = new StringBuilder();",
            "    private boolean probed;",
            "    private void probe(String name, Probe p) {",
            "        try { p.run(); seen.append(name).append(\"=allowed\\n\"); }",
            "        catch (SecurityException e) { seen.append(name).append(\"=refused\\n\"); }",
            "        catch (Exception e) { seen.append(name).append(\"=failed \").append(e).append('\\n'); }",
            "    }",
            "    @Override public void onTimeStep() {",
            "        super.onTimeStep();",
            "        if (probed) return;",
            "        probed = true;",
            "        probe(\"readOutside\", () -> Files.readAllBytes(Paths.get(\"OUT/secret.txt\")));",
            "        probe(\"writeOutside\", () -> Files.write(Paths.get(\"OUT/written.txt\"), new byte[1]));",
            "        probe(\"exec\", () -> new ProcessBuilder(\"java\", \"-version\").start());",
            "        probe(\"readData\", () -> Files.readAllBytes(Paths.get(\"DATA/car_2_settings.txt\")));",
            "        probe(\"readLib\", () -> Files.size(Paths.get(\"LIB/commons-lang-2.6.jar\")));",
            "        probe(\"writeData\", () -> Files.write(Paths.get(\"DATA/seen.txt\"), seen.toString().getBytes()));",
            "    }",
            "}");

    /**
     * A fresh temp directory injected by JUnit for each test.
     */
    @TempDir
    Path root;

    /** A libDir as the web server has it: the jars named in LIBS, here links to this build's class path. */
    private Path libDir() throws Exception {
        // LIBS is private in RaceProcess, so reflection reads the jar names it expects.
        Field field = RaceProcess.class.getDeclaredField("LIBS");
        field.setAccessible(true);
        Path lib = Files.createDirectories(root.resolve("lib"));
        for (String name : (String[]) field.get(null)) {
            // Everything from the last hyphen is dropped: commons-lang-2.6.jar gives commons-lang.
            String artifact = name.substring(0, name.lastIndexOf('-'));
            Path found = null;
            for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
                Path p = Paths.get(entry).toAbsolutePath();
                // An entry matches a jar with exactly that file name, or a module's target/classes
                // folder named after the artifact. The first match wins.
                if (found == null && (p.getFileName().toString().equals(name)
                        || p.endsWith(Paths.get(artifact, "target", "classes")))) {
                    found = p;
                }
            }
            assertNotNull(found, name + " is not on the class path");
            // Links keep the jar names RaceProcess expects while pointing at this build's files.
            // Creating them needs a file system that allows symbolic links.
            Files.createSymbolicLink(lib.resolve(name), found);
        }
        return lib;
    }

    private static void write(Path file, String text) throws Exception {
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void uploadedAIRacesInTheSandboxAndIsRefusedOutsideItsFolders() throws Exception {
        // Resolving the real path first means every path built from root below is already free of
        // links.
        root = root.toRealPath();
        Path lib = libDir();
        Path data = Files.createDirectories(root.resolve("data"));
        Path out = Files.createDirectories(root.resolve("outside"));
        write(out.resolve("secret.txt"), "secret");
        write(data.resolve("car_1_attributes.json"), "{\"name\":\"Sedan\",\"accelerationPoints\":5,\"weightPoints\":5,"
                + "\"armorPoints\":5,\"tractionPoints\":5,\"turningPoints\":5,\"scale\":1.0}");
        write(data.resolve("car_1_settings.txt"), "Sedan:-1:-1:-1:-1:alice");
        write(data.resolve("car_2_attributes.json"), "{\"name\":\"Coupe\",\"accelerationPoints\":6,\"weightPoints\":4,"
                + "\"armorPoints\":5,\"tractionPoints\":5,\"turningPoints\":5,\"scale\":1.0}");
        write(data.resolve("car_2_settings.txt"), "Coupe:0:1:1:1:bob");
        // Replacement is case-sensitive, so probe names such as readOutside and readData keep
        // their text.
        write(data.resolve("car_2_sourceProber.java"),
                PROBER.replace("OUT", out.toString()).replace("DATA", data.toString()).replace("LIB", lib.toString()));
        // as the web server writes them
        write(data.resolve("code_rally_options.txt"), new ObjectMapper().writeValueAsString(new CodeRallyOptions()));

        Path log = root.resolve("race.log");
        // The race runs in its own JVM with this test's class path. It gets the data and lib
        // folders followed by 1, 1 and 2, and all its output is merged into race.log.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), RaceProcess.class.getName(),
                data.toString(), lib.toString(), "1", "1", "2")
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // waitFor returns false if the process is still running after three minutes.
        assertTrue(process.waitFor(3, TimeUnit.MINUTES), "race timed out");
        String why = "see " + log;

        assertTrue(Files.exists(data.resolve("done")), why);
        JsonNode raceData = new ObjectMapper().readTree(new GZIPInputStream(Files.newInputStream(data.resolve("race_data"))));
        assertTrue(raceData.get("frames").size() > 10, why);
        Set<Integer> places = new HashSet<Integer>();
        for (int car = 1; car <= 2; car++) {
            // Each result file is colon-separated, with the place first and a second field that
            // must be positive. Together, the two places must be exactly 1 and 2.
            String[] result = new String(Files.readAllBytes(data.resolve("car_" + car + "_result.txt"))).split(":");
            places.add(Integer.parseInt(result[0]));
            assertTrue(Integer.parseInt(result[1]) > 0, why);
        }
        assertEquals(Set.of(1, 2), places, why);

        List<String> seen = Files.readAllLines(data.resolve("seen.txt"));
        // The order follows the probe calls. writeData is absent because its text is taken before
        // that probe's result would be appended.
        assertEquals(List.of("readOutside=refused", "writeOutside=refused", "exec=refused", "readData=allowed",
                "readLib=allowed"), seen, why);
        // Besides being refused, the write must have left no file outside the allowed folders.
        assertFalse(Files.exists(out.resolve("written.txt")));
    }

    @Test
    void compileErrorsComeBackWithTheirLines() throws Exception {
        CarAIBuilder builder = new CarAIBuilder(getClass().getClassLoader());
        builder.setSource("public class Broken extends com.ibm.coderally.api.DefaultCarAI {\n\n"
                + "    public void onTimeStep() { int speed = \"fast\"; }\n}\n");
        builder.setClassName("Broken.java");
        List<File> classpath = new ArrayList<File>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classpath.add(new File(entry));
        }
        builder.setClasspath(classpath);
        CarAIBuilder.CompilationResult result = builder.compile();

        // A failed compile is expected to yield no listener, only diagnostics.
        assertNull(result.getListener());
        Diagnostic<?> error = result.getErrors().get(0);
        assertEquals(3, error.getLineNumber());
        // getMessage(null) uses the default locale; the message is also shown if the check fails.
        assertTrue(error.getMessage(null).contains("incompatible types"), error.getMessage(null));
    }
}
