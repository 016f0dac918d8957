/*
 * Builds a JavaFX Group holding a fixed-size vector sketch of two breasts. Each side gets an
 * outline circle, an axilla lobe clipped to lie outside it, dashed cross guides, dotted nipple and
 * areola rings, clock-hour labels and a side label, and there is an optional column of category
 * swatches at the right. render stores the chosen foreground colour in a field that every drawing
 * helper reads, so the helpers depend on render having set it first. The static geometry methods
 * expose the same positions and radii to callers.
 */
package elbelor.busreport.mod.diagram;

import javafx.geometry.VPos;
import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeType;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import elbelor.cmn.Enums;

/**
 * Vector renderer for breast diagrams built from JavaFX shapes: both breasts with axilla prolongation, clock-face
 * guides, nipple and areola circles, and an optional category legend.
 *
 * Element sizes are derived from the breast radius: nippleRadius = BREAST_RADIUS * 0.10, axillaRadius = BREAST_RADIUS
 * * 0.40, areolaRadius = BREAST_RADIUS * 0.30.
 */
public class BreastDiagramVectorRenderer {

    // -- Layout ---------------------------------------------------------------

    public static final double CANVAS_WIDTH = 401;
    public static final double CANVAS_HEIGHT = 155;

    static final double SCALE = 0.37830188679245286;
    static final double LEGEND_START_RATIO = 0.82;

    /**
     * Canvas positions per side: posLr 2 ("Right") is centred at x 87 on the left half and posLr 1
     * ("Left") at x 223, both at NIPPLE_Y.
     */
    static final double NIPPLE_X_RIGHT = 87.0;
    static final double NIPPLE_X_LEFT = 223.0;
    static final double NIPPLE_Y = 88.5;

    public static final double BREAST_RADIUS = 48.0;

    // Nipple / areola / axilla circle sizes
    static final double NIPPLE_FACTOR = 0.20 * 0.5; // nipple radius = BREAST_RADIUS * 0.10 = 4.8px
    static final double NIPPLE_DASH_ON = 0.1;
    static final double NIPPLE_DASH_OFF = 2.0;
    static final double DOTTED_STROKE_WIDTH = 0.8;
    static final double AXILLA_FACTOR = 0.40; // axillaRadius = BREAST_RADIUS * 0.40
    public static final double AREOLA_FACTOR = 0.30; // areolaRadius = BREAST_RADIUS * 0.30

    /**
     * The axilla centre lies this far from the nipple, on a line raised AXILLA_ANGLE_DEG above
     * horizontal toward the outer side of each breast.
     */
    static final double AXILLA_DISTANCE = 55.67999999999999;
    static final double AXILLA_ANGLE_DEG = 34.4;

    // posLr: 1 = left breast, 2 = right breast
    public static double nippleX(int posLr) {
        return posLr == 1 ? NIPPLE_X_LEFT : NIPPLE_X_RIGHT;
    }

    // Axilla center position
    public static double[] axillaCenter(int posLr) {
        // For posLr 1, cos 34.4° ≈ 0.825 and sin ≈ 0.565, so the centre is about (223 + 45.9, 88.5
        // − 31.5) = (268.9, 57.0). For posLr 2, dir is −1, giving about (41.1, 57.0). Subtracting
        // from y moves the centre upward because JavaFX y grows downward.
        double cx = nippleX(posLr);
        double dir = (posLr == 1) ? 1 : -1;
        double rad = Math.toRadians(AXILLA_ANGLE_DEG);
        double ax = cx + dir * AXILLA_DISTANCE * Math.cos(rad);
        double ay = NIPPLE_Y - AXILLA_DISTANCE * Math.sin(rad);
        return new double[] { ax, ay };
    }

    public static double canvasWidth(boolean legend) {
        // Without a legend the width stops where the legend would begin, 328.82 instead of 401, so
        // callers can size the canvas to crop the legend column.
        return legend ? CANVAS_WIDTH : legendStartX();
    }

    static double legendStartX() {
        return CANVAS_WIDTH * LEGEND_START_RATIO;
    }

