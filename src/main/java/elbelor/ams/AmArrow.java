package elbelor.ams;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Polyline;

import elbelor.cmn.Viewport;
import elbelor.geom.Point;

/**
 * An arrow annotation: a line from point 1 to point 2 with its head at point 2 and a handle at each
 * end. The source points are in image pixels; the line is drawn in pane pixels through a Viewport.
 * A press on a handle drags that end, a press on the line drags the whole arrow.
 */
public class AmArrow {
    private static final double HIT_TOLERANCE = 6.0;
    private static final double HEAD_LENGTH = 8.0;

    protected final HandlePoint handlePoint1 = new HandlePoint();
    protected final HandlePoint handlePoint2 = new HandlePoint();
    protected Color color = Color.YELLOW;
    protected AmGlobal.AM_LINE_STYLE lineStyle = AmGlobal.AM_LINE_STYLE.SOLID;
    protected double lineWidth = 1;
    protected final Line line = new Line();
    protected final Polyline head = new Polyline();
    protected boolean selected = false;
    protected double sourceX1;
    protected double sourceY1;
    protected double sourceX2;
    protected double sourceY2;
    protected AnnotationSource source = AnnotationSource.USER_DRAWN;
    protected boolean fromIView = false;
    private Pane overlayPane;
    /** 1 or 2 while an end is held, 0 while the whole arrow is, -1 otherwise. */
    private int held = -1;
    private double lastX;
    private double lastY;

    public AmArrow() {
        handlePoint1.setVisible(false);
        handlePoint2.setVisible(false);
    }

    public void setColor(Color c) {
        color = c;
        line.setStroke(c);
        head.setStroke(c);
    }

    public void setLineStyle(AmGlobal.AM_LINE_STYLE style) {
        lineStyle = style;
        line.getStrokeDashArray().setAll(style == AmGlobal.AM_LINE_STYLE.DASHED ? List.of(6.0, 4.0) : List.of());
    }

    public void setLineWidth(double width) {
        lineWidth = width;
        line.setStrokeWidth(width);
        head.setStrokeWidth(width);
    }

    public AmGlobal.AM_SHAPE getShapeType() {
        return AmGlobal.AM_SHAPE.ARROW;
    }

    /** End points in image pixels; drawn after resetDestCoordinates. */
    public void setSourceData(double x1, double y1, double x2, double y2) {
        sourceX1 = x1;
        sourceY1 = y1;
        sourceX2 = x2;
        sourceY2 = y2;
    }

    public Point getSourcePt1() {
        return new Point(sourceX1, sourceY1);
    }

    public Point getSourcePt2() {
        return new Point(sourceX2, sourceY2);
    }

    public void show() {
        line.setVisible(true);
        head.setVisible(true);
        updateSelection();
    }

    public void hide() {
        line.setVisible(false);
        head.setVisible(false);
        updateSelection();
    }

    /** Moves the arrow onto the pane, leaving the one it was on. */
    public void reattach(Pane pane) {
        if (overlayPane != pane) {
            detach();
        }
        overlayPane = pane;
        for (Node node : nodes()) {
            if (!pane.getChildren().contains(node)) {
                pane.getChildren().add(node);
            }
        }
    }

    public void detach() {
        if (overlayPane != null) {
            overlayPane.getChildren().removeAll(nodes());
        }
        overlayPane = null;
    }

    /** Draws the source points through the viewport; the zoom rate is the viewport's own. */
    public void resetDestCoordinates(Viewport viewport, double zoomRate) {
        Point a = viewport.src2dst(sourceX1, sourceY1, 0);
        Point b = viewport.src2dst(sourceX2, sourceY2, 0);
        place(a.x, a.y, b.x, b.y);
    }

    /** Reads the drawn line back into source points. */
    public void resetSourceCoordinates(Viewport viewport) {
        Point a = viewport.dst2src(line.getStartX(), line.getStartY(), 0);
        Point b = viewport.dst2src(line.getEndX(), line.getEndY(), 0);
        setSourceData(a.x, a.y, b.x, b.y);
    }

