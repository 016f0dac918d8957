package elbelor.rpt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import elbelor.busreport.mod.view.BreastImagePane;

/**
 * How a report is written: labels, aggregated attributes, diagram and image sizes, and the markers
 * that position text is read with. new ReportStyle() holds the defaults; ReportTemplate fills one
 * from an institution's profile.
 */
public class ReportStyle {
    List<String> aggregateAttributes = new ArrayList<>();
    String defaultNature = "mass";
    double diagramMassScale = BreastImagePane.DEFAULT_MASS_SCALE;
    double dicomWidth = 180.0;
    double imageSizeScale = 1.0;
    float indentPixel = 5f;
    Integer maxImages = null;
    boolean clockMinutePrecision = false;
    boolean diagramLegend = true;
    String categoryMode = "per_lesion";
    final Map<String, String> fieldLabels = new HashMap<>();
    String leftBreastMark = null;
    String rightBreastMark = null;
    String directionMark = null;
    String distanceMark = null;

    /** Attribute ids (calcification, lymphNode, associatedFeature) gathered into one closing paragraph. */
    public List<String> getAggregateAttributes() {
        return aggregateAttributes;
    }

    /** The nature term printed for a lesion whose nature is EMPTY. */
    public String getDefaultNature() {
        return defaultNature;
    }

    public double getDiagramMassScale() {
        return diagramMassScale;
    }

    /** Width, in PDF points, of a lesion image before getImageSizeScale(). */
    public double getDicomWidth() {
        return dicomWidth;
    }

    public String getFieldLabel(String id, String fallback) {
        return fieldLabels.getOrDefault(id, fallback);
    }

    public double getImageSizeScale() {
        return imageSizeScale;
    }

    /** PDF points per indent unit. */
    public float getIndentPixel() {
        return indentPixel;
    }

    /** Images printed per lesion in the PDF; null or 0 for no limit. */
    public Integer getMaxImages() {
        return maxImages;
    }

    /** Clock positions printed with minutes (10:30) instead of whole hours. */
    public boolean isClockMinutePrecision() {
        return clockMinutePrecision;
    }

    public boolean isDiagramLegend() {
        return diagramLegend;
    }

    /** "overall_single" for one category for the whole report, "per_lesion" otherwise. */
    public String getCategoryMode() {
        return categoryMode;
    }

    /** null where the profile names no marker. */
    public String getLeftBreastMark() {
        return leftBreastMark;
    }

    public String getRightBreastMark() {
        return rightBreastMark;
    }

    public String getDirectionMark() {
        return directionMark;
    }

    public String getDistanceMark() {
        return distanceMark;
    }
}
