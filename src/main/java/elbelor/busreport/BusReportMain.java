/*
 * Reads the command line into a report file, optional lesion images and an optional PDF target,
 * and loads the report into the shared ReportDataSet instance. It then pulls the study model from
 * the patient data and builds the report with ReportMaker on the JavaFX thread. A report whose
 * JSON object has "report_data" is passed to the loader as that object; any other report is passed
 * as raw text. The steps must run in this order: loading and study extraction first, then startFx,
 * then onFx, because Platform.runLater fails before the toolkit is started.
 */
package elbelor.busreport;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import elbelor.busreport.dat.BiRadsSessionApplier;
import elbelor.busreport.dat.ReportDataSet;
import elbelor.busreport.dat.ReportMaker;
import elbelor.cmn.DicomImage;
import elbelor.etc.Pair;
import elbelor.mod.StudyModel;

/**
 * Opens a saved report, makes it and shows its pages in a window, or writes it as PDF:
 * BusReportMain REPORT.json [IMAGE ...] [--pdf FILE]. The first image is lesion image number 1.
 */
public final class BusReportMain {

    private BusReportMain() {
    }

    public static void main(String[] args) throws Exception {
        int status = run(args);
        // "--pdf" anywhere in the arguments forces an exit, even a trailing one that was read as a
        // file name. A shown window returns 0 without exiting, so the running toolkit keeps the
        // JVM and the window alive.
        if (status != 0 || List.of(args).contains("--pdf")) {
            System.exit(status);
        }
    }

    /** 0 when the report was shown or written; the window, if any, stays open. */
    public static int run(String[] args) throws Exception {
        String reportFile = null;
        String pdfFile = null;
        List<DicomImage> images = new ArrayList<>();
        // "--pdf" consumes the next argument, the first other argument is the report and the rest
        // are images in order. For example, r.json a.png --pdf out.pdf b.png gives report r.json,
        // images [a.png, b.png] and PDF out.pdf.
        for (int i = 0; i < args.length; i++) {
            if ("--pdf".equals(args[i]) && i + 1 < args.length) {
                pdfFile = args[++i];
            } else if (reportFile == null) {
                reportFile = args[i];
            } else {
                // Read failures throw IOException out of run. An unrecognised format makes
                // ImageIO.read return null, so the DicomImage holds no pixels.
                images.add(readImage(args[i]));
            }
        }
        if (reportFile == null) {
            System.err.println("usage: BusReportMain REPORT.json [IMAGE ...] [--pdf FILE]");
            // Status 2 marks a usage error, apart from 1 for a failed load or PDF.
            return 2;
        }
        String text = Files.readString(Path.of(reportFile));
        JsonObject structured = structuredReport(text);
        ReportDataSet session = ReportDataSet.getInstance();
        Pair<Boolean, String> loaded = session.LoadReport("", structured != null ? structured : text, "", "", "", null,
                new BiRadsSessionApplier());
        System.out.println("load " + (loaded.getKey() ? "succeeded" : "failed") + ": " + loaded.getValue());
        if (!loaded.getKey()) {
            return 1;
        }
        // The study parser gets only the patient block of a structured report. A null result falls
        // back to an empty StudyModel inside the FX job.
        Pair<StudyModel, String> study = ReportDataSet.reportcollector_getStudyModelFromReport(
                structured != null ? patientBlock(structured) : text, "");

        startFx();
        // pdfFile is reassigned in the loop, so the lambda needs these effectively final copies.
        String pdf = pdfFile;
        String title = reportFile;
        return onFx(() -> {
            ReportMaker maker = new ReportMaker();
            // Image number n is list index n-1, and an index outside the list yields null instead
            // of throwing.
            maker.setImageSource(index -> index >= 0 && index < images.size() ? images.get(index) : null);
            maker.showSegmentation.set(session.getReportData().isShowSegmentation());
            maker.Make(session.getReportData(), session.getSpecialData(), study != null ? study.getKey() : new StudyModel());
            maker.setAdditionalText(session.getReportAdditional());
            if (pdf != null) {
                boolean written = maker.publishPdf(pdf);
                System.out.println(written ? "PDF written: " + pdf : "PDF not written: " + pdf);
                return written ? 0 : 1;
            }
            // Each page node from publish() is stacked with 10 pixels between pages.
            VBox pages = new VBox(10, maker.publish().toArray(new Node[0]));
            pages.setStyle("-fx-background-color: #808080; -fx-padding: 10;");
            Stage stage = new Stage();
            stage.setTitle("Breast ultrasound report - " + title);
            stage.setScene(new Scene(new ScrollPane(pages), 640, 900));
            stage.show();
            return 0;
        });
    }

    /** The report when it is the structured form (with "report_data"), otherwise null. */
    private static JsonObject structuredReport(String text) {
        try {
            JsonElement element = JsonParser.parseString(text);
            // A parse error is a RuntimeException, so malformed text also returns null and the
            // report is loaded as raw text.
            return element.isJsonObject() && element.getAsJsonObject().has("report_data") ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String patientBlock(JsonObject structured) {
        JsonElement patient = structured.getAsJsonObject("report_data").get("patient");
        // A missing or non-object "patient" becomes "{}", so the study parser always gets a JSON
        // object.
        return patient != null && patient.isJsonObject() ? patient.toString() : "{}";
    }

    private static DicomImage readImage(String file) throws IOException {
        return new DicomImage(ImageIO.read(new File(file)), file, null);
    }

    /** Starts the JavaFX toolkit unless it runs already. */
    static void startFx() {
        try {
            // Platform.startup throws IllegalStateException when the toolkit already runs; that
            // case is swallowed so repeated calls do nothing.
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
    }

    /**
     * Queues the job on the FX thread and blocks the caller until it finishes. An exception from
     * the job arrives wrapped in ExecutionException from get(). Calling this on the FX thread
     * itself would deadlock, since the queued task could never run while get() waits.
     */
    private static <T> T onFx(Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<>(job);
        Platform.runLater(task);
        return task.get();
    }
}
