/*
 * Builds a report tree of RMItems and lays it out on screen pages or in a PDF, so makeReport must
 * run before publish or publishPdf. makeReport empties the five lesion lists, lets the subclass's
 * AnalyzeData refill them, then adds header fields, breast sections, the aggregate paragraph and
 * breast diagram, summaries, impression and closing fields. Blank values produce no item. Both
 * publishers walk the tree depth first: each item's text or diagram, then its images, its children
 * and any additional text registered under its name. The screen path shares pages and pageY across
 * calls, and addtopage starts a new page when the next node does not fit.
 */
package elbelor.rpt;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums;
import elbelor.mod.StudyModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a report as a tree of RMItems from the study and the report data, with the lesion
 * sentences that a subclass files in AnalyzeData, and publishes it to screen pages or a PDF file.
 */
public abstract class BaseReportMaker {
    protected static Logger log = LoggerFactory.getLogger(BaseReportMaker.class);

    /** A page, on screen in pixels and in the PDF in points (A4). */
    public static final double PAGE_WIDTH = 595;
    public static final double PAGE_HEIGHT = 842;
    /**
     * The same margin applies on all four sides, so the text column is 595 - 2 × 36 = 523 pixels
     * wide and content may run down to y = 806.
     */
    public static final double PAGE_MARGIN = 36;
    /** The attribute ids that AnalyzeData can gather, in the order the closing paragraph prints them. */
    public static final List<String> AGGREGATE_ATTRIBUTE_ORDER = List.of("calcification", "lymphNode");
    /**
     * The on-screen width of each lesion image. The PDF uses the style's DICOM width instead.
     */
    protected static final double IMAGE_WIDTH = 272;
    private static final double GAP = 4;

    protected BaseReportData reportdata;
    protected StudyModel study;
    /**
     * Supplies the field labels through getFieldLabel, the PDF indent unit, the DICOM image width
     * in the PDF, and the sentence options read by getBiRadsDescription.
     */
    protected ReportStyle reportStyle = new ReportStyle();
    /**
     * The screen uses these JavaFX fonts as they are. The PDF keeps only their size and whether
     * their style says bold, and renders them in Helvetica.
     */
    protected Font SmallFont = Font.font("Arial", 11);
    protected Font MidFont = Font.font("Arial", FontWeight.BOLD, 12);
    protected Font LargeFont = Font.font("Arial", FontWeight.BOLD, 16);
    /**
     * Lesion items per breast and axilla. They are cleared at the start of every makeReport, so
     * items from an earlier run never carry over, and each list's items become children of the
     * matching section container.
     */
    protected final List<RMItem> mass_desc_left = new ArrayList<>();
    protected final List<RMItem> mass_desc_right = new ArrayList<>();
    protected final List<RMItem> mass_desc_ax_left = new ArrayList<>();
    protected final List<RMItem> mass_desc_ax_right = new ArrayList<>();
    /** Lesions whose side is unknown. */
    protected final List<RMItem> mass_desc_error = new ArrayList<>();
    /** The breast diagram that MakeBreastImage draws. */
    protected BufferedImage breastimg;
    /** Outline every published item. */
    public BooleanProperty showBound = new SimpleBooleanProperty(false);
    /** Publish the lesion images. */
    public BooleanProperty showImage = new SimpleBooleanProperty(true);
    /** Print a breast section that has nothing in it, with its empty line. */
    public BooleanProperty showEmptystring = new SimpleBooleanProperty(false);

    /**
     * A private copy keyed by item name: later changes to the map passed in have no effect until
     * setAdditionalText is called again.
     */
    private final Map<String, String> additionalText = new HashMap<>();
    /**
     * Null until makeReport has run. publish and publishPdf both read it without a check.
     */
    private RMItem report;
    /**
     * Created fresh by every publish call. newPage appends to it, and addtopage always places
     * nodes on its last page.
     */
    private List<Pane> pages;
    /**
     * The y position of the next node on the current page. newPage resets it to the top margin,
     * and addtopage advances it.
     */
    private double pageY;

