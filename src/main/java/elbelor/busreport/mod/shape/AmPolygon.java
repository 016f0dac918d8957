/*
 * Keeps a polygon in two coordinate spaces: sourcePoints holds image-space positions, while the
 * JavaFX Polygon holds a flat x,y list in screen space. resetDestCoordinates projects the source
 * points through a Viewport onto the shape, and resetSourceCoordinates reads the shape back into
 * source points. After new source data or a viewport change, resetDestCoordinates must run before
 * the shape matches the stored outline. reattach and detach move the shape between overlay panes.
 */
package elbelor.busreport.mod.shape;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;

import elbelor.cmn.Enums;
import elbelor.cmn.Viewport;
import elbelor.geom.Point;

/**
 * Simple polygon drawn directly over part of an image to indicate some spatial component. Shows no handle points; its
 * fill can be derived from a category.
 */
public class AmPolygon {
    private final Polygon polygonShape = new Polygon();
    private final List<Point> sourcePoints = new ArrayList<>();
    private Color color = Color.CYAN;
    private double lineWidth = 2;
    private Color fillColor = null;

    private Pane overlayPane = null;

    public AmPolygon() {
        polygonShape.setStrokeWidth(lineWidth);
        polygonShape.setStroke(color);
        polygonShape.setFill(fillColor);
    }

    public void setType(Enums.Category type) {
        // A null category, or one whose colour is null, leaves the polygon unfilled.
        setFill(type != null ? type.getColor() : null);
    }

    public void setLineWidth(double width) {
        lineWidth = width;
        polygonShape.setStrokeWidth(lineWidth);
    }

    public void setColor(Color c) {
        color = c;
        polygonShape.setStroke(color);
    }

    public void setSourceData(List<Point> pts) {
        // The given points are copied into the internal list; the drawn shape is unchanged until
        // resetDestCoordinates runs.
        sourcePoints.clear();
        sourcePoints.addAll(pts);
    }

    public void reattach(Pane pane) {
        // The shape leaves a different earlier pane before joining the new one, and is added only
        // if pane does not already hold it, so repeated calls add no duplicates.
        if(pane != overlayPane && overlayPane != null) {
            this.detach();
        }

        if(!pane.getChildren().contains(polygonShape)) {
            this.overlayPane = pane;
            this.overlayPane.getChildren().add(polygonShape);
        }
    }

    public void detach() {
        if(overlayPane != null) {
            this.overlayPane.getChildren().remove(this.polygonShape);
        }
    }

    public void show() {
        this.polygonShape.setVisible(true);
    }

    public void hide() {
        this.polygonShape.setVisible(false);
    }

    public boolean isVisible() {
        return polygonShape.isVisible();
    }

    public void resetSourceCoordinates(Viewport viewport) {
        sourcePoints.clear();

        int cnt = polygonShape.getPoints().size();
        // Points are stored as x then y, so the inner ++i takes the y value and the loop advances
        // by two; the cnt − 1 bound skips a trailing odd value.
        for(int i = 0; i < cnt - 1; i++) {
            double dx = polygonShape.getPoints().get(i);
            double dy = polygonShape.getPoints().get(++i);
            Point pt = viewport.dst2src(dx, dy, 0);
            sourcePoints.add(pt);
        }
    }

    public void resetDestCoordinates(Viewport viewport) {
        // Create an array large enough for destination coordinates
        Double[] dest = new Double[sourcePoints.size() * 2];
        int i = 0;

        // Convert each source point to destination coordinates
        for (Point sourcePoint : sourcePoints) {
            Point destPoint = viewport.src2dst(sourcePoint.x, sourcePoint.y, 0);
            dest[i++] = destPoint.x;  // x-coordinate
            dest[i++] = destPoint.y;  // y-coordinate
        }

        // Set all the transformed points to the polygon's point list
        polygonShape.getPoints().setAll(dest);
    }


    public void setFill(Color c) {
        fillColor = c;
        polygonShape.setFill(fillColor);
    }
}
