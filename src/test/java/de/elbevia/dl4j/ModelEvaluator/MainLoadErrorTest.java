/*
 * Checks that Main, given a model zip with no classes.json inside, still answers the >info
 * command, reporting the model as not loaded with one error naming the zip's path.
 */
package de.elbevia.dl4j.ModelEvaluator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Its own class: Main's status is static, and Surefire gives each test class a fresh JVM. */
class MainLoadErrorTest {
    @TempDir
    File dir;

    @Test
    void reportsZipWithoutClassesAsError() throws Exception {
        File zip = Fixtures.model(dir, "bare.zip", null);

        String out = Fixtures.run(Main::main, Fixtures.input(">info"), zip.getPath());

        // The status JSON is taken as the text from the first { to the last }, skipping the
        // markers printed around it.
        JSONObject status = new JSONObject(out.substring(out.indexOf('{'), out.lastIndexOf('}') + 1));
        assertFalse(status.getBoolean("Loaded"));
        JSONArray error = status.getJSONArray("Error");
        assertEquals(1, error.length());
        assertTrue(error.getString(0).contains("no classes.json found for " + zip.getPath()), error.toString());
    }
}
