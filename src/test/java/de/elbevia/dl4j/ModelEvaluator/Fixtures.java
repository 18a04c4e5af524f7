/*
 * Builds test inputs in a given folder and runs a program's main against them. model saves a
 * three-class graph in which the mean of input channel i drives class i, so a one-colour image
 * from image ranks the classes by its channel values. input turns lines into a standard-input
 * stream, and run feeds that stream to a main and returns what it printed.
 */
package de.elbevia.dl4j.ModelEvaluator;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.deeplearning4j.nn.conf.ComputationGraphConfiguration;
import org.deeplearning4j.nn.conf.NeuralNetConfiguration;
import org.deeplearning4j.nn.conf.inputs.InputType;
import org.deeplearning4j.nn.conf.layers.GlobalPoolingLayer;
import org.deeplearning4j.nn.conf.layers.OutputLayer;
import org.deeplearning4j.nn.conf.layers.PoolingType;
import org.deeplearning4j.nn.graph.ComputationGraph;
import org.nd4j.linalg.activations.Activation;
import org.nd4j.linalg.factory.Nd4j;
import org.nd4j.linalg.lossfunctions.LossFunctions;

/**
 * Small inputs made in a temp folder: a model zip whose class i follows colour channel i (blue, green,
 * red, the order NativeImageLoader reads), one-colour images, and a run of a program's main.
 */
final class Fixtures {
    private Fixtures() {
    }

    /** Saves the model to dir/name; classesJson, when not null, goes to the zip's root as classes.json. */
    static File model(File dir, String name, String classesJson) throws IOException {
        // Average pooling turns each channel of the Main.HEIGHT by Main.WIDTH input into one
        // number, and the softmax output layer has three units, one per channel.
        ComputationGraphConfiguration conf = new NeuralNetConfiguration.Builder().graphBuilder().addInputs("in")
                .setInputTypes(InputType.convolutional(Main.HEIGHT, Main.WIDTH, Main.CHANNELS))
                .addLayer("pool", new GlobalPoolingLayer(PoolingType.AVG), "in")
                .addLayer("out", new OutputLayer.Builder(LossFunctions.LossFunction.MCXENT).nOut(3)
                        .activation(Activation.SOFTMAX).build(), "pool")
                .setOutputs("out").build();
        ComputationGraph graph = new ComputationGraph(conf);
        graph.init();
        // W equal to twice the identity and b equal to zero make class i score twice the mean of
        // channel i, so orange (255, 128, 0) ranks the red class first, then green, then blue; the
        // cast matches the graph's parameter data type.
        graph.getLayer("out").setParam("W", Nd4j.eye(3).muli(2).castTo(graph.params().dataType()));
        graph.getLayer("out").setParam("b", Nd4j.zeros(graph.params().dataType(), 1, 3));
        File zip = new File(dir, name);
        graph.save(zip, true);
        if (classesJson != null) {
            // The cast selects the ClassLoader overload, since a bare null fits more than one
            // newFileSystem overload; closing the zip file system writes the new entry back into
            // the file.
            try (FileSystem fs = FileSystems.newFileSystem(zip.toPath(), (ClassLoader) null)) {
                Files.write(fs.getPath("classes.json"), classesJson.getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip;
    }

    static File image(File dir, String name, Color color) throws IOException {
        // Without an alpha channel, every pixel carries the same three channel values.
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 16, 16);
        g.dispose();
        File file = new File(dir, name);
        ImageIO.write(image, "png", file);
        return file;
    }

    static ByteArrayInputStream input(String... lines) {
        // The trailing newline ends the last line too, so input("a", "") gives "a\n\n" with an
        // empty final line.
        return new ByteArrayInputStream((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Runs main with stdin as standard input and returns what it printed to standard output. */
    static String run(Consumer<String[]> main, InputStream stdin, String... args) {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        try {
            // System.in and System.out are global, so the originals saved above are put back in
            // finally even when main throws; output to System.err is not captured.
            System.setIn(stdin);
            System.setOut(new PrintStream(stdout, true));
            main.accept(args);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return new String(stdout.toByteArray(), StandardCharsets.UTF_8);
    }
}
