/*
 * Covers the per-lesion data model and the applier that writes BI-RADS features: a free-text
 * position is parsed into side, clock direction, distance and a user category; the feature values
 * in a report's birads_list become descriptor text; and the model switches between AI and custom
 * segmentations.
 */
package elbelor.busreport.dat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.StringJoiner;

import org.junit.jupiter.api.Test;

import elbelor.busreport.TestMasses;
import elbelor.cmn.Enums;

class BiRadsDataModelTest {

    @Test
    void positionTextSetsSideClockDistanceAndCategory() {
        BiRadsDataModel model = new BiRadsDataModel();
        // "lt" gives side 1, "2:30" gives 2.5 clock hours since thirty minutes is half an hour,
        // "4cm" gives 4.0 and "C4A" sets the user category.
        model.setPositionString("lt 2:30 4cm C4A");
        assertEquals(1, model.getPositionLR());
        assertEquals(2.5, model.getMassDirectionAsClock());
        assertEquals(4.0, model.getMassDistanceFromNippleAsCm());
        assertEquals(Enums.Category.C4A, model.getUserCategory());
        assertTrue(model.isPositionRecogSuccess());

        BiRadsDataModel unread = new BiRadsDataModel();
        unread.setPositionString("no position here");
        // Unreadable text leaves side 0, a clock of -1.0, category C3 and the recognition flag
        // false.
        assertEquals(0, unread.getPositionLR());
        assertEquals(-1.0, unread.getMassDirectionAsClock());
        assertEquals(Enums.Category.C3, unread.getUserCategory());
        assertFalse(unread.isPositionRecogSuccess());
    }

    @Test
    void featuresFromTheReportAreInterpretedWithTheSettingsThresholds() {
        // Feature values are strings except the marginAnglesBR array. The second entry has a
        // non-numeric haloIntensityBR and no angles, yet still yields a full line with lesion
        // boundary EMPTY, so one bad value affects only its own descriptor.
        JsonObject report = JsonParser.parseString("{\"birads_list\":[{\"sharpnessBR\":\"12.0\",\"sizeRatioBR\":\"0.8\","
                + "\"ovalityBR\":\"0.1\",\"irregularityBR\":\"0.45\",\"haloIntensityBR\":\"0.7\",\"convexDefectsBR\":\"[1.0]\","
                + "\"marginAnglesBR\":[50.0,55.0],\"massFatIntensityRatioBR\":\"0.5\"},"
                + "{\"sizeRatioBR\":\"1.6\",\"ovalityBR\":\"0.4\",\"irregularityBR\":\"0.1\",\"haloIntensityBR\":\"x\","
                + "\"sharpnessBR\":\"40\",\"convexDefectsBR\":\"[1.0]\",\"massFatIntensityRatioBR\":\"1.5\"}]}").getAsJsonObject();
        // The applier appends to this joiner, each entry headed "birads N :" counted from 1.
        StringJoiner text = new StringJoiner(", ");
        new BiRadsSessionApplier().applyBiRadsDiag(report, text);
        assertEquals("birads 1 : shape=IRREGULAR, orientation=NOT_PARALLEL, margin=SPICULATED, lesion boundary=ECHOGENIC_HALO, "
                + "echo pattern=HYPOECHOIC, birads 2 : shape=OVAL, orientation=PARALLEL, margin=CIRCUMSCRIBED, "
                + "lesion boundary=EMPTY, echo pattern=HYPERECHOIC", text.toString());

        StringJoiner none = new StringJoiner(", ");
        // A report with no birads_list puts a failure message into the joiner instead of throwing.
        new BiRadsSessionApplier().applyBiRadsDiag(new JsonObject(), none);
        assertEquals("read birads diagnosis failed : no 'birads_list'", none.toString());
    }

    @Test
    void customSegmentationWinsOverAi() {
        BiRadsDataModel model = new BiRadsDataModel();
        // Copying fails while there is no AI outline, and the type stays _NONE_.
        assertFalse(model.copySegFromAIToCustom());
        assertSame(Enums.SegType._NONE_, model.getSegType());
        model.setSegmentation(Enums.SegType.AI, TestMasses.rectangle(1, 0, 0, 10, 10));
        assertSame(Enums.SegType.AI, model.getSegType());
        // Once a custom copy exists the model reports CUSTOM as its current type.
        assertTrue(model.copySegFromAIToCustom());
        assertSame(Enums.SegType.CUSTOM, model.getSegType());
        // Resetting the custom outline empties the current outline's vertices but leaves the AI
        // outline's four vertices in place.
        model.resetCustomSeg();
        assertTrue(model.getSegmentation().getVertices().isEmpty());
        assertEquals(4, model.getSegmentation(Enums.SegType.AI).getVertices().size());
    }
}