    /** Files one item per lesion into the mass_desc lists. */
    protected abstract void AnalyzeData();

    /** The closing paragraph of gathered attributes, or null. */
    protected abstract RMItem MakeAggregateFindings();

    /** The container holding the breast diagram item. */
    protected abstract RMItem MakeBreastImage();

    /** Texts printed under the report item of the same name. */
    public void setAdditionalText(HashMap<String, String> texts) {
        // The new map replaces all earlier entries instead of merging with them.
        additionalText.clear();
        additionalText.putAll(texts);
    }

    /** The tree that makeReport built. */
    public RMItem getReport() {
        return report;
    }

    public void makeReport() {
        // The lists are emptied before AnalyzeData runs, because AnalyzeData only adds items;
        // without this step, calling makeReport twice would print every lesion twice.
        for (List<RMItem> list : Arrays.asList(mass_desc_left, mass_desc_right, mass_desc_ax_left, mass_desc_ax_right, mass_desc_error)) {
            list.clear();
        }
        // Must run before the sections below are built, since section reads the lists this call
        // fills.
        AnalyzeData();
        RMItem root = new RMItem(RMItem.Type.CONTAINER, "report");
        add(root, RMItem.Type.LABEL, "title", label("title", "Breast Ultrasound Report"), LargeFont);
        // The patient line is never blank, because the parentheses are always present, even with
        // an empty name and id.
        field(root, "patient", "Patient", study.getPatientName() + " (" + study.getPatientId() + ")");
        // The trim removes the trailing space when the time is empty. With both date and time
        // empty the value is "" and field leaves the line out.
        field(root, "studydate", "Study date", (study.getStudyDate() + " " + study.getStudyTime()).trim());
        // The study's referring physician wins. The physician stored in the report data is used
        // only when the study value is blank.
        field(root, "physician", "Physician", study.getRefPhysicianName().isBlank() ? reportdata.getPhysicianName() : study.getRefPhysicianName());
        field(root, "reportdate", "Report date", reportdata.getReportDate());
        field(root, "purpose", "Purpose of study", reportdata.getPurposeOfStudy().toString());
        field(root, "composition", "Breast composition", reportdata.getBreastComposition().toString());
        field(root, "ductdilatation", "Duct dilatation", reportdata.getDuctDilatration().toString());
        field(root, "method", "Method", reportdata.getMethodSentence());
        // Sections appear in this fixed order: right breast, left breast, right axilla, left
        // axilla.
        section(root, "rightbreast", "Right Breast", reportdata.getRightBreast(), mass_desc_right, showEmptystring.get());
        section(root, "leftbreast", "Left Breast", reportdata.getLeftBreast(), mass_desc_left, showEmptystring.get());
        section(root, "rightaxilla", "Right Axilla", reportdata.getRightAxilla(), mass_desc_ax_right, showEmptystring.get());
        section(root, "leftaxilla", "Left Axilla", reportdata.getLeftAxilla(), mass_desc_ax_left, showEmptystring.get());
        // Always treated as not showing empty, so this section appears only when some lesion had
        // no known side; its text is always blank.
        section(root, "unknownside", "Unknown Side", "", mass_desc_error, false);
        RMItem aggregate = MakeAggregateFindings();
        if (aggregate != null) {
            root.addChild(aggregate);
        }
        // Added unconditionally. Publishing draws the breast diagram only for an item of type
        // BREASTIMAGE and only when breastimg is set.
        root.addChild(MakeBreastImage());
        // Each summary line can be hidden by its flag and is also left out when its text is blank.
        if (!reportdata.isHideSummaryMicrocalcification()) {
            field(root, "summarymicrocalcification", "Microcalcification", reportdata.getSummaryMicrocalcification());
        }
        if (!reportdata.isHideSummaryDuctDilatation()) {
            field(root, "summaryductdilatation", "Duct dilatation", reportdata.getSummaryDuctDilatation());
        }
        if (!reportdata.isHideSummaryAbnormalLymphNode()) {
            field(root, "summarylymphnode", "Abnormal lymph node", reportdata.getSummaryAbnormalLymphNode());
        }
        paragraph(root, "impression", "Impression", reportdata.getImpression());
        // C0 means no overall category, so the line is printed only for another category.
        if (reportdata.getOverallCategory() != Enums.Category.C0) {
            field(root, "overallcategory", "BI-RADS category", reportdata.getOverallCategory().toString());
        }
        paragraph(root, "recommendation", "Recommendation", reportdata.getRecommendation());
        paragraph(root, "comment", "Comment", reportdata.getComment());
        field(root, "reportwriter", "Report writer", reportdata.getReportWriter());
        field(root, "signature", "Signature", reportdata.getSignature());
        report = root;
    }

