/*
 * Checks two annotation shapes on JavaFX panes: a rectangle reshaped by its handles and moved by
 * its body, and an arrow restored from JSON. Both tests run on the FX thread through
 * FxSupport.onFx. The rectangle's node is taken as the last child of the pane after attach.
 */
package elbelor.busreport.mod.shape;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;

import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;

import org.junit.jupiter.api.Test;

import elbelor.busreport.FxSupport;
import elbelor.cmn.DicomImage;
import elbelor.cmn.Viewport;

class ShapesTest {

    @Test
    void rectangleResizesByItsHandlesAndMovesByItsBody() throws Exception {
        FxSupport.onFx(() -> {
            Pane pane = new Pane();
            AmRect amRect = new AmRect();
            amRect.setShowHandlePoints(true);
            amRect.attach(pane, 100, 50, 200, 80);
            Rectangle rect = (Rectangle) pane.getChildren().get(pane.getChildren().size() - 1);

            // The rectangle spans x 100 to 300 and y 50 to 130, so (300, 130) hits the
            // bottom-right corner handle, id 4.
            assertTrue(amRect.select(300, 130));
            assertEquals(4, amRect.getSelectedHandleId());
            // Dragging that handle to (350, 170) keeps the top-left corner at (100, 50), giving
            // width 250 and height 120.
            amRect.move(350, 170);
            assertEquals(250.0, rect.getWidth());
            assertEquals(120.0, rect.getHeight());
            assertEquals(100.0, rect.getX());

            // Dragging past the opposite corner swaps the roles: the handle becomes id 0, the
            // top-left one. The box now runs from (50, 20) to the fixed corner (350, 170), so its
            // width is 300.
            amRect.move(50, 20);
            assertEquals(0, amRect.getSelectedHandleId());
            assertEquals(50.0, rect.getX());
            assertEquals(20.0, rect.getY());
            assertEquals(300.0, rect.getWidth());

            // An inside point away from the handles selects the body, id -1, and a move then
            // shifts the whole box by the pointer delta, here (10, 20).
            assertTrue(amRect.select(200, 100));
            assertEquals(-1, amRect.getSelectedHandleId());
            amRect.move(210, 120);
            assertEquals(60.0, rect.getX());
            assertEquals(40.0, rect.getY());
            assertFalse(amRect.select(500, 500));

            Pane other = new Pane();
            // reattach moves the nodes to the new pane and leaves the old one empty. detach then
            // clears the new pane.
            amRect.reattach(other);
            assertTrue(pane.getChildren().isEmpty());
            amRect.detach();
            assertTrue(other.getChildren().isEmpty());
            return null;
        });
    }

    @Test
    void arrowIsRestoredFromJson() throws Exception {
        FxSupport.onFx(() -> {
            AmArrow arrow = new AmArrow();
            assertTrue(arrow.fromJson(JsonParser.parseString("{\"shape\":\"ARROW\",\"lnstyle\":\"DASHED\",\"lnwidth\":3,"
                    + "\"color\":\"0xff000080\",\"sx1\":1,\"sy1\":2,\"sx2\":31,\"sy2\":42,\"source\":\"iview_file\"}").getAsJsonObject()));
            // The distance is taken from the source points: an offset of 30 by 40 gives 50 when
            // both arguments are 1.
            assertEquals(50.0, arrow.getDistance(1, 1), 1e-9);
            assertEquals(31.0, arrow.getSourcePt2().x);
            Pane pane = new Pane();
            Viewport identity = new Viewport(null, 100, 100);
            identity.setDcmImg(new DicomImage(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB), null, null), true);
            arrow.reattach(pane);
            // A 100 by 100 image in a 100 by 100 viewport maps one to one, so the line end y
            // equals the source value 42.
            arrow.resetDestCoordinates(identity, 1);
            Line line = FxSupport.find(pane, Line.class).get(0);
            // The colour string gives red at alpha 128/255, and the DASHED style gives a non-empty
            // dash array.
            assertEquals(Color.rgb(255, 0, 0, 128 / 255.0), line.getStroke());
            assertEquals(3.0, line.getStrokeWidth());
            assertFalse(line.getStrokeDashArray().isEmpty());
            assertEquals(42.0, line.getEndY());

            // fromJson returns false when the shape is another kind or when it is missing.
            assertFalse(new AmArrow().fromJson(JsonParser.parseString("{\"shape\":\"RECT\"}").getAsJsonObject()));
            assertFalse(new AmArrow().fromJson(JsonParser.parseString("{\"shape\":\"CIRCLE\"}").getAsJsonObject()));
            assertFalse(new AmArrow().fromJson(JsonParser.parseString("{\"sx1\":1}").getAsJsonObject()));
            return null;
        });
    }
}