    /**
     * With BREAST_RADIUS 48, the nipple, axilla and areola radii come to 4.8, 19.2 and 14.4.
     */
    public static double nippleRadius() {
        return BREAST_RADIUS * NIPPLE_FACTOR;
    }

    public static double axillaRadius() {
        return BREAST_RADIUS * AXILLA_FACTOR;
    }

    public static double areolaRadius() {
        return BREAST_RADIUS * AREOLA_FACTOR;
    }

    // -- Render -------------------------------------------------------------

    private Circle makeDottedCircle(double cx, double cy, double r) {
        Circle dot = new Circle(cx, cy, r);
        dot.setFill(Color.TRANSPARENT);
        dot.setStroke(foreground);
        dot.setStrokeWidth(DOTTED_STROKE_WIDTH);
        dot.setStrokeType(StrokeType.CENTERED);
        dot.setStrokeLineCap(StrokeLineCap.ROUND);
        // A 0.1 dash with a 2.0 gap and round caps turns the stroke into a ring of small dots.
        dot.getStrokeDashArray().setAll(NIPPLE_DASH_ON, NIPPLE_DASH_OFF);
        return dot;
    }

    /**
     * Shared drawing colour: each render call overwrites it, falling back to black on null, and
     * every helper below reads it.
     */
    private Color foreground = Color.BLACK;

    public Group render(boolean legend) {
        return render(legend, CANVAS_WIDTH);
    }

    public Group render(boolean legend, double anchorWidth) {
        return render(legend, anchorWidth, Color.BLACK);
    }

    public Group render(boolean legend, double anchorWidth, Color foreground) {
        this.foreground = foreground != null ? foreground : Color.BLACK;
        Group group = new Group();

        // Force the group bounds so JavaFX doesn't compute bounds from shapes
        // only.
        Rectangle bounds = new Rectangle(0, 0, anchorWidth, CANVAS_HEIGHT);
        bounds.setFill(Color.TRANSPARENT);
        bounds.setStroke(Color.TRANSPARENT);
        // Added first so it sits behind every shape; its width is anchorWidth, so a caller can
        // pass canvasWidth(false) to size the group without the legend column.
        group.getChildren().add(bounds);

        drawBreast(group, 2, "Right");
        drawBreast(group, 1, "Left");

        if (legend) {
            drawLegend(group);
        }
        return group;
    }

    private void drawBreast(Group group, int posLr, String label) {
        double cx = nippleX(posLr);
        double cy = NIPPLE_Y;
        double r = BREAST_RADIUS;

        // 1. Breast circle (outline, no fill)
        Circle breast = new Circle(cx, cy, r);
        breast.setFill(Color.TRANSPARENT);
        breast.setStroke(foreground);
        breast.setStrokeWidth(1.0);
        breast.setStrokeType(StrokeType.CENTERED);
        group.getChildren().add(breast);

        // 2. Axilla prolongation: ellipse subtract breast circle
        double[] ax = axillaCenter(posLr);
        double axR = axillaRadius();
        // The ellipse is 1.5 × axR wide and axR tall, 28.8 by 19.2 with the current radius; the
        // rotation is set before the subtraction so the clipped outline uses the tilted ellipse.
        Ellipse axilla = new Ellipse(ax[0], ax[1], axR * 1.5, axR * 1.0);
        // Rotation in JavaFX degree convention, mirrored between right and left.
        axilla.setRotate(posLr == 2 ? -40.0 : 40.0);

        // Subtract breast circle from axilla
        Shape axillaOutside = Shape.subtract(axilla, breast);
        // Only the part of the ellipse outside the breast circle is styled and added; the ellipse
        // itself is never placed in the group, so the lobe meets the outline without overlapping
        // it.
        axillaOutside.setFill(Color.TRANSPARENT);
        axillaOutside.setStroke(foreground);
        axillaOutside.setStrokeWidth(1.0);
        group.getChildren().add(axillaOutside);

        // 3. Dashed guides
        addDashedLine(group, cx, cy - r, cx, cy + r);
        addDashedLine(group, cx - r, cy, cx + r, cy);

        // 4. Nipple and areola dotted circles
        group.getChildren().add(makeDottedCircle(cx, cy, nippleRadius()));
        group.getChildren().add(makeDottedCircle(cx, cy, areolaRadius()));

        // 5. Clock labels
        double pad = 3;
        // With r 48 and pad 3, the 12 and 6 labels centre 55 px above and below the nipple (y 33.5
        // and 143.5); the 3 and 9 labels sit 56 and 60 px out, measured to their centres.
        addClockLabel(group, "12", cx, cy - r - pad - 4);
        addClockLabel(group, "6", cx, cy + r + pad + 4);
        addClockLabel(group, "3", cx + r + pad + 5, cy);
        addClockLabel(group, "9", cx - r - pad - 9, cy);

        // 6. Laterality label
        Text lat = new Text(label);
        lat.setFont(Font.font("Arial", FontWeight.BOLD, 10));
        lat.setFill(foreground);
        // Measured after the font is set so the Right label can end at its breast's left edge (x
        // 39), while the Left label starts at its right edge (x 271); both baselines sit at y
        // 28.5.
        double latW = lat.getLayoutBounds().getWidth();
        if (posLr == 2) {
            lat.setX(cx - r - latW);
        }
        else {
            lat.setX(cx + r);
        }
        lat.setY(cy - r - 12);
        group.getChildren().add(lat);
    }