    /**
     * The style may give its own label for an item id; otherwise the English fallback passed in is
     * used.
     */
    private String label(String id, String fallback) {
        return reportStyle.getFieldLabel(id, fallback);
    }

    private RMItem add(RMItem parent, RMItem.Type type, String name, String text, Font font) {
        RMItem item = new RMItem(type, name);
        item.text.set(text);
        item.font.set(font);
        parent.addChild(item);
        return item;
    }

    /** "Label : value", left out when the value is blank. */
    private void field(RMItem parent, String name, String fallbackLabel, String value) {
        // Null and blank values both produce no item, which is how an unset report field drops out
        // of the report.
        if (value != null && !value.isBlank()) {
            add(parent, RMItem.Type.CONTEXT, name, label(name, fallbackLabel) + " : " + value, SmallFont);
        }
    }

    /** A heading with its text below, left out when the text is blank. */
    private void paragraph(RMItem parent, String name, String fallbackLabel, String value) {
        if (value != null && !value.isBlank()) {
            add(parent, RMItem.Type.LABEL, name + "label", label(name, fallbackLabel), MidFont);
            add(parent, RMItem.Type.CONTEXT, name, value, SmallFont).indent.set(4);
        }
    }

    private void section(RMItem parent, String name, String fallbackLabel, String text, List<RMItem> lesions, boolean showEmpty) {
        // A section counts as empty only when it has neither lesion items nor its own text.
        boolean empty = lesions.isEmpty() && (text == null || text.isBlank());
        if (empty && !showEmpty) {
            return;
        }
        RMItem container = new RMItem(RMItem.Type.CONTAINER, name);
        add(container, RMItem.Type.LABEL, name + "label", label(name, fallbackLabel), MidFont);
        lesions.forEach(container::addChild);
        // An empty section that is shown anyway prints the style's "empty" label (by default "No
        // abnormal finding.") in place of its text. Lesion items come before this text.
        String own = empty ? label("empty", "No abnormal finding.") : text;
        if (own != null && !own.isBlank()) {
            add(container, RMItem.Type.CONTEXT, name + "text", own, SmallFont).indent.set(4);
        }
        parent.addChild(container);
    }

    // ------------------------------------------------------------------ sentences

