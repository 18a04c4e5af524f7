/*
 * Tests MainOld, which takes the model and a separate class-name JSON file through -model and
 * -classes and reads image paths from standard input. One test checks the printed ranking; the
 * other checks that a missing class file ends the run before any input is read.
 */
package de.elbevia.dl4j.ModelEvaluator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainOldTest {
    @TempDir
    File dir;

    @Test
    void namesResultsFromClassesFile() throws Exception {
        File model = Fixtures.model(dir, "model.zip", null);
        File classes = new File(dir, "names.json");
        Files.write(classes.toPath(), "[\"cold\",\"mild\",\"warm\"]".getBytes(StandardCharsets.UTF_8));
        File orange = Fixtures.image(dir, "orange.png", new Color(255, 128, 0));

        String out = Fixtures.run(MainOld::main, Fixtures.input(orange.getPath()), "-model", model.getPath(),
                "-classes", classes.getPath());

        // Class 2 follows red and is named warm here, so orange ranks warm, mild, cold, with the
        // highest result printed first.
        assertTrue(Pattern.matches("\\*\\*\\*Start Result\\*\\*\\*\nwarm : [0-9.]+ %\nmild : [0-9.]+ %\n"
                + "cold : [0-9.]+ %\n\\*\\*\\*End Result\\*\\*\\*\n\n", out), out);
    }

    @Test
    void endsBeforeInputWithoutClassesFile() throws Exception {
        File model = Fixtures.model(dir, "model.zip", null);
        ByteArrayInputStream stdin = Fixtures.input("any.png");
        int before = stdin.available();

        String out = Fixtures.run(MainOld::main, stdin, "-model", model.getPath(), "-classes",
                new File(dir, "missing.json").getPath());

        assertEquals("", out);
        // An unchanged available() shows that no byte of standard input was consumed.
        assertEquals(before, stdin.available());
    }
}