    private void addDashedLine(Group group, double x1, double y1, double x2, double y2) {
        Line line = new Line(x1, y1, x2, y2);
        line.setStroke(foreground);
        line.setStrokeWidth(0.6);
        line.getStrokeDashArray().addAll(3.0, 3.0);
        group.getChildren().add(line);
    }

    private void addClockLabel(Group group, String text, double x, double y) {
        Text label = new Text(text);
        label.setFont(Font.font("Arial", 7));
        label.setFill(foreground);
        label.setTextOrigin(VPos.CENTER);

        // Subtracting half the measured width centres the text on x; VPos.CENTER already centres
        // it on y.
        label.setX(x - label.getLayoutBounds().getWidth() / 2);
        label.setY(y);

        group.getChildren().add(label);
    }

    // ── Legend ───────────────────────────────────────────────────────────────

    private void drawLegend(Group group) {
        // Starts at the same x where canvasWidth(false) cuts the canvas, so cropping removes the
        // whole legend.
        double x = legendStartX();
        double yTop = 20.7855;
        double legendH = 113.4135;


         Enums.Category[] cats = {
             Enums.Category.C5, Enums.Category.C4C, Enums.Category.C4B,
             Enums.Category.C4A, Enums.Category.C3, Enums.Category.C2
         };

        // Six rows share 113.4135 px, giving rowH ≈ 18.90 and boxSize = min(10.40, 14) ≈ 10.40;
        // the first box thus starts at y ≈ 20.79 + 4.25 = 25.04.
        double rowH = legendH / cats.length;
        double boxSize = Math.min(rowH * 0.55, 14);

        for (int i = 0; i < cats.length; i++) {
            double rowTop = yTop + i * rowH;
            double boxY = rowTop + (rowH - boxSize) / 2;
            Color swatch = cats[i].getColor();
            // A category with no colour draws nothing, leaving its row blank rather than moving
            // later rows up.
            if(swatch != null) {
                Rectangle box = new Rectangle(x, boxY, boxSize, boxSize);
                box.setFill(swatch);
                box.setStroke(foreground);
                box.setStrokeWidth(0.5);
                group.getChildren().add(box);

                Text lbl = new Text("Cat. " + cats[i].toString());
                lbl.setFont(Font.font("Arial", FontWeight.BOLD, 9.0));
                lbl.setFill(foreground);
                lbl.setX(x + boxSize + 4);
                // The baseline sits 2 px above the box bottom so the bold 9 pt text lines up
                // beside the swatch.
                lbl.setY(boxY + boxSize - 2);

                group.getChildren().add(lbl);
            }
        }
    }
}
