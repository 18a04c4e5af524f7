/*
 * Loads one or more model archives named on the command line, each paired with the class labels
 * from its own classes.json, then serves requests read line by line from standard input. Lines
 * starting with ">" are commands answered from the shared info object. Any other non-blank line is
 * an image path; each loaded model classifies it, and the results are printed between start and
 * end markers. Load failures are recorded in info rather than ending the process, so input is
 * still served with whatever models loaded before the failure.
 */
package de.elbevia.dl4j.ModelEvaluator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.datavec.image.loader.NativeImageLoader;
import org.deeplearning4j.nn.graph.ComputationGraph;
import org.json.JSONArray;
import org.json.JSONObject;
import org.nd4j.linalg.api.ndarray.INDArray;
import org.nd4j.linalg.dataset.api.preprocessor.DataNormalization;
import org.nd4j.linalg.dataset.api.preprocessor.ImagePreProcessingScaler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {
    private static final Logger log = LoggerFactory.getLogger(Main.class);

    /**
     * Every image is resized to this size, with three colour channels, before inference.
     */
    public static final int WIDTH = 224;
    public static final int HEIGHT = 224;
    public static final int CHANNELS = 3;
    /**
     * Status object shared by main (start time, load flag, errors) and handleCommand (OS, memory),
     * printed whole on ">info"; Error collects load failures as strings.
     */
    private static JSONObject info = new JSONObject("  {                                \n" + "      \"Version\": \"1.0\",        \n"
            + "      \"OS\": \"\",                \n" + "      \"Memory\": \"\",            \n"
            + "      \"Process start\": \"\",     \n" + "      \"Loaded\": false,           \n"
            + "      \"Error\": []                \n" + "  }                                \n");

    /**
     * Prints one result block per image, with one section per model, numbered from 1 in load
     * order; classesList.get(i) must belong to models.get(i).
     */
    private static void detect(List<ComputationGraph> models, List<String[]> classesList, File file) throws IOException {
        log.info("loading image " + file);
        NativeImageLoader loader = new NativeImageLoader(WIDTH, HEIGHT, CHANNELS);
        INDArray image;
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            image = loader.asMatrix(fileInputStream);
        }

        // Scales pixel values into [0,1] in place; the same scaled array is then fed to every
        // model, so scaling happens only once.
        DataNormalization scaler = new ImagePreProcessingScaler(0, 1);
        scaler.transform(image);

        StringBuffer sb = new StringBuffer("***Start Result***\n");
        // If no model loaded, only the start and end markers are printed.
        for (int i = 0; i < models.size(); i++) {
            sb.append("=== Model: " + Integer.toString(i + 1) + " ===\n");
            ComputationGraph model = models.get(i);
            String[] classes = classesList.get(i);
            // The false flag runs inference rather than training; row 0 holds the scores for the
            // single image in the batch.
            INDArray output = model.outputSingle(false, image);
            INDArray row = output.getRow(0);

            // Sort descending
            TreeMap<Double, List<String>> result = new TreeMap<>();

            int n = (int) row.length();

            // The class list needs at least as many entries as the output row; otherwise indexing
            // throws, and main logs that line's error.
            for (int j = 0; j < n; j++) {
                // Scores are the map keys; classes with an identical score share one key and print
                // in class order.
                result.computeIfAbsent(row.getDouble(j), k -> new ArrayList<>()).add(classes[j]);
            }
            // The English symbols always give a dot and at most two decimals; a score of 0.87346
            // prints as 87.35.
            DecimalFormat DF = new DecimalFormat("0.##");
            DF.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.ENGLISH));

            // descendingMap walks from the highest score down.
            for (Map.Entry<Double, List<String>> e : result.descendingMap().entrySet()) {
                String valueStr = DF.format(e.getKey() * 100);
                // Scores that round to zero percent are left out; 0.00004 becomes 0.004, which
                // formats as "0".
                if (!valueStr.equalsIgnoreCase("0")) {
                    for (String name : e.getValue()) {
                        sb.append(name).append(" : ").append(valueStr).append(" %\n");
                    }
                }
            }
        }

        sb.append("***End Result***\n");

        log.debug("OUTPUT: " + sb.toString());
        // Flushes so that a process reading this output sees the whole block at once.
        System.out.println(sb.toString());
        System.out.flush();
    }

    /**
     * The true flag also restores the updater state stored in the archive.
     */
    private static ComputationGraph loadModel(File file) throws IOException {
        return ComputationGraph.load(file, true);
    }

    /**
     * Returns the labels from the first root entry whose name matches classes.json, ignoring case,
     * or null when there is none.
     */
    private static String[] loadClassesFromZip(File file) throws IOException {
        try (ZipFile zipFile = new ZipFile(file)) {
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                if (entry.getName().equalsIgnoreCase("classes.json")) {
                    JSONArray classes = new JSONArray(IOUtils.toString(zipFile.getInputStream(entry), StandardCharsets.UTF_8));
                    log.debug("Classes: " + classes.length() + ": ");
                    String[] classesArray = new String[classes.length()];
                    for (int i = 0; i < classesArray.length; i++) {
                        classesArray[i] = classes.getString(i);
                    }
                    return classesArray;
                }
            }
        }
        return null;
    }

    private static Map<String, String> parseArgs(final String[] args) {
        final Map<String, String> map = new LinkedHashMap<>();
        String key = null;
        int idx = 0;
        for (final String arg : args) {
            if (arg.startsWith("-")) {
                if (key != null) {
                    map.put(key, "");
                }
                key = arg.substring(1);
            } else if (key != null) {
                map.put(key, arg);
                key = null;
            } else {
                map.put("arg" + idx++, arg);
            }
        }
        if (key != null) {
            map.put(key, "");
        }
        return map;
    }

    /**
     * Matching ignores case but is otherwise exact, so ">INFO" works while ">info " with a
     * trailing space is reported as unknown.
     */
    private static void handleCommand(String line) {
        switch (line.toLowerCase()) {
        case ">info": {
            info.put("OS",
                    System.getProperty("os.name") + " " + System.getProperty("os.version") + "("
                            + System.getProperty("os.arch") + " " + Runtime.getRuntime().availableProcessors()
                            + " Cores)");
            // Heap figures as used/total/max.
            info.put("Memory", formatSize(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) + "/"
                    + formatSize(Runtime.getRuntime().totalMemory()) + "/"
                    + formatSize(Runtime.getRuntime().maxMemory()));
            StringBuffer sb = new StringBuffer("***Start Info***\n");
            sb.append(info.toString()).append("\n");

            sb.append("***End Info***\n");
            System.out.println(sb);
        }
            break;
        default:
            System.out.println("ERROR Unknown command: " + line);
            break;
        }
    }

    /**
     * Formatiert in Bytes.
     */
    public static String formatSize(long num) {
        // Uses powers of 1000, not 1024, and the default locale's number format.
        final StringBuffer sb = new StringBuffer();
        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB" };
        long l;
        if (num < 0) {
            sb.append("-");
            l = -num;
        } else {
            l = num;
        }
        // Only zero reaches this branch, since l is otherwise at least 1.
        if (l < 1) {
            sb.append("0 B");
        } else {
            // Exponent is floor(log base 1000 of l), capped at the last unit; 1,500,000 gives
            // exponent 2 and prints "1.5 MB".
            int exponent = (int) Math.min(Math.floor(Math.log(l) / Math.log(1000)), units.length - 1);
            sb.append(DecimalFormat.getInstance().format(l / Math.pow(1000, exponent)));
            sb.append(" ").append(units[exponent]);
        }
        return sb.toString();
    }

    /**
     * Entry point with arguments.
     */
    public static void main(String[] args) {
        try {
            log.debug("main arguments: " + Arrays.toString(args));
            // With no arguments the outer catch logs this, and the process ends without reading
            // input.
            if (args.length <= 0) {
                throw new Exception("No models defined");
            }
            // Records the start time in the long date and time style of the default locale.
            info.put("Process start", DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(new Date()));

            List<ComputationGraph> models = new ArrayList<>();
            List<String[]> classes = new ArrayList<>();

            // A failing archive stops loading of the later ones, but pairs already loaded are
            // kept; the error goes into info, Loaded stays false, and input is still read.
            try {
                for (String modelF : args) {
                    log.debug("loading model and classes:" + modelF);

                    File f = new File(modelF);
                    ComputationGraph model = loadModel(f);
                    String[] cs = loadClassesFromZip(f);
                    // A model is added only together with its class list, so index i stays matched
                    // in both lists.
                    if (cs == null) {
                        throw new Exception("no classes.json found for " + modelF);
                    }
                    models.add(model);
                    classes.add(cs);
                }
                log.info(models.size() + " models loaded sucessfully");
                info.put("Loaded", true);

            } catch (Throwable th) {
                log.error(th.toString(), th);
                info.getJSONArray("Error").put(th.toString());
            }

            log.debug("Waiting input...");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in))) {

                String line;

                // Stops at end of input or at the first empty or whitespace-only line.
                while (((line = reader.readLine()) != null) && line.trim().length() > 0) {
                    log.debug("INPUT: " + line);
                    // Lines starting with ">" are always treated as commands, never as image
                    // paths.
                    if (line.startsWith(">")) {
                        handleCommand(line);
                        continue;
                    }

                    // Per-image failures, such as a missing or unreadable file, are only logged;
                    // nothing reaches standard output for that line.
                    try {
                        detect(models, classes, new File(line));
                    } catch (Throwable e) {
                        log.error(e.toString(), e);
                    }
                }
            }
            log.info("Finish");
        } catch (Exception e) {
            log.error(e.toString(), e);
        }
    }
}
