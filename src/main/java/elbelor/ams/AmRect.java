package elbelor.ams;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import elbelor.cmn.Viewport;

/**
 * The state of a rectangle annotation: its outline, eight handle squares, its place on screen and
 * in the image. Subclasses draw, select and move it.
 */
public abstract class AmRect {
    protected Color color = Color.YELLOW;
    protected double lineWidth = 1;
    protected final Rectangle rect = new Rectangle();
    /** Clockwise from the top-left corner. */
    protected final List<Rectangle> handlePoints = new ArrayList<>();
    protected double rectX;
    protected double rectY;
    protected double rectWidth;
    protected double rectHeight;
    /** The handle being dragged, -1 when the whole rectangle moves. */
    protected int selectedHandleIndex = -1;
    protected double moveOffsetX;
    protected double moveOffsetY;
    protected boolean selected = false;
    protected boolean attached = false;
    protected Pane overlayPane;
    protected double sourceX1;
    protected double sourceY1;
    protected double sourceX2;
    protected double sourceY2;

    protected AmRect() {
        for (int i = 0; i < 8; i++) {
            handlePoints.add(new Rectangle());
        }
    }

    /** Places the handles around rect. */
    protected abstract void updateHdpts();

    public abstract void setRectangle(elbelor.geom.Rectangle rectangle);

    public abstract void setColor(Color c);

    public abstract void setLineWidth(double width);

    public abstract void attach(Pane pane, double x, double y, double w, double h);

    public abstract void reattach(Pane pane);

    public abstract void detach();

    public abstract void move(double x, double y);

    public abstract void show();

    public abstract void hide();

    public abstract void resetSourceCoordinates(Viewport viewport);

    public abstract void resetDestCoordinates(Viewport viewport);

    public abstract void resetDestCoordinates(Viewport viewport, double zoomRate);
}
