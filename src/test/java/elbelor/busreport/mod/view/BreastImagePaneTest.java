/*
 * Checks where BreastImagePane draws lesion markers on the breast diagram from each mass's
 * position text and size, and that the category legend can be left out. The pane is built and
 * updated on the FX thread. Markers are the children after the first one, and the shapes inside
 * them are gathered with FxSupport.find.
 */
package elbelor.busreport.mod.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Polygon;
import javafx.scene.text.Text;

import org.junit.jupiter.api.Test;

import elbelor.busreport.FxSupport;
import elbelor.busreport.TestMasses;
import elbelor.busreport.dat.ReportData;
import elbelor.busreport.mod.MassModel;
import elbelor.busreport.mod.diagram.BreastDiagramVectorRenderer;
import elbelor.cmn.Enums;

class BreastImagePaneTest {

    static MassModel mass(String position, String size, Enums.Category category) {
        return TestMasses.mass(1, position, size, category, Enums.Shape.OVAL, Enums.EchoPattern.ANECHOIC,
                Enums.Calcification.EMPTY, "");
    }

    static List<Node> markers(BreastImagePane pane) {
        // Child 0 is skipped, and only the later children count as markers.
        return pane.getChildren().subList(1, pane.getChildren().size());
    }

    @Test
    void markersStandWhereThePositionTextPutsThem() throws Exception {
        ReportData data = new ReportData("2026-12-01", Enums.ProposeOfStudy.SCREENING, Enums.BreastComposition.HEREROGENEOUS,
                Enums.DuctDilatration.NONE, "", "", "", "", "", "", 8, true, true, true, "");
        MassModel outlined = mass("LT 2H 2CM", "1.2x0.8", Enums.Category.C4A);
        outlined.AddSegmentation(Enums.SegType.AI, TestMasses.rectangle(1, 0, 0, 120, 80));
        BreastImagePane pane = FxSupport.onFx(() -> {
            BreastImagePane p = new BreastImagePane();
            p.Update(data, FXCollections.observableArrayList(mass("RT 10H 4CM", "2.0", Enums.Category.C4B), outlined,
                    mass("LT AX", "", Enums.Category.C3), mass("RT SA", "1.0", Enums.Category.C2),
                    mass("LT 3H 2CM", "1.0", Enums.Category.C1), mass("RT 50H 2CM", "1.0", Enums.Category.C5)));
            return p;
        });

        List<Ellipse> ellipses = markers(pane).stream().flatMap(n -> FxSupport.find(n, Ellipse.class).stream()).toList();
        // The six masses yield three ellipses and one outline polygon, so two of them add neither.
        assertEquals(3, ellipses.size());
        Ellipse subareolar = ellipses.get(0);
        // The RT SA marker sits at x 87, the centre the clock marker is also measured from, and
        // size 1.0 gives radius 3.
        assertEquals(87.0, subareolar.getCenterX(), 1e-9);
        assertEquals(3.0, subareolar.getRadiusX(), 1e-9);
        Ellipse axilla = ellipses.get(1);
        assertEquals(BreastDiagramVectorRenderer.axillaCenter(1)[0], axilla.getCenterX(), 1e-9);
        // An empty size gives radius 5, placed at the axilla point the renderer supplies.
        assertEquals(5.0, axilla.getRadiusX(), 1e-9);
        Ellipse clock = ellipses.get(2);
        // 10 o'clock is 300 degrees, so RT 10H 4CM moves left by 24·√3/2 and up by 12. The
        // distance of 24 for 4 cm and the radius of 6 for size 2.0 both fit 6 units per cm.
        assertEquals(87.0 - 24 * Math.sqrt(3) / 2, clock.getCenterX(), 1e-9);
        assertEquals(76.5, clock.getCenterY(), 1e-9);
        assertEquals(6.0, clock.getRadiusX(), 1e-9);

        List<Polygon> outlines = markers(pane).stream().flatMap(n -> FxSupport.find(n, Polygon.class).stream()).toList();
        assertEquals(1, outlines.size());
        // The outlined LT 2H 2CM mass is centred 12·sin 60° right of x 223. Its first point lies
        // 3.6 left of that centre, half of 1.2 cm at 6 units per cm.
        assertEquals(223.0 + 12 * Math.sin(Math.PI / 3) - 3.6, outlines.get(0).getPoints().get(0), 1e-9);
        assertTrue(FxSupport.find(pane, Text.class).stream().anyMatch(t -> t.getText().equals("Cat. 4A")));
    }

    @Test
    void legendCanBeLeftOut() throws Exception {
        BreastImagePane pane = FxSupport.onFx(() -> {
            BreastImagePane p = new BreastImagePane();
            // The legend is turned off before refreshDiagram redraws, so no Cat. label should
            // appear.
            p.setDiagramConfig(false);
            p.refreshDiagram();
            return p;
        });
        assertFalse(FxSupport.find(pane, Text.class).stream().anyMatch(t -> t.getText().startsWith("Cat.")));
    }
}
