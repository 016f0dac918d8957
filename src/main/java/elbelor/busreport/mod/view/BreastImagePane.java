/*
 * Draws a breast diagram in a JavaFX pane. The background comes from BreastDiagramVectorRenderer,
 * followed by one marker per mass: an ellipse, a polygon copied from the mass's segmentation
 * outline, or a small ellipse at an axilla or subareolar spot. Update remembers its inputs and
 * clears the pane through Background. It then orders the masses so higher categories, and then the
 * selected mass, are drawn last, and hands each one to drawOnStandard, which parses side, clock
 * direction and distance from the position text and picks the marker kind from the size text.
 * Positions are measured from fixed nipple coordinates, with clock hour h turned into the angle h
 * × 30° from straight up. The drawingSelected flag is set by the Update loop and read by
 * applyMarkerStyle, so marker styling depends on being called inside that loop, and setters such
 * as setCaptureMode, setDisplayScale and setDiagramConfig only store values that show after the
 * next Update, refreshDiagram or Clear.
 */
package elbelor.busreport.mod.view;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.OptionalDouble;

import javafx.collections.ObservableList;
import javafx.scene.Group;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeType;
import javafx.scene.transform.Scale;

import elbelor.busreport.alg.DiagramSizeParser;
import elbelor.busreport.alg.SegmentationSizeMatcher;
import elbelor.busreport.dat.ReportData;
import elbelor.busreport.dat.ReportDataSet;
import elbelor.busreport.dat.Segmentation;
import elbelor.busreport.mod.MassModel;
import elbelor.busreport.mod.diagram.BreastDiagramVectorRenderer;
import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums;
import elbelor.cmn.Viewport;
import elbelor.fx.ThemeColors;
import elbelor.geom.Point;
import elbelor.ocr.RawPositionExtractor;
import elbelor.rpt.MassMeasurementBounds;
import elbelor.rpt.ReportStyle;
import elbelor.util.core.NumberUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 유방 모식도 배경, segments, ellipses 를 그리는 JavaFX Pane.
 */
public class BreastImagePane extends Pane {
    protected static Logger log = LoggerFactory.getLogger(BreastImagePane.class);
    /**
     * Fixed diagram size in pixels: the width anchors capture mode, the height is the pane's
     * minimum height, and both size the blank image handed to loadAttach.
     */
    protected final int IMAGEVIEW_WIDTH = 401;
    protected final int IMAGEVIEW_HEIGHT = 155;
    /**
     * Nipple centres in diagram coordinates; a side code of 1 selects the x of 223, and any other
     * code falls back to 87. Every position offset and every subareolar marker starts from one of
     * these points.
     */
    private static final double NIPPLE_X_RIGHT = 87;
    private static final double NIPPLE_X_LEFT = 223;
    private static final double NIPPLE_Y = 88.5;
    /**
     * Radius used for a special-area marker axis when the parsed size for that axis is zero or
     * less.
     */
    private static final double AXILLA_DEFAULT_RADIUS = 5.0;
    private static final double SUBAREOLAR_DEFAULT_RADIUS = 4.0;

    /** 마커 크기 배율 기본값. */
    public static final double DEFAULT_MASS_SCALE = 24.0;

    // Marker stroke/fill constants — category color fills the marker; the selected mass
    // gets a highlighted border and a stronger fill.
    static final double MARKER_STROKE_WIDTH = 1.0;
    /**
     * deriveColor multiplies the category colour's own opacity by these factors, so an opaque
     * colour is filled at 45% normally and at 65% when selected.
     */
    static final double MARKER_FILL_OPACITY = 0.45;
    static final Color SELECTED_STROKE_COLOR = Color.web("#1E90FF");

    static final double SELECTED_STROKE_WIDTH = 2.5;
    static final double SELECTED_FILL_OPACITY = 0.65;

    /**
     * Inputs of the last Update, kept so refreshDiagram can redraw after a style or scale change;
     * the list reference is stored as given.
     */
    private ReportData lastSrdm = null;
    private ObservableList<MassModel> lastData = null;
    /**
     * Compared by identity, not equals, when Update moves it to the end of the drawing order.
     */
    private MassModel selectedMass = null;
    /**
     * Reset in Update's finally block so a failed loop cannot leave later markers highlighted.
     */
    private boolean drawingSelected = false; // true while the selected mass is being drawn in update loop
    /**
     * Multiplies every mass size into a marker radius; setMassScale keeps it positive.
     */
    private double massScale = DEFAULT_MASS_SCALE;
    /**
     * Chooses whether the background is rendered with a legend, which also changes the canvas
     * width outside capture mode.
     */
    private boolean legend = true;
    /**
     * Applied as a Scale transform on the whole pane; 1.0 adds no transform.
     */
    private double displayScale = 1.0;
    /** 리포트·스냅샷 저장용: 고정 폭으로 그리고 선택 강조를 하지 않음. */
    private boolean captureMode = false;