    /** A press at pane pixels (x, y): true when it hits a handle or the line. */
    public boolean select(double x, double y) {
        if (handlePoint1.hits(x, y)) {
            held = 1;
        } else if (handlePoint2.hits(x, y)) {
            held = 2;
        } else {
            held = distanceToLine(x, y) <= HIT_TOLERANCE ? 0 : -1;
        }
        selected = held >= 0;
        lastX = x;
        lastY = y;
        return selected;
    }

    /** Handles show while the arrow is selected and visible. */
    public void updateSelection() {
        boolean show = selected && line.isVisible();
        handlePoint1.setVisible(show);
        handlePoint2.setVisible(show);
    }

    public void deselect() {
        selected = false;
        held = -1;
    }

    /** Drags the held end, or the whole arrow, to pane pixels (x, y). */
    public void move(double x, double y) {
        if (held == 1) {
            place(x, y, line.getEndX(), line.getEndY());
        } else if (held == 2) {
            place(line.getStartX(), line.getStartY(), x, y);
        } else if (held == 0) {
            double dx = x - lastX;
            double dy = y - lastY;
            place(line.getStartX() + dx, line.getStartY() + dy, line.getEndX() + dx, line.getEndY() + dy);
        }
        lastX = x;
        lastY = y;
    }

    private void place(double x1, double y1, double x2, double y2) {
        line.setStartX(x1);
        line.setStartY(y1);
        line.setEndX(x2);
        line.setEndY(y2);
        double angle = Math.atan2(y2 - y1, x2 - x1);
        double left = angle + Math.PI - Math.toRadians(25);
        double right = angle + Math.PI + Math.toRadians(25);
        head.getPoints().setAll(x2 + HEAD_LENGTH * Math.cos(left), y2 + HEAD_LENGTH * Math.sin(left), x2, y2,
                x2 + HEAD_LENGTH * Math.cos(right), y2 + HEAD_LENGTH * Math.sin(right));
        handlePoint1.setCenter(x1, y1);
        handlePoint2.setCenter(x2, y2);
    }

    private double distanceToLine(double x, double y) {
        double x1 = line.getStartX();
        double y1 = line.getStartY();
        double dx = line.getEndX() - x1;
        double dy = line.getEndY() - y1;
        double lengthSq = dx * dx + dy * dy;
        double t = lengthSq == 0 ? 0 : Math.max(0, Math.min(1, ((x - x1) * dx + (y - y1) * dy) / lengthSq));
        return Math.hypot(x - (x1 + t * dx), y - (y1 + t * dy));
    }

    private List<Node> nodes() {
        return List.of(line, head, handlePoint1, handlePoint2);
    }

    /** A handle drawn as a triangle or a square around its centre. */
    public static class HandlePoint extends Polygon {
        private static final double SIZE = 5.0;
        private AmGlobal.AM_POINT_STYLE style = AmGlobal.AM_POINT_STYLE.WHITE_RECT;
        private double centerX;
        private double centerY;

        public void setPointStyle(AmGlobal.AM_POINT_STYLE pointStyle) {
            style = pointStyle;
            boolean black = style == AmGlobal.AM_POINT_STYLE.BLACK_TRI;
            setFill(black ? Color.BLACK : Color.WHITE);
            setStroke(black ? Color.WHITE : Color.BLACK);
            setCenter(centerX, centerY);
        }

        void setCenter(double x, double y) {
            centerX = x;
            centerY = y;
            if (style == AmGlobal.AM_POINT_STYLE.BLACK_TRI) {
                getPoints().setAll(x, y - SIZE, x + SIZE, y + SIZE, x - SIZE, y + SIZE);
            } else {
                getPoints().setAll(x - SIZE, y - SIZE, x + SIZE, y - SIZE, x + SIZE, y + SIZE, x - SIZE, y + SIZE);
            }
        }

        boolean hits(double x, double y) {
            return Math.abs(x - centerX) <= HIT_TOLERANCE && Math.abs(y - centerY) <= HIT_TOLERANCE;
        }
    }
}
