/*
 * Builds fixtures for the tests. mass fills a lesion model from the few attributes the tests vary
 * and fixed values for the rest, and rectangle builds a four-vertex axis-aligned outline whose
 * pixel spacing is set, so sizes in millimetres can be derived from it.
 */
package elbelor.busreport;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import elbelor.busreport.dat.Segmentation;
import elbelor.busreport.mod.MassModel;
import elbelor.cmn.Enums;
import elbelor.geom.Point;

/**
 * Lesions and segmentations for the tests.
 */
public final class TestMasses {

    private TestMasses() {
    }

    public static MassModel mass(int image, String position, String size, Enums.Category category, Enums.Shape shape,
                                 Enums.EchoPattern echo, Enums.Calcification calcification, String comment) {
        // The size string and the position string each fill two constructor slots, the category
        // fills two more, and the final argument is always 0.5.
        return new MassModel(image, Enums.AnatomicalPlane.AXIAL, size, size, Enums.Nature.MASS, position, position,
                category, category, echo, shape, Enums.Orientation.PARALLEL, Enums.Margin.CIRCUMSCRIBED,
                Enums.LesionBoundary.ABRUPT_INTERFACE, Enums.AcousticPosterior.EMPTY, EnumSet.noneOf(Enums.SurroundingTissue.class),
                calcification, Enums.LymphNode.EMPTY, Enums.Vascularity.EMPTY, comment, 0.5);
    }

    /** A w x h pixel rectangle outline at (x, y), 0.1 mm per pixel, its long axis along the top edge. */
    public static Segmentation rectangle(int id, double x, double y, double w, double h) {
        // Corners are listed in order around the rectangle; the list is copied into an ArrayList
        // because a List.of list rejects any change.
        List<Point> vertices = new ArrayList<>(List.of(new Point(x, y), new Point(x + w, y), new Point(x + w, y + h), new Point(x, y + h)));
        // The area is w times h, for example 9600 for 120 by 80; the two end points lie on the top
        // edge, so they span the longer side only when w is at least h.
        Segmentation seg = new Segmentation(vertices, w * h, new Point(x, y), new Point(x + w, y));
        seg.setId(id);
        // At 0.1 mm per pixel a 120-pixel width is 12 mm, the bound width ReportDataTest expects
        // after a JSON round trip.
        seg.setPixelSpacing(0.1, 0.1);
        return seg;
    }
}
