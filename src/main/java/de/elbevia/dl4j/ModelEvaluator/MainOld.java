/*
 * Classifies images with a single model whose class labels come from a separate JSON file.
 * Command-line flags choose the model and class file, with defaults in the working directory.
 * Image paths are then read from standard input one per line, and each is scored and printed
 * between start and end markers, with classes in descending order of score. Any failure during
 * setup ends the process, while a failure on one image is logged and the loop continues.
 */
package de.elbevia.dl4j.ModelEvaluator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import org.nd4j.linalg.api.ndarray.INDArray;
import org.nd4j.linalg.dataset.api.preprocessor.DataNormalization;
import org.nd4j.linalg.dataset.api.preprocessor.ImagePreProcessingScaler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainOld {
    private static final Logger log = LoggerFactory.getLogger(MainOld.class);

    public static final int WIDTH = 224;
    public static final int HEIGHT = 224;
    public static final int CHANNELS = 3;

    /**
     * Output row index i is labelled classes[i]; the array needs at least as many entries as the
     * model has outputs.
     */
    private static void detect(ComputationGraph model, String[] classes, File file) throws IOException {
        log.info("loading image " + file);
        NativeImageLoader loader = new NativeImageLoader(WIDTH, HEIGHT, CHANNELS);
        INDArray image;
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            image = loader.asMatrix(fileInputStream);
        }

        // Pixel values are scaled into [0,1] in place before inference.
        DataNormalization scaler = new ImagePreProcessingScaler(0, 1);
        scaler.transform(image);

        // The false flag selects inference mode; row 0 is the only image in the batch.
        INDArray output = model.outputSingle(false, image);
        StringBuffer sb = new StringBuffer("***Start Result***\n");
        INDArray row = output.getRow(0);

        // Sort descending
        TreeMap<Double, List<String>> result = new TreeMap<>();

        int n = (int) row.length();

        for (int i = 0; i < n; i++) {
            // Scores are the map keys; classes with an identical score share one key and print in
            // class order.
            result.computeIfAbsent(row.getDouble(i), k -> new ArrayList<>()).add(classes[i]);
        }
        // English symbols keep a dot separator with at most two decimals; 0.5 prints as 50.
        DecimalFormat DF = new DecimalFormat("0.##");
        DF.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.ENGLISH));

        for (Map.Entry<Double, List<String>> e : result.descendingMap().entrySet()) {
            String valueStr = DF.format(e.getKey() * 100);
            // Classes whose percentage rounds to "0" are not printed.
            if (!valueStr.equalsIgnoreCase("0")) {
                for (String name : e.getValue()) {
                    sb.append(name).append(" : ").append(valueStr).append(" %\n");
                }
            }
        }
        sb.append("***End Result***\n");

        log.debug("OUTPUT: " + sb.toString());
        // Flushes so that a reading process gets the block straight away.
        System.out.println(sb.toString());
        System.out.flush();
    }

    private static ComputationGraph loadModel(File file) throws IOException {
        // Also restores the saved updater state.
        return ComputationGraph.load(file, true);
    }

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

    /**
     * Maps "-name value" pairs to name and value, a flag followed by another flag or by nothing to
     * "", and loose values to arg0, arg1 and so on; {"-model","m.zip","x","-v"} gives
     * {model=m.zip, arg0=x, v=}.
     */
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
     * Entry point with arguments.
     */
    public static void main(String[] args) {
        try {
            log.debug("main arguments: " + Arrays.toString(args));
            Map<String, String> params = parseArgs(args);

            log.debug("Logger initialized");
            log.info("Params: " + params);

            // A relative default resolves against the working directory.
            String argModel = "model.zip";
            if (params.containsKey("model")) {
                argModel = params.get("model");
            }

            String argClasses = "classes.json";
            if (params.containsKey("classes")) {
                argClasses = params.get("classes");
            }

            String argModels = "model.zip";
            if (params.containsKey("models")) {
                argModels = params.get("models");
            }

            // Reads the class file as a UTF-8 JSON array; label order must match the model's
            // output order.
            JSONArray classes = new JSONArray(
                    new String(Files.readAllBytes(new File(argClasses).toPath()), StandardCharsets.UTF_8));
            log.info("Classes: " + classes);
            String[] classesArray = new String[classes.length()];
            for (int i = 0; i < classesArray.length; i++) {
                classesArray[i] = classes.getString(i);
            }

            log.debug("loading model ...");
            ComputationGraph model = loadModel(new File(argModel));
            log.debug("Model loaded sucessfully");

            log.debug("Waiting input...");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in))) {

                String line;

                // Stops at end of input or at the first blank line.
                while (((line = reader.readLine()) != null) && line.trim().length() > 0) {
                    log.debug("INPUT: " + line);

                    // A bad image path is only logged, so the next line is still processed.
                    try {
                        detect(model, classesArray, new File(line));
                    } catch (Throwable e) {
                        log.error(e.toString(), e);
                    }
                }
            }
            log.info("Finish");
        } catch (Throwable e) {
            log.error(e.toString(), e);
        }
    }
}
