/*
 * Exercises ReportMaker, which turns ReportData and a list of MassModel lesions into a tree of
 * RMItem nodes, lays that tree out as JavaFX pages with publish, and writes a PDF with publishPdf.
 * The style comes from the shared ReportDataSet: useStyle loads properties text into a
 * ReportTemplate and installs its ReportStyle, and the AfterEach hook invalidates the profile
 * cache so no style leaks into the next test. Make, publish and the screen image helper run on the
 * JavaFX thread through FxSupport.onFx, while tree lookups and the PDF calls run on the test
 * thread afterwards.
 */
package elbelor.busreport.dat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Polygon;
import javafx.scene.text.Text;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.busreport.FxSupport;
import elbelor.busreport.TestMasses;
import elbelor.busreport.mod.MassModel;
import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums;
import elbelor.mod.StudyModel;
import elbelor.rpt.RMItem;
import elbelor.rpt.ReportTemplate;

class ReportMakerTest {

    @AfterEach
    void resetStyle() {
        // Drops any style a test installed so the next one starts from the profile lookup again.
        ReportDataSet.getInstance().invalidateProfileCache();
    }

    /**
     * Profile text uses Properties syntax, with keys such as aggregateAttributes,
     * clockMinutePrecision, defaultNature and maxImages.
     */
    static void useStyle(String profile) throws Exception {
        Properties props = new Properties();
        props.load(new java.io.StringReader(profile));
        ReportDataSet.getInstance().setReportStyle(new ReportTemplate(props).toReportStyle());
    }

    static ReportData reportData() {
        return new ReportData("2026-12-01", Enums.ProposeOfStudy.SCREENING, Enums.BreastComposition.HEREROGENEOUS,
                Enums.DuctDilatration.NONE, "", "", "", "", "", "Dr. Kim", 8, true, true, true, "writer");
    }

