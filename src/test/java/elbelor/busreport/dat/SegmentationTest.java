/*
 * Checks the segmentation overlay drawn on a JavaFX pane through a viewport, and the list that
 * keeps segmentations by type. The first test runs on the FX thread through FxSupport.onFx. It
 * fits a 320 by 240 image into a 160 by 160 viewport, attaches a rectangle mass, drags its axis
 * end and then detaches it. The second test needs no FX and checks which segmentation the list
 * reports as entries are added and cleared.
 */
package elbelor.busreport.dat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;

import org.junit.jupiter.api.Test;

import elbelor.busreport.FxSupport;
import elbelor.busreport.TestMasses;
import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums;
import elbelor.cmn.Viewport;

class SegmentationTest {

    @Test
    void overlayFollowsTheViewportAndTheMovedAxis() throws Exception {
        FxSupport.onFx(() -> {
            Pane pane = new Pane();
            Viewport vp = new Viewport(null, 160, 160);
            vp.setDcmImg(new DicomImage(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), null, null), true);
            vp.fit(false);
            Segmentation seg = TestMasses.rectangle(1, 100, 80, 120, 80);
            seg.attachPane(pane, vp, true, true, Enums.SegType.AI);

            Polygon outline = FxSupport.find(pane, Polygon.class).stream().filter(Polygon::isVisible).findFirst().orElseThrow();
            // Fitting 320 by 240 into 160 by 160 gives a 0.5 scale, and the expected screen points
            // are consistent with the image-space corners halved with no offset.
            assertEquals(java.util.List.of(50.0, 40.0, 110.0, 40.0, 110.0, 80.0, 50.0, 80.0), outline.getPoints());
            Label label = FxSupport.find(pane, Label.class).get(0);
            // Both values fit a 120 by 80 pixel rectangle at 0.01 cm per pixel: 120 × 0.01 = 1.20
            // cm, and 9600 × 0.0001 = 0.96 cm².
            assertEquals("D:1.20(cm), \nA:0.96(cm\u00b2)", label.getText());
            assertEquals(112.5, label.getLayoutX());
            Line axis = FxSupport.find(pane, Line.class).get(0);
            assertEquals(110.0, axis.getEndX());

            // The outline's centre does not select anything, while screen point (110, 40), image
            // (220, 80), is the axis end.
            assertFalse(seg.select(80, 60));
            assertTrue(seg.select(110, 40));
            seg.move(130, 60);
            assertFalse(outline.isVisible());
            seg.updateAxis(pane, vp);
            // The axis end follows the pointer to image (260, 120) and the other end stays at
            // (100, 80). The axis grows from 120 to about 164.9 pixels, shown as 1.65 cm with no
            // area part.
            assertEquals(260.0, seg.getPt2().x, 1e-9);
            assertEquals(120.0, seg.getPt2().y, 1e-9);
            assertEquals(100.0, seg.getPt1().x, 1e-9);
            assertEquals("D:1.65(cm)", label.getText());

            seg.detach(pane);
            assertTrue(pane.getChildren().isEmpty());
            return null;
        });
    }

    @Test
    void listKeepsTheLargestAreaAndClearsByType() {
        SegmentationList list = new SegmentationList();
        Segmentation small = TestMasses.rectangle(1, 0, 0, 10, 10);
        Segmentation large = TestMasses.rectangle(2, 0, 0, 20, 20);
        Segmentation custom = TestMasses.rectangle(3, 0, 0, 10, 5);
        list.AddSegmentation(Enums.SegType.AI, small);
        list.AddSegmentation(Enums.SegType.CUSTOM, custom);
        list.AddSegmentation(Enums.SegType.AI, large);
        // The 20 by 20 rectangle has the largest area, 400 against 100 and 50, so it is the one
        // reported.
        assertSame(large, list.getSegmentation());
        assertFalse(list.AddSegmentation(Enums.SegType._NONE_, small));

        list.ClearSegmentatios(Enums.SegType.CUSTOM);
        assertSame(large, list.getSegmentation());
        list.ClearSegmentatios(Enums.SegType.AI);
        // With every type cleared the list still returns a segmentation object, but one that is
        // not valid.
        assertFalse(list.getSegmentation().isValid());
    }
}
