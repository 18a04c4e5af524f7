/*
 * Tests Main, which takes model zips carrying their own classes.json as arguments and reads image
 * paths and >commands line by line from standard input. The tests cover ranking with two models,
 * the >info status and unknown commands, a run with no models, and formatSize.
 */
package de.elbevia.dl4j.ModelEvaluator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
    @TempDir
    File dir;

    /** The part of a result block for one model: its classes in the order printed. */
    private static String section(String model, String... classes) {
        StringBuilder sb = new StringBuilder("=== Model: " + model + " ===\n");
        for (String c : classes) {
            // Each percentage is matched loosely, so only the names and their order are checked.
            sb.append(c).append(" : [0-9.]+ %\n");
        }
        return sb.toString();
    }

    @Test
    void classifiesEachImageWithEveryModel() throws Exception {
        File m1 = Fixtures.model(dir, "m1.zip", "[\"blue\",\"green\",\"red\"]");
        File m2 = Fixtures.model(dir, "m2.zip", "[\"sky\",\"grass\",\"fire\"]");
        File orange = Fixtures.image(dir, "orange.png", new Color(255, 128, 0));
        File teal = Fixtures.image(dir, "teal.png", new Color(0, 128, 255));
        File text = new File(dir, "notes.png");
        Files.write(text.toPath(), "no image".getBytes(StandardCharsets.UTF_8));

        // The lines are orange, a text file named .png, teal, a blank line and orange again; the
        // expected output holds only two blocks, so the unreadable file prints nothing and reading
        // stops at the blank line before the last orange.
        String out = Fixtures.run(Main::main, Fixtures.input(orange.getPath(), text.getPath(), teal.getPath(), "",
                orange.getPath()), m1.getPath(), m2.getPath());

        // Sections are numbered 1 and 2 in argument order; orange (255, 128, 0) ranks the red
        // class first and teal (0, 128, 255) the blue one.
        String expected = "\\*\\*\\*Start Result\\*\\*\\*\n" + section("1", "red", "green", "blue")
                + section("2", "fire", "grass", "sky") + "\\*\\*\\*End Result\\*\\*\\*\n\n"
                + "\\*\\*\\*Start Result\\*\\*\\*\n" + section("1", "blue", "green", "red")
                + section("2", "sky", "grass", "fire") + "\\*\\*\\*End Result\\*\\*\\*\n\n";
        assertTrue(Pattern.matches(expected, out), out);
    }

    @Test
    void reportsStatusAndRefusesUnknownCommands() throws Exception {
        File m1 = Fixtures.model(dir, "m1.zip", "[\"blue\",\"green\",\"red\"]");

        String out = Fixtures.run(Main::main, Fixtures.input(">info", ">foo"), m1.getPath());

        // The dot in the group does not match a newline, so the status JSON must sit on one line
        // between the markers.
        Matcher info = Pattern.compile("\\*\\*\\*Start Info\\*\\*\\*\n(.*)\n\\*\\*\\*End Info\\*\\*\\*\n").matcher(out);
        assertTrue(info.find(), out);
        JSONObject status = new JSONObject(info.group(1));
        assertTrue(status.getBoolean("Loaded"));
        assertTrue(status.getJSONArray("Error").isEmpty());
        assertTrue(out.contains("ERROR Unknown command: >foo\n"), out);
    }

    @Test
    void readsNoInputWithoutModels() {
        ByteArrayInputStream stdin = Fixtures.input(">info");
        int before = stdin.available();

        String out = Fixtures.run(Main::main, stdin);

        // With no model arguments, main prints nothing and, as available() shows, reads no input.
        assertEquals("", out);
        assertEquals(before, stdin.available());
    }

    @Test
    void formatsSizesInStepsOfThousand() {
        Locale locale = Locale.getDefault();
        // The default locale is JVM-wide and sets the decimal separator, so it is fixed to English
        // here and restored in finally.
        Locale.setDefault(Locale.ENGLISH);
        try {
            assertEquals("999 B", Main.formatSize(999));
            assertEquals("1 kB", Main.formatSize(1000));
            assertEquals("1.5 MB", Main.formatSize(1500000));
            assertEquals("-2.5 GB", Main.formatSize(-2500000000L));
            assertEquals("0 B", Main.formatSize(0));
            // Long.MAX_VALUE, about 9.223 times 10^18, reaches EB with three decimals, while
            // 1500000 shows trailing zeros dropped as 1.5.
            assertEquals("9.223 EB", Main.formatSize(Long.MAX_VALUE));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