    /**
     * One BI-RADS sentence: size, shape, orientation, margin and echo pattern before the nature,
     * then the location, the other findings and the category. Attributes that are EMPTY are left
     * out; the raw position text is the location when neither side nor clock is known.
     */
    public static String getBiRadsDescription(int leftRight, double clock, double distanceCm, String rawPosition,
                                              String size, Enums.Nature nature, Enums.Category category,
                                              Enums.EchoPattern echoPattern, Enums.Shape shape, Enums.Orientation orientation,
                                              Enums.Margin margin, Enums.LesionBoundary lesionBoundary,
                                              Enums.AcousticPosterior acousticPosterior, Enums.Vascularity vascularity,
                                              Enums.Calcification calcification, Enums.LymphNode lymphNode,
                                              List<Enums.SurroundingTissue> surroundingTissues, boolean subareolar,
                                              boolean axilla, boolean scar, ReportStyle style) {
        // Any code other than 1 or 2, including -1, leaves the side out.
        String side = leftRight == 1 ? "left" : leftRight == 2 ? "right" : "";
        // A clock below 1, such as the -1 for "not found", prints no clock.
        String clockText = clock >= 1 ? clockText(clock, style) : "";
        String location;
        // Axilla has priority over subareolar, and an axilla location drops the clock and the
        // distance; the subareolar form keeps the clock but not the distance.
        if (axilla) {
            location = words(side, "axilla");
        } else if (subareolar) {
            location = words(side, "subareolar", clockText);
        } else if (side.isEmpty() && clockText.isEmpty()) {
            // Only when neither side nor clock is known does the raw OCR text, trimmed, stand in
            // as the location; null gives no location.
            location = rawPosition == null ? "" : rawPosition.trim();
        } else {
            // For example, side 1, clock 10.5 and distance 3 give "left 10:30 o'clock, 3 cm from
            // the nipple" when the style keeps minutes, or "left 10 o'clock, ..." when it does
            // not. Any distance of 0 or more is printed.
            location = words(side, clockText) + (distanceCm >= 0 ? ", " + number(distanceCm) + " cm from the nipple" : "");
        }
        // Spaces around an x are normalised and the unit is appended: "1.2X0.8" becomes "1.2 x 0.8
        // cm", and a blank size adds nothing.
        String sizeText = size == null || size.isBlank() ? "" : size.trim().replaceAll("\\s*[xX]\\s*", " x ") + " cm";
        // An EMPTY nature is replaced by the style's default nature word instead of being dropped.
        String natureText = nature == Enums.Nature.EMPTY ? style.getDefaultNature() : nature.toString();
        StringBuilder sb = new StringBuilder(words(sizeText, terms(shape, orientation, margin, echoPattern), natureText));
        if (!location.isEmpty()) {
            sb.append(" at ").append(location);
        }
        List<Object> findings = new ArrayList<>(List.of(lesionBoundary, acousticPosterior, vascularity, calcification, lymphNode));
        findings.addAll(surroundingTissues);
        String with = terms(findings.toArray());
        if (!with.isEmpty()) {
            sb.append(", with ").append(with);
        }
        if (scar) {
            sb.append(", suggestive of a postoperative scar");
        }
        sb.append('.');
        if (category != Enums.Category.C0) {
            sb.append(" (BI-RADS category ").append(category).append(')');
        }
        // The text always ends with at least ".", so there is a first character to capitalise. For
        // example, "1.2 x 0.8 cm oval mass at left 10 o'clock." starts with a digit and is
        // unchanged, while a sentence starting with a word gets a capital.
        return sb.substring(0, 1).toUpperCase() + sb.substring(1);
    }

    /** "10 o'clock", or "10:30 o'clock" when the style keeps minutes. */
    private static String clockText(double clock, ReportStyle style) {
        int hour = (int) Math.floor(clock);
        // The fraction is rounded to whole minutes: 10.5 gives 30, and 10.999 rounds to 60, which
        // is printed as 10:60.
        int minute = (int) Math.round((clock - hour) * 60);
        return style.isClockMinutePrecision() && minute > 0
                ? String.format("%d:%02d o'clock", hour, minute) : hour + " o'clock";
    }

    private static String number(double value) {
        // Whole values print without a decimal point: 3.0 gives "3", while 2.5 stays "2.5".
        return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
    }

    /** The non-empty terms, joined by ", ". */
    private static String terms(Object... attributes) {
        List<String> list = new ArrayList<>();
        for (Object attribute : attributes) {
            // An attribute is dropped when it is null or its toString is empty, which is how
            // attributes with no text vanish from the joined list.
            if (attribute != null && !attribute.toString().isEmpty()) {
                list.add(attribute.toString());
            }
        }
        return String.join(", ", list);
    }

    private static String words(String... parts) {
        List<String> list = new ArrayList<>();
        for (String part : parts) {
            if (part != null && !part.isBlank()) {
                list.add(part.trim());
            }
        }
        return String.join(" ", list);
    }