    /**
     * Depth-first search by item name, returning the first match in pre-order or null when no item
     * has that name.
     */
    static RMItem find(RMItem item, String name) {
        if (name.equals(item.item_name.get())) {
            return item;
        }
        for (RMItem child : item.getChildren()) {
            RMItem found = find(child, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    void eachLesionGetsItsSentenceInItsSection() throws Exception {
        // Listing calcification as an aggregate attribute moves it out of each lesion sentence
        // into one aggregate item, which the end of this test checks.
        useStyle("aggregateAttributes=calcification\n");
        MassModel right = TestMasses.mass(1, "RT 10H 3CM", "1.2x0.8", Enums.Category.C4B, Enums.Shape.IRREGULAR,
                Enums.EchoPattern.HYPOECHOIC, Enums.Calcification.IN_MASS, "taller than wide|new");
        // Clearing the orientation flag drops the orientation word, so the expected right sentence
        // goes straight from irregular to circumscribed.
        right.getOrientation_B().set(false);
        MassModel left = TestMasses.mass(2, "LT 2:30 4CM", "0.6", Enums.Category.C3, Enums.Shape.OVAL,
                Enums.EchoPattern.ANECHOIC, Enums.Calcification.IN_MASS, "");
        MassModel axilla = TestMasses.mass(3, "LT AX", "1.0x0.5", Enums.Category.C2, Enums.Shape.OVAL,
                Enums.EchoPattern.HYPOECHOIC, Enums.Calcification.EMPTY, "");
        // A position without a side lands in an error item under an unknownside section; its
        // cleared flags and empty descriptors leave a sentence built only from the position text.
        MassModel unknown = TestMasses.mass(0, "scar site", "", Enums.Category.C0, Enums.Shape.EMPTY,
                Enums.EchoPattern.EMPTY, Enums.Calcification.EMPTY, "");
        unknown.getOrientation_B().set(false);
        unknown.getMargin_B().set(false);
        unknown.getLesion_boundary_B().set(false);
        ObservableList<MassModel> masses = FXCollections.observableArrayList(right, left, axilla, unknown);
        ReportMaker maker = new ReportMaker();
        assertTrue(FxSupport.onFx(() -> maker.Make(reportData(), masses, new StudyModel())));
        RMItem report = maker.getReport();

        // Item names join a section prefix, the side and the lesion's zero-based index in the
        // list, as in brright-0, brleft-1, axleft-2 and error-3, while sentence numbers are the
        // index plus one.
        String rightText = find(report, "brright-0").text.get();
        // The sentence runs size, shape, margin, echo pattern, nature, side and clock, distance,
        // boundary, category, then the pipe-split comment in brackets.
        assertEquals("1. 1.2 x 0.8 cm irregular, circumscribed, hypoechoic mass at right 10 o'clock, 3 cm from the nipple, "
                + "with abrupt interface. (BI-RADS category 4B) [taller than wide, new]", rightText);
        assertTrue(find(report, "rightbreast").getChildren().contains(find(report, "brright-0")));
        // The left lesion keeps its orientation flag, so parallel appears, and under the default
        // style 2:30 is written as 2 o'clock.
        assertTrue(find(report, "brleft-1").text.get().startsWith("2. 0.6 cm oval, parallel, circumscribed, anechoic mass at left 2 o'clock, 4 cm"));
        assertTrue(find(report, "leftaxilla").getChildren().contains(find(report, "axleft-2")));
        assertTrue(find(report, "axleft-2").text.get().contains("mass at left axilla"));
        String unknownText = find(report, "error-3").text.get();
        assertEquals("4. Mass at scar site, suggestive of a postoperative scar.", unknownText);
        assertNotNull(find(report, "unknownside"));

        RMItem aggregate = find(report, "aggregate_calcification");
        // Only the calcified lesions feed the aggregate line, and their own sentences no longer
        // mention calcification.
        assertEquals("Microcalcification : calcifications in a mass", aggregate.text.get());
        assertFalse(find(report, "brleft-1").text.get().contains("calcification"));
        assertNotNull(find(report, "breast image"));
    }

    @Test
    void minutePrecisionStyleKeepsClockMinutes() throws Exception {
        // Minute precision keeps 2:30 in the sentence, and defaultNature supplies the noun lesion
        // once the nature is set to EMPTY.
        useStyle("clockMinutePrecision=true\ndefaultNature=lesion\n");
        MassModel mass = TestMasses.mass(1, "LT 2:30 4CM", "0.6", Enums.Category.C3, Enums.Shape.OVAL,
                Enums.EchoPattern.ANECHOIC, Enums.Calcification.EMPTY, "");
        mass.setNature(Enums.Nature.EMPTY);
        ReportMaker maker = new ReportMaker();
        FxSupport.onFx(() -> maker.Make(reportData(), FXCollections.observableArrayList(mass), new StudyModel()));
        assertTrue(find(maker.getReport(), "brleft-0").text.get().contains("anechoic lesion at left 2:30 o'clock, 4 cm"));
    }

    @Test
    void reportIsPublishedOnScreenAndAsPdf(@TempDir Path dir) throws Exception {
        MassModel mass = TestMasses.mass(1, "RT 10H 3CM", "1.2x0.8", Enums.Category.C4B, Enums.Shape.IRREGULAR,
                Enums.EchoPattern.HYPOECHOIC, Enums.Calcification.EMPTY, "");
        // Outline id 7 at (100, 80), 120 by 80 pixels, inside the 320 by 240 image below.
        mass.AddSegmentation(Enums.SegType.AI, TestMasses.rectangle(7, 100, 80, 120, 80));
        DicomImage image = new DicomImage(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), null, null);
        ReportMaker maker = new ReportMaker();
        // The image source is asked by index and returns the test image only for index 0.
        maker.setImageSource(index -> index == 0 ? image : null);
        // With segmentation display on, the outline is drawn as one visible polygon, as checked
        // after publishing.
        maker.showSegmentation.set(true);
        java.util.HashMap<String, String> extra = new java.util.HashMap<>();
        extra.put("rightbreast", "compared with the prior study");
        // Make, setAdditionalText and publish run in that order in one JavaFX task; text added
        // after Make still reaches the pages.
        List<Pane> pages = FxSupport.onFx(() -> {
            maker.Make(reportData(), FXCollections.observableArrayList(mass), new StudyModel());
            maker.setAdditionalText(extra);
            return maker.publish();
        });

        // Text nodes from all pages are joined so a sentence can be found whichever page it landed
        // on.
        String text = pages.stream().flatMap(p -> FxSupport.find(p, Text.class).stream()).map(Text::getText)
                .collect(Collectors.joining("\n"));
        assertTrue(text.contains("1. 1.2 x 0.8 cm irregular"));
        assertTrue(text.contains("compared with the prior study"));
        List<ImageView> views = pages.stream().flatMap(p -> FxSupport.find(p, ImageView.class).stream()).toList();
        // Two image views are expected, of which exactly one has a fit width of 272.
        assertEquals(2, views.size());
        assertEquals(1, views.stream().filter(v -> v.getFitWidth() == 272).count());
        assertEquals(1, pages.stream().mapToLong(p -> FxSupport.find(p, Polygon.class).stream().filter(Polygon::isVisible).count()).sum());

        Path pdf = dir.resolve("report.pdf");
        assertTrue(maker.publishPdf(pdf.toString()));
        PdfReader reader = new PdfReader(pdf.toString());
        String pdfText = new PdfTextExtractor(reader).getTextFromPage(1);
        reader.close();
        assertTrue(pdfText.contains("irregular"), pdfText);
        assertTrue(pdfText.contains("compared with the prior study"));
        // A target inside a folder that does not exist makes publishPdf return false rather than
        // throw.
        assertFalse(maker.publishPdf(dir.resolve("missing/report.pdf").toString()));
    }

    @Test
    void everyImageOfALesionGetsItsOwnPlaceOnScreen() throws Exception {
        ReportMaker maker = new ReportMaker();
        // The item is built by hand with two images: setDicom supplies the first and getImages
        // gains a second.
        RMBusItem item = new RMBusItem(RMItem.Type.CONTEXT, "brright-0");
        item.setDicom(new DicomImage(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), null, null), null);
        item.getImages().add(new DicomImage(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), null, null));
        List<Pane> pages = FxSupport.onFx(() -> {
            // Make and publish run first in the same task, so the maker has its pages before the
            // image helper is called directly.
            maker.Make(reportData(), FXCollections.observableArrayList(), new StudyModel());
            List<Pane> published = maker.publish();
            assertTrue(maker._publish_imp_dicomimg(item));
            return published;
        });
        List<ImageView> views = pages.stream().flatMap(p -> FxSupport.find(p, ImageView.class).stream())
                .filter(v -> v.getFitWidth() == 272).toList();
        assertEquals(2, views.size());
        // The two 272-wide views are stacked, with the first one's enclosing container placed
        // higher on the page.
        assertTrue(views.get(0).getParent().getParent().getLayoutY() < views.get(1).getParent().getParent().getLayoutY());
    }

    @Test
    void pdfTakesAtMostTheStylesImagesPerLesion() throws Exception {
        useStyle("maxImages=1\n");
        ReportMaker maker = new ReportMaker();
        // Make runs with no lesions before the PDF image helper is called directly on a hand-built
        // item.
        FxSupport.onFx(() -> maker.Make(reportData(), FXCollections.observableArrayList(), new StudyModel()));
        RMBusItem item = new RMBusItem(RMItem.Type.CONTEXT, "brright-0");
        item.setDicom(new DicomImage(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), null, null), null);
        item.getImages().add(new DicomImage(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), null, null));
        int[] added = {0};
        // This Document counts Image elements passed to add and reports each one as accepted
        // without writing anything.
        Document doc = new Document() {
            @Override
            public boolean add(Element element) {
                added[0] += element instanceof Image ? 1 : 0;
                return true;
            }
        };
        assertTrue(maker._publishpdf_imp_dicomimg(doc, item));
        // The item holds two images, but maxImages=1 lets only one into the PDF.
        assertEquals(1, added[0]);
    }
}