    /**
     * Starts with the bare background so the pane has its size before any data arrives.
     */
    public BreastImagePane() {
        Clear();
    }

    /**
     * Returns false for null and when NumberUtil.safeCastDouble throws NumberFormatException. The
     * parsed value is thrown away, so callers parse the text again, and other exception types are
     * not caught here.
     */
    public static boolean isNumeric(String strNum) {
        if (strNum == null) {
            return false;
        }
        try {
            NumberUtil.safeCastDouble(strNum);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Draws only the background; the stored inputs are kept, so refreshDiagram would bring the
     * markers back.
     */
    public void Clear() {
        Background();
    }

    /**
     * Only stored; the highlight appears on the next Update or refreshDiagram.
     */
    public void setSelectedMass(MassModel m) {
        selectedMass = m;
    }

    /**
     * Capture mode and the override both force black; otherwise the theme's VALUE_TEXT role colour
     * is looked up with black passed as the second argument. Used for the background strokes and
     * unselected marker borders.
     */
    private Color diagramForeground() {
        return (captureMode || blackForegroundOverride)
                ? Color.BLACK
                : ThemeColors.of(ThemeColors.Role.VALUE_TEXT, Color.BLACK);
    }

    private boolean blackForegroundOverride = false;

    /** true: 전경(배경 벡터·마커 테두리) 검정. false: 캡처 모드가 아니면 테마 VALUE_TEXT 색. */
    public void setBlackForegroundOverride(boolean b) {
        this.blackForegroundOverride = b;
    }
    public boolean isCaptureMode() {
        return captureMode;
    }

    /**
     * 마지막으로 받은 데이터로 모식도를 다시 그린다. 데이터가 없으면 배경만 그린다.
     */
    public void refreshDiagram() {
        // Both inputs must be present, since Update dereferences each.
        if (lastSrdm != null && lastData != null) {
            Update(lastSrdm, lastData);
        } else {
            Background();
        }
    }

    public void Update(ReportData srdm, ObservableList<MassModel> data) {
        lastSrdm = srdm;
        lastData = data;
        // Clearing first keeps markers from piling up across repeated updates.
        Background();
        Enums.Category type = Enums.Category.C1;
        try {
            int breast_radius = srdm.getBreastRadius();
            // In the overall_single category mode the BI-RADS flag is forced off, which lets C0
            // masses keep their markers in shouldSkipDiagramMarker.
            boolean overallSingle = "overall_single".equals(
                    ReportDataSet.getInstance().getReportStyle().getCategoryMode());
            // Sorting a copy leaves the caller's observable list untouched. The sort is ascending
            // by category value, so more severe masses are added later and sit on top.
            List<MassModel> orderedMasses = new ArrayList<>(data);
            orderedMasses.sort(Comparator.comparingInt(BreastImagePane::categorySeverity));
            // removeIf reports whether the selected mass was in the list, so a selection that is
            // not in this data is not appended and drawn.
            if (selectedMass != null && orderedMasses.removeIf(m -> m == selectedMass)) {
                orderedMasses.add(selectedMass);
            }
            for (MassModel tm : orderedMasses) {
                // Set before each draw call; applyMarkerStyle reads it to pick the highlighted
                // stroke and fill.
                drawingSelected = (tm == selectedMass);
                String position = tm.getPosition().get();
                String size = tm.getSizeAsMm_UserDefined().get();

                // A mass with neither size text nor a segmentation has nothing to size its marker,
                // so it is skipped. A null size string throws at this check and ends the loop
                // through the catch below.
                boolean shouldDraw = !size.isEmpty() || (tm.getSegmentation() != null);
                if (shouldDraw) {
                    type = tm.getModifiableCategory();
                    boolean biradsVisible = tm.getModifiable_category_B().get() && !overallSingle;
                    drawOnStandard(srdm, position, type, breast_radius,
                            tm.getSegmentation(), this, size, biradsVisible);
                }
            }
        } catch (Exception ex) {
            // Any exception here stops the remaining masses for this update; markers already added
            // stay on the pane.
            log.warn("[BUS] 유방 모식도 업데이트 실패: {}", ex.getMessage());
        } finally {
            drawingSelected = false;
        }
    }

    protected void Background() {

        // Removes markers as well as the old background; every redraw starts from here.
        getChildren().clear();
        // 캡처 모드는 고정 폭, 그 외에는 legend 포함 여부에 따른 캔버스 폭.
        double anchorWidth = captureMode ? IMAGEVIEW_WIDTH : BreastDiagramVectorRenderer.canvasWidth(legend);
        // A fresh Group is rendered on each call, so a foreground or legend change takes effect
        // here.
        Group diagram = new BreastDiagramVectorRenderer().render(
                legend, anchorWidth, diagramForeground());
        getChildren().add(diagram);
        // Cleared before adding so repeated calls do not stack Scale transforms; at scale 2.0 a
        // second call would otherwise draw at 4.0.
        getTransforms().clear();
        if (displayScale != 1.0) {
            getTransforms().add(new Scale(displayScale, displayScale));
        }
        // The width limit is the unscaled canvas width, not multiplied by displayScale.
        setMaxWidth(anchorWidth);
        setMinHeight(IMAGEVIEW_HEIGHT);
    }

    /**
     * 스냅샷용 캡처 모드 설정.
     */
    public void setCaptureMode(boolean capture) {
        // Only stored; call refreshDiagram afterwards so the anchor width, foreground and
        // selection highlight follow it.
        this.captureMode = capture;
    }

    /**
     * 모식도 표시 배율. 0 이하이면 1.0.
     */
    public void setDisplayScale(double s) {
        // Example: 0 or -2 becomes 1.0, which makes Background add no transform.
        this.displayScale = (s > 0) ? s : 1.0;
    }

    /**
     * Wraps an image in a Viewport sized w by h and fits it; drawOnStandard builds one from a
     * blank ARGB image of the diagram size for each mass.
     */
    protected Viewport loadAttach(BufferedImage bi, double w, double h) {
        Viewport vp = new Viewport(null, w, h);
        vp.setDcmImg(new DicomImage(bi, null, null), true);
        vp.fit(false);
        return vp;
    }
    
    /**
     * Copies the segmentation outline as a polygon centred on the mass position. The offset of
     * each vertex from the outline's bounding-box centre is multiplied by pixel spacing ×
     * BREAST_RADIUS × rate / (10 × radius). An extent of 10 × radius spacing units therefore spans
     * BREAST_RADIUS on the diagram. An outline without vertices draws nothing.
     */
    protected void segmentAttach(Segmentation seg, int pos_lr, double dir, double distance, double radius, double width_rate, double height_rate, Enums.Category type, Pane pane, Viewport vp) {
        List<Point> vtx = seg.getVertices();
        if (vtx == null || vtx.isEmpty()) {
            return;
        }

        // Side 1 uses the nipple at 223; every other side value uses the one at 87.
        double center = (pos_lr == 1) ? NIPPLE_X_LEFT : NIPPLE_X_RIGHT;
        double middle = NIPPLE_Y;

        // 유두 중심에서 시계 방향(dir)과 거리 비율만큼 이동
        if (distance != 0.0 && MassMeasurementBounds.isValidDistanceCm(distance)) {
            // Clock hour h is the angle h × π/6 from straight up. At 3 o'clock sin is 1 and cos 0,
            // so the point moves right by BREAST_RADIUS × distance / radius. At 12 it moves up,
            // since y grows downward. The guard above leaves the nipple point for a zero or
            // out-of-range distance.
            center += BreastDiagramVectorRenderer.BREAST_RADIUS * distance / radius * Math.sin(Math.PI / 6.0 * dir);
            middle -= BreastDiagramVectorRenderer.BREAST_RADIUS * distance / radius * Math.cos(Math.PI / 6.0 * dir);
        }

        // The bounding-box centre, not the vertex mean, is the anchor, so many vertices crowded on
        // one side do not pull the outline off the position.
        Point segCenter = findSegmentCenter(vtx);
        // Each axis uses its own pixel spacing, so a non-square spacing keeps the outline's true
        // proportions.
        double scaleX = seg.getPixelSpacing().x * BreastDiagramVectorRenderer.BREAST_RADIUS * width_rate / (10.0 * radius);
        double scaleY = seg.getPixelSpacing().y * BreastDiagramVectorRenderer.BREAST_RADIUS * height_rate / (10.0 * radius);

        Polygon poly = new Polygon();

        for (Point p : vtx) {
            poly.getPoints().add(center + (p.x - segCenter.x) * scaleX);
            poly.getPoints().add(middle + (p.y - segCenter.y) * scaleY);
        }

        // Styled by the same rule as the ellipses, so a polygon is highlighted when it belongs to
        // the selected mass.
        applyMarkerStyle(poly, type);
        // Added to the pane argument rather than to this pane; Update passes this pane.
        pane.getChildren().add(new Group(poly));
    }
    
    /**
     * Returns the midpoint of the vertices' bounding box. Example: vertices (10, 20), (30, 60) and
     * (25, 30) give (20, 40).
     */
    protected Point findSegmentCenter(List<Point> vtx) {
        Point min = new Point(Double.MAX_VALUE, Double.MAX_VALUE);
        Point max = new Point(Double.MIN_VALUE, Double.MIN_VALUE);
        
        for(Point pt : vtx) {
            if( pt.x < min.x ) {
                min.x = pt.x;
            }
            if( pt.y < min.y ) {
                min.y = pt.y;
            }
            if( pt.x > max.x ) {
                max.x = pt.x;
            }
            if( pt.y > max.y ) {
                max.y = pt.y;
            }    
        }
        return new Point((min.x+max.x)/2, (min.y+max.y)/2);
    }

    /**
     * Zero or negative scales are ignored and the previous value is kept.
     */
    public void setMassScale(double scale) {
        if (scale > 0) massScale = scale;
    }

    /**
     * Only stored; the legend choice applies at the next Background.
     */
    public void setDiagramConfig(boolean legend) {
        this.legend = legend;
    }

    /**
     * mass 크기(cm)와 배율로 마커 반지름을 계산한다.
     */
    static double markerRadius(double dimCm, double rate, double massScale, double radiusCm) {
        // Example: a size of 1.5, scale 24, rate 1 and radius 12 give 1.5 × 24 / 12 = 3.0.
        return dimCm * massScale * rate / radiusCm;
    }

    /**
     * Each axis falls back to the default on its own, so a size with only a width gives a width
     * from the size and the default height.
     */
    private double[] specialMarkerRadii(double ellipse_width, double ellipse_height, double defaultRadius, double radius) {
        double w = ellipse_width > 0 ? markerRadius(ellipse_width, 1.0, massScale, radius) : defaultRadius;
        double h = ellipse_height > 0 ? markerRadius(ellipse_height, 1.0, massScale, radius) : defaultRadius;
        return new double[] { w, h };
    }

    private void applyMarkerStyle(Shape marker, Enums.Category type) {
        // Capture mode suppresses the highlight so saved images show every mass alike.
        boolean selected = drawingSelected && !captureMode;
        marker.setStroke(selected ? SELECTED_STROKE_COLOR : diagramForeground());
        marker.setStrokeWidth(selected ? SELECTED_STROKE_WIDTH : MARKER_STROKE_WIDTH);
        // OUTSIDE keeps the border off the fill, so the thicker selected border does not shrink
        // the coloured area.
        marker.setStrokeType(StrokeType.OUTSIDE);
        // A missing category or category colour leaves a transparent fill with only the border
        // visible.
        Color base = (type != null) ? type.getColor() : null;
        double fillOpacity = selected ? SELECTED_FILL_OPACITY : MARKER_FILL_OPACITY;
        marker.setFill(base != null
                ? base.deriveColor(0, 1.0, 1.0, fillOpacity)
                : Color.TRANSPARENT);
    }

    /**
     * Draws a mass ellipse around the position offset from the nipple, adding it to this pane.
     * Sizes failing the size check draw nothing, while a distance failing its check is zeroed so
     * the marker sits on the nipple. Each radius is size × massScale × rate / (10 × radius), then
     * × 10. Example: width 15, scale 24, rate 1 and radius 12 give 3.0, then a radius of 30.
     */
    @SuppressWarnings("unused")
    protected void drawEllipse(Ellipse ellipse, int pos_lr, double dir, double distance, double radius,
                               Enums.Category type, double width_rate, double height_rate,
                               double ellipse_width, double ellipse_height) {
        if (!MassMeasurementBounds.isValidSizeCm(ellipse_width) || !MassMeasurementBounds.isValidSizeCm(ellipse_height)) {
            log.warn("[BUS] 모식도 마커 미표시: 비정상 mass 크기(cm 상한 {} 초과/비수치)",
                    MassMeasurementBounds.MAX_CM);
            return;
        }
        if (!MassMeasurementBounds.isValidDistanceCm(distance)) {
            log.warn("[BUS] 모식도 거리 오프셋 미적용: 비정상 유두 거리(cm 상한 {} 초과/비수치)",
                    MassMeasurementBounds.MAX_CM);
            distance = 0.0;
        }
        double center = NIPPLE_X_RIGHT;
        double middle = NIPPLE_Y;
        if (pos_lr == 1) {
            center = NIPPLE_X_LEFT;
        }

        double real_ecllipse_width = ellipse_width * massScale * width_rate / (10 * radius);
        double real_ecllipse_height = ellipse_height * massScale * height_rate / (10 * radius);

        double real_center = center;
        double real_middle = middle;

        // A zero distance skips the trigonometry and keeps the nipple point.
        if (distance != 0.0) {
            real_center = center + BreastDiagramVectorRenderer.BREAST_RADIUS * distance / radius * Math.sin(Math.PI / 6.0 * dir);
            real_middle = middle - BreastDiagramVectorRenderer.BREAST_RADIUS * distance / radius * Math.cos(Math.PI / 6.0 * dir);
        }

        ellipse = new Ellipse(real_center, real_middle, real_ecllipse_width * 10, real_ecllipse_height * 10);
        ellipse.setCenterX(real_center);
        ellipse.setCenterY(real_middle);

        applyMarkerStyle(ellipse, type);

        Group ecllipseGroup = new Group(ellipse);
        getChildren().add(ecllipseGroup);
    }

    /**
     * Draws an ellipse at a fixed point, with radii from specialMarkerRadii. Sizes that fail the
     * check draw nothing. Sizes of zero or less that pass it take defaultRadius for that axis.
     */
    protected void drawSpecialAreaMarker(double centerX, double centerY, double defaultRadius, Enums.Category type,
                                         double radius, double ellipse_width, double ellipse_height) {
        if (!MassMeasurementBounds.isValidSizeCm(ellipse_width) || !MassMeasurementBounds.isValidSizeCm(ellipse_height)) {
            log.warn("[BUS] 모식도 특수영역 마커 미표시: 비정상 크기(cm 상한 {} 초과/비수치)",
                    MassMeasurementBounds.MAX_CM);
            return;
        }
        double[] rr = specialMarkerRadii(ellipse_width, ellipse_height, defaultRadius, radius);
        double real_width = rr[0];
        double real_height = rr[1];

        Ellipse ellipse = new Ellipse(centerX, centerY, real_width, real_height);
        applyMarkerStyle(ellipse, type);
        Group ellipseGroup = new Group(ellipse);
        getChildren().add(ellipseGroup);
    }

    /**
     * Only side codes 1 and 2 have an axilla centre; any other code, including the -1 left by an
     * empty position, draws nothing.
     */
    protected void drawAxillaMarker(int pos_lr, Enums.Category type, double radius, double ellipse_width, double ellipse_height) {
        if (pos_lr != 1 && pos_lr != 2) {
            return; // 미검출 → 마커 미표시
        }
        double[] axCenter = BreastDiagramVectorRenderer.axillaCenter(pos_lr);
        double cx = axCenter[0];
        double cy = axCenter[1];
        drawSpecialAreaMarker(cx, cy, AXILLA_DEFAULT_RADIUS, type, radius, ellipse_width, ellipse_height);
    }

    /**
     * Uses areolaRadius() itself as the offset from the nipple.
     */
    static double[] computeSubareolarClockCenter(int pos_lr, double dir) {
        return computeSubareolarClockCenter(pos_lr, dir, BreastDiagramVectorRenderer.areolaRadius());
    }

    /**
     * Directions from 1 up to but not including 13 move the centre by offset along the clock
     * angle. Any other value, such as the -1 used when no minute-precision direction was read,
     * leaves the centre on the nipple. Example: dir 3 and offset 5 move x by +5; dir 6 moves y by
     * +5, downward.
     */
    static double[] computeSubareolarClockCenter(int pos_lr, double dir, double offset) {
        double centerX = (pos_lr == 1) ? NIPPLE_X_LEFT : NIPPLE_X_RIGHT;
        double centerY = NIPPLE_Y;
        if (dir >= 1 && dir < 13) {
            centerX += offset * Math.sin(Math.PI / 6.0 * dir);
            centerY -= offset * Math.cos(Math.PI / 6.0 * dir);
        }
        return new double[] { centerX, centerY };
    }

    /**
     * 유륜하 마커가 유륜 안쪽에 머물도록 시계 방향 오프셋 산정.
     * areolaRadius − markerRadius, 음수는 0(유륜 중앙까지만 이동).
     */
    static double subareolarClockOffset(double areolaRadius, double markerRadius) {
        // Example: an areola of 10 and a marker of 4 give 6; a marker of 12 gives 0, keeping the
        // centre on the nipple.
        return Math.max(0, areolaRadius - markerRadius);
    }

    /**
     * Offsets by the larger of the two marker radii so the marker stays inside the areola
     * whichever way it is turned, then draws through drawSpecialAreaMarker, which computes the
     * same radii again.
     */
    protected void drawSubareolarMarker(int pos_lr, Enums.Category type, double radius,
                                        double ellipse_width, double ellipse_height, double dir) {
        if (pos_lr != 1 && pos_lr != 2) {
            return; // 미검출 → 마커 미표시
        }
        double[] rr = specialMarkerRadii(ellipse_width, ellipse_height, SUBAREOLAR_DEFAULT_RADIUS, radius);
        double off = subareolarClockOffset(BreastDiagramVectorRenderer.areolaRadius(), Math.max(rr[0], rr[1]));
        double[] c = computeSubareolarClockCenter(pos_lr, dir, off);
        drawSpecialAreaMarker(c[0], c[1], SUBAREOLAR_DEFAULT_RADIUS, type, radius, ellipse_width, ellipse_height);
    }

    /** Higher value = keep on top (drawn later). */
    static int categorySeverity(MassModel m) {
        // Masses without a category sort first with -1 and end up underneath all others.
        if (m == null) {
            return -1;
        }
        Enums.Category c = m.getModifiableCategory();
        return (c != null) ? c.getValue() : -1;
    }

    /**
     * C1은 항상 모식도 마커 미표시, C0는 BI-RADS 등급이 표시될 때 마커 미표시.
     */
    static boolean shouldSkipDiagramMarker(Enums.Category type, boolean biradsVisible) {
        // Example: a C0 mass keeps its marker only when biradsVisible is false, as in
        // overall_single mode; every C2 or higher mass is drawn.
        if (type == Enums.Category.C1) {
            return true;
        }
        return biradsVisible && type == Enums.Category.C0;
    }

    /**
     * Chooses and draws one mass marker. The position text gives side, clock direction, distance
     * and axilla or subareolar flags. An axilla or subareolar position gets a special-area marker,
     * and other positions need a positive direction and a non-negative distance. The size text
     * then decides between an ellipse and the scaled segmentation outline, and any failure inside
     * the try is logged so only this mass is skipped.
     */
    protected void drawOnStandard(ReportData srdm, String position, Enums.Category type, double radius, Segmentation seg, Pane pane,  String size, boolean biradsVisible) {

        // A null segmentation is swapped for a new one with a fresh id from the dataset; each such
        // call takes an id.
        if (seg == null) {
            seg = new Segmentation();
            seg.setId(ReportDataSet.getInstance().make_new_segment_id());
        }
        
        try {
            // A blank ARGB image of the diagram size backs the Viewport passed on to
            // segmentAttach.
            BufferedImage bgImg = new BufferedImage(IMAGEVIEW_WIDTH, IMAGEVIEW_HEIGHT, BufferedImage.TYPE_INT_ARGB);
            Viewport vp = loadAttach(bgImg, IMAGEVIEW_WIDTH, IMAGEVIEW_HEIGHT);
            
            // With an empty or null position these defaults hold, and the direction check below
            // returns before anything is drawn.
            int pos_lr = -1;
            double dir = -1;
            int distance = -1;
            boolean ax_chk = false;
            boolean sa_chk = false;
            if (!(position == null) && !position.isEmpty()) {
                pos_lr = srdm.leftRightPosition(position);
                dir = srdm.directionPositionDouble(position);
                distance = srdm.distancePosition(position);
                ax_chk = srdm.axPosition(position);
                sa_chk = srdm.saPosition(position);
            }

            // The axilla test comes first, so a position flagged as both is drawn only at the
            // axilla.
            if (ax_chk || sa_chk) {
                if (shouldSkipDiagramMarker(type, biradsVisible)) {
                    return;
                }
                // Only the first token of the size text gives the special marker's width and
                // height.
                double[] sp = DiagramSizeParser.parseFirstTokenDims(size);
                double sp_w = sp[0];
                double sp_h = sp[1];
                if (ax_chk) {
                    drawAxillaMarker(pos_lr, type, radius, sp_w, sp_h);
                    return;
                }
                double saDir = -1;
                ReportStyle rs = ReportDataSet.getInstance().getReportStyle();
                // Without clock-minute precision, or when no direction is found, saDir stays -1
                // and the marker sits on the nipple.
                if (rs != null && rs.isClockMinutePrecision()) {
                    OptionalDouble d = RawPositionExtractor.extractClockDirection(position);
                    if (d.isPresent()) {
                        saDir = d.getAsDouble();
                    }
                }
                drawSubareolarMarker(pos_lr, type, radius, sp_w, sp_h, saDir);
                return;
            }

            // A distance of 0 passes and puts the marker on the nipple.
            if (dir <= 0 || distance < 0) {
                return;
            }
            if (shouldSkipDiagramMarker(type, biradsVisible)) {
                return;
            }
            
            double width_rate = 1.0;
            double height_rate = 1.0;
            double ellipse_width = 0.0;
            double ellipse_height  = 0.0;
            String default_size = "";
            // Reference size for the ratio checks below: the segmentation's bound width in mm
            // divided by 10. Example: a 20 mm bound width gives 2.0.
            default_size = Double.toString(seg.getBoundWidthAsMm()/10);
            // Commas separate several sizes; a string without commas gives one element.
            String[] seg_width = size.split(",");
            Ellipse ellipse = new Ellipse();
            boolean ellipseDrawingStart = false;
            boolean isDrawed = false;
            // The ellipse path is used when the outline has no vertices or cannot be read, when
            // the size text is empty, or when SegmentationSizeMatcher finds the text does not fit
            // the outline.
            try {
                ellipseDrawingStart = seg.getVertices().size()<=0;
            } catch ( Exception ex ) {
                ellipseDrawingStart = true;
            }
            if( size.equals("") ) {
                ellipseDrawingStart = true;
            } else if( !SegmentationSizeMatcher.matchesUserSize(seg, size) ) {
                // 샘플과 사용자에 의해 입력된 크기[mm]가 다르면 수동 마커 크기 입력
                ellipseDrawingStart = true;
            }

            if( ellipseDrawingStart ) {
                // 마커 표시
                if (seg_width.length == 1) {
                    // Example: "1.2x0.8" gives width 1.2 and height 0.8, and "1.5" gives a circle
                    // of 1.5. Tokens after the second are ignored, and an empty size draws nothing
                    // even when a segmentation exists.
                    String[] size_ellipse = size.split("x");
                        if (size_ellipse.length == 1) {
                            String ellipse_width_str = size_ellipse[0];
                            if ( !ellipse_width_str.equals("")) {
                                // Non-numeric text is drawn with zero sizes, so whether anything
                                // appears depends on the size check inside drawEllipse.
                                if (isNumeric(ellipse_width_str)) {
                                    try {
                                        ellipse_width = NumberUtil.safeCastDouble(ellipse_width_str);
                                    } catch (Exception ex) {
                                        ellipse_width = 0.0;
                                    }
                                    try {
                                        ellipse_height = NumberUtil.safeCastDouble(ellipse_width_str);
                                    } catch (Exception ex) {
                                        ellipse_height = 0.0;
                                    }
                                } else {
                                    ellipse_width = 0.0;
                                    ellipse_height  = 0.0;
                                }
                                drawEllipse(ellipse, pos_lr, dir, distance, radius, type, width_rate, width_rate, ellipse_width, ellipse_height);
                            }
                        } else {
                            String  ellipse_width_str = size_ellipse[0];
                            String ellipse_height_str  = size_ellipse[1];
                            // "x3" splits into an empty width and 3, so nothing is drawn.
                            if (!ellipse_width_str.equals("") && !ellipse_height_str.equals("")) {
                                if (isNumeric(ellipse_width_str) && isNumeric(ellipse_height_str)) {
                                    try {
                                        ellipse_width = NumberUtil.safeCastDouble(ellipse_width_str);
                                    } catch (Exception ex) {
                                        ellipse_width = 0.0;
                                    }
                                    try {
                                        ellipse_height = NumberUtil.safeCastDouble(ellipse_height_str);
                                    } catch (Exception ex) {
                                        ellipse_height  = 0.0;
                                    }
                                } else {
                                    ellipse_width = 0.0;
                                    ellipse_height  = 0.0;
                                }
                                drawEllipse(ellipse, pos_lr, dir, distance, radius, type, width_rate, width_rate, ellipse_width, ellipse_height);
                            }
                        }

                } else if (seg_width.length>1) {                                
                    for (int i = 0; i < seg_width.length; i++) {
                        // A single negated character class that strips everything except digits,
                        // '.', 'x', '*', '?', '{' and '}', so "1.2 x 0.8 cm" becomes "1.2x0.8".
                        // Only the first comma part holding such a pair is drawn; isDrawed stops
                        // the later ones.
                        String regExpX_PatternGet = "[^\\d*.?\\d*x{1}\\d*.?\\d*]";
                        String x_patternGet = seg_width[i].replaceAll(regExpX_PatternGet, "");
                        if(x_patternGet.equals("")) {
                            String regExpPatternGet = "[^\\d*.?\\d*]";
                            size.replaceAll(regExpPatternGet, "");
                        }else {
                            String[] size_list = x_patternGet.split("x");
                            if (size_list.length > 1 && isDrawed == false) {
                                // These parts are parsed without an isNumeric check, so a parse
                                // failure reaches the outer catch and skips this mass.
                                ellipse_width = NumberUtil.safeCastDouble(size_list[0]);
                                ellipse_height  = NumberUtil.safeCastDouble(size_list[1]);
                                drawEllipse(ellipse, pos_lr, dir, distance, radius, type, width_rate, width_rate, ellipse_width, ellipse_height);
                                isDrawed = true;
                            }
                        }
                    }
                }

            } else if( ! ellipseDrawingStart ) {
                /*
                 * segment 윤곽 표시
                 */
                if( seg_width.length == 1 ) { // 단일값
                    String[] xList = seg_width[0].split("x");
                    if( xList.length == 1 ) { // 단일값
                        // One value without 'x' is compared with the reference size. A ratio off
                        // by 0.3 or more draws a circle of the typed size; otherwise the outline
                        // is scaled by the ratio. Example: reference 2.0 and typed 2.4 give 0.2,
                        // so the outline is scaled by 1.2. Typed 3.0 gives 0.5, so a circle of 3.0
                        // is drawn.
                        if (isNumeric(seg_width[0])) {
                            double ocr_size = NumberUtil.safeCastDouble(seg_width[0]);
                            double base_size = NumberUtil.safeCastDouble(default_size);
                            double rate_chk = Math.abs((ocr_size/base_size) - 1); // 샘플과 사용자에 의해 입력된 크기[mm]가 30%이상 차이
                            if ( rate_chk >= 0.3 ) {
                                ellipse_width = ocr_size;
                                ellipse_height  = ocr_size;
                                drawEllipse(ellipse, pos_lr, dir, distance, radius, type, width_rate, width_rate, ellipse_width, ellipse_height);
                            } else {
                                width_rate = ocr_size/base_size;
                                height_rate = width_rate;
                                segmentAttach(seg, pos_lr, dir, distance, radius, width_rate, height_rate, type, pane, vp);
                            }
                        } 
                    } else  { // 두 개의 서로 다른 값
                        // With AxB text the outline is scaled by the first value over the
                        // reference, with no 30% check; a non-numeric first value draws it
                        // unscaled.
                        if ( isNumeric(xList[0]) ) {
                            double ocr_size = NumberUtil.safeCastDouble(xList[0]);
                            double base_size = NumberUtil.safeCastDouble(default_size);

                            width_rate = ocr_size/base_size;
                            height_rate = width_rate;
                            segmentAttach(seg, pos_lr, dir, distance, radius, width_rate, height_rate, type, pane, vp);
                        } else {
                            segmentAttach(seg, pos_lr, dir, distance, radius, width_rate, height_rate, type, pane, vp);
                        }
                    }
                } else if ( isNumeric(seg_width[0]) ) { // 여러 값 (첫 값 사용)
                    // With several comma values only the first is compared. Within 30% the outline
                    // is drawn with both rates left at 1.0, unlike the single-value case.
                    double ocr_size = NumberUtil.safeCastDouble(seg_width[0]);
                    double base_size = NumberUtil.safeCastDouble(default_size);

                    double rate_chk = Math.abs((ocr_size/base_size) - 1); // 샘플과 사용자에 의해 입력된 크기[mm]가 30%이상 차이
                    if ( rate_chk >= 0.3 ) {
                        ellipse_width = ocr_size;
                        ellipse_height  = ocr_size;
                        drawEllipse(ellipse, pos_lr, dir, distance, radius, type, width_rate, width_rate, ellipse_width, ellipse_height);
                    } else {
                        segmentAttach(seg, pos_lr, dir, distance, radius, width_rate, height_rate, type, pane, vp);
                    }
                } else {
                    // A non-numeric first value draws the outline unscaled.
                    segmentAttach(seg, pos_lr, dir, distance, radius, width_rate, height_rate, type, pane, vp);
                }

            } 
        } catch (Exception ex) {
            // Logged and swallowed so Update goes on to the next mass.
            log.warn("[BUS] 마커 타원 그리기 실패: {}", ex.getMessage());
        }
    }
}