    /** The "|"-separated comment tokens as the text that follows a sentence; "" for a blank comment. */
    protected String GetSegmentComment(String comment) {
        List<String> tokens = new ArrayList<>();
        // For example, "a| |b" splits into "a", " ", "b". The blank token is dropped and the rest
        // are trimmed, giving " [a, b]" with a leading space so the result can be appended
        // straight after a sentence.
        for (String token : (comment == null ? "" : comment).split("\\|")) {
            if (!token.isBlank()) {
                tokens.add(token.trim());
            }
        }
        return tokens.isEmpty() ? "" : " [" + String.join(", ", tokens) + "]";
    }

    public static boolean usesAssociatedFeatureAggregate(ReportStyle style) {
        // Returns false for a null style or a null attribute list.
        return style != null && style.getAggregateAttributes() != null
                && style.getAggregateAttributes().contains("associatedFeature");
    }

    // ------------------------------------------------------------------ screen

    /** The report on fixed-size pages. */
    public List<Pane> publish() {
        // Each call starts a new page list, so panes from an earlier publish are not reused.
        pages = new ArrayList<>();
        newPage();
        publishItem(report);
        return pages;
    }

    private void publishItem(RMItem item) {
        // A breast image item prints the diagram at the full text width, 523 pixels, and no text.
        if (item.type == RMItem.Type.BREASTIMAGE) {
            if (breastimg != null) {
                addImage(breastimg, PAGE_WIDTH - 2 * PAGE_MARGIN, 0);
            }
        } else if (!item.text.get().isEmpty()) {
            addText(item.text.get(), item.font.get(), item.indent.get());
        }
        // The images of an item follow its own text and come before its children.
        if (showImage.get() && !item.getImages().isEmpty()) {
            _publish_imp_dicomimg(item);
        }
        item.getChildren().forEach(this::publishItem);
        // The extra text is looked up by item name and placed after all the item's children,
        // indented four steps deeper.
        String extra = additionalText.get(item.item_name.get());
        if (extra != null && !extra.isBlank()) {
            addText(extra, SmallFont, item.indent.get() + 4);
        }
    }

    private void addText(String s, Font font, int indent) {
        Text text = new Text(s);
        text.setFont(font != null ? font : SmallFont);
        // Each indent step is 5 pixels. Indent 4 gives 20 pixels of padding and a wrap width of
        // 523 - 20 = 503.
        text.setWrappingWidth(PAGE_WIDTH - 2 * PAGE_MARGIN - indent * 5);
        VBox box = new VBox(text);
        box.setPadding(new Insets(0, 0, 0, indent * 5));
        // The height is taken after the font and wrap width are set, so it covers all the wrapped
        // lines that addtopage needs to reserve.
        addtopage(box, text.getLayoutBounds().getHeight());
    }

    private void newPage() {
        Pane page = new Pane();
        page.setPrefSize(PAGE_WIDTH, PAGE_HEIGHT);
        page.setMinSize(PAGE_WIDTH, PAGE_HEIGHT);
        page.setStyle("-fx-background-color: white;");
        pages.add(page);
        pageY = PAGE_MARGIN;
    }

    /** Places the node below the last one, on a new page when it does not fit on this one. */
    protected void addtopage(Node node, double height) {
        // A page break needs both overflow and something already on the page. For example, pageY
        // 780 and height 40 give 820 > 806, so a new page starts. A node taller than a whole page
        // goes at the top of a new page and overflows it, instead of producing empty pages.
        if (pageY + height > PAGE_HEIGHT - PAGE_MARGIN && pageY > PAGE_MARGIN) {
            newPage();
        }
        node.setLayoutX(PAGE_MARGIN);
        node.setLayoutY(pageY);
        // Only Region nodes get the outline. The VBoxes built by addText and addImage are regions.
        if (showBound.get() && node instanceof Region region) {
            region.setStyle("-fx-border-color: #c8c8c8;");
        }
        pages.get(pages.size() - 1).getChildren().add(node);
        // Each node is followed by a 4-pixel gap.
        pageY += height + GAP;
    }

    /** The item's images, one under another. */
    protected boolean _publish_imp_dicomimg(RMItem item) {
        for (DicomImage img : item.getImages()) {
            addImage(img.getBufferedImage(), IMAGE_WIDTH, item.indent.get());
        }
        return true;
    }

    private void addImage(BufferedImage image, double width, int indent) {
        ImageView view = new ImageView(SwingFXUtils.toFXImage(image, null));
        view.setPreserveRatio(true);
        view.setFitWidth(width);
        VBox box = new VBox(view);
        box.setPadding(new Insets(0, 0, 0, indent * 5));
        // The reserved height follows the aspect ratio the view keeps: an 800 × 600 image at width
        // 272 takes 272 × 600 / 800 = 204 pixels.
        addtopage(box, width * image.getHeight() / image.getWidth());
    }

    // ------------------------------------------------------------------ PDF

    /** Writes the report to a PDF file; false when it could not be written. */
    public boolean publishPdf(String path) {
        float margin = (float) PAGE_MARGIN;
        Document doc = new Document(PageSize.A4, margin, margin, margin, margin);
        // The stream is closed by try-with-resources, and the finally block closes the document
        // when an exception left it open.
        try (FileOutputStream out = new FileOutputStream(path)) {
            PdfWriter.getInstance(doc, out);
            doc.open();
            publishPdfItem(doc, report);
            doc.close();
            return true;
        } catch (IOException | DocumentException e) {
            log.warn("[Report] PDF 저장 실패: {}", e.getMessage(), e);
            return false;
        } finally {
            if (doc.isOpen()) {
                doc.close();
            }
        }
    }

    private void publishPdfItem(Document doc, RMItem item) throws IOException, DocumentException {
        if (item.type == RMItem.Type.BREASTIMAGE) {
            if (breastimg != null) {
                Image image = Image.getInstance(breastimg, null);
                image.scaleToFit(doc.right() - doc.left(), (float) PAGE_HEIGHT);
                doc.add(image);
            }
        } else if (!item.text.get().isEmpty()) {
            doc.add(pdfParagraph(item.text.get(), item.font.get(), item.indent.get()));
        }
        if (showImage.get() && !item.getImages().isEmpty()) {
            _publishpdf_imp_dicomimg(doc, item);
        }
        for (RMItem child : item.getChildren()) {
            publishPdfItem(doc, child);
        }
        String extra = additionalText.get(item.item_name.get());
        if (extra != null && !extra.isBlank()) {
            doc.add(pdfParagraph(extra, SmallFont, item.indent.get() + 4));
        }
    }

    private Paragraph pdfParagraph(String text, Font font, int indent) {
        Font f = font != null ? font : SmallFont;
        // The bold check reads the JavaFX font's style name, so MidFont and LargeFont become bold
        // Helvetica at 12 and 16 points, and SmallFont becomes regular at 11.
        boolean bold = f.getStyle().toLowerCase().contains("bold");
        Paragraph p = new Paragraph(text, FontFactory.getFont(FontFactory.HELVETICA, (float) f.getSize(),
                bold ? com.lowagie.text.Font.BOLD : com.lowagie.text.Font.NORMAL));
        // The PDF indent unit comes from the style, unlike the fixed 5 pixels per step on screen.
        p.setIndentationLeft(indent * reportStyle.getIndentPixel());
        return p;
    }

    /** The item's images at the style's DICOM width. */
    protected boolean _publishpdf_imp_dicomimg(Document doc, RMItem item) {
        try {
            for (DicomImage img : item.getImages()) {
                Image image = Image.getInstance(img.getBufferedImage(), null);
                // Each image is scaled to the style's DICOM width, with the page height as the
                // limit for tall images, and keeps its aspect ratio.
                image.scaleToFit((float) reportStyle.getDicomWidth(), (float) PAGE_HEIGHT);
                image.setIndentationLeft(item.indent.get() * reportStyle.getIndentPixel());
                doc.add(image);
            }
            return true;
        } catch (IOException | DocumentException e) {
            log.warn("[Report] PDF 이미지 추가 실패: {}", e.getMessage(), e);
            return false;
        }
    }
}
