/*
 * Turns an institution's properties into a ReportStyle. toReportStyle starts from new
 * ReportStyle() and overwrites only what the properties supply, assigning the style's
 * package-private fields directly.
 */
package elbelor.rpt;

import java.util.Arrays;
import java.util.Properties;

import elbelor.util.core.NumberUtil;

/**
 * An institution's report profile as read from its file (Java properties): aggregateAttributes
 * (comma separated), defaultNature, diagramMassScale, dicomWidth, imageSizeScale, indentPixel,
 * maxImages, clockMinutePrecision, diagramLegend, categoryMode, marker.left, marker.right,
 * marker.direction, marker.distance and label.ID for each field label. Keys left out keep the
 * defaults.
 */
public class ReportTemplate {
    private final Properties props;

    public ReportTemplate(Properties props) {
        this.props = props;
    }

    /**
     * Builds a new style on each call, so later edits to props show up only in styles built
     * afterwards.
     */
    public ReportStyle toReportStyle() {
        ReportStyle style = new ReportStyle();
        String aggregate = props.getProperty("aggregateAttributes", "");
        if (!aggregate.isBlank()) {
            // Example: " calcification , lymphNode,associatedFeature " is trimmed at both ends and
            // split on commas with any surrounding spaces, giving three ids. Arrays.asList yields
            // a fixed-size list.
            style.aggregateAttributes = Arrays.asList(aggregate.trim().split("\\s*,\\s*"));
        }
        style.defaultNature = props.getProperty("defaultNature", style.defaultNature);
        // number() passes the current default along as the fallback argument to
        // NumberUtil.safeCastDouble.
        style.diagramMassScale = number("diagramMassScale", style.diagramMassScale);
        style.dicomWidth = number("dicomWidth", style.dicomWidth);
        style.imageSizeScale = number("imageSizeScale", style.imageSizeScale);
        style.indentPixel = (float) number("indentPixel", style.indentPixel);
        if (props.containsKey("maxImages")) {
            // Only a present key changes maxImages from null. The cast drops any fraction, so 3.9
            // becomes 3.
            style.maxImages = (int) number("maxImages", 0);
        }
        // Boolean.parseBoolean is true only for "true", ignoring case, so "yes" or "1" turns the
        // option off.
        style.clockMinutePrecision = Boolean.parseBoolean(props.getProperty("clockMinutePrecision", "false"));
        style.diagramLegend = Boolean.parseBoolean(props.getProperty("diagramLegend", "true"));
        style.categoryMode = props.getProperty("categoryMode", style.categoryMode);
        // No default here, so an absent marker stays null, which ReportStyle treats as no marker.
        style.leftBreastMark = props.getProperty("marker.left");
        style.rightBreastMark = props.getProperty("marker.right");
        style.directionMark = props.getProperty("marker.direction");
        style.distanceMark = props.getProperty("marker.distance");
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith("label.")) {
                // For example, label.impression stores its value under the id impression.
                style.fieldLabels.put(key.substring("label.".length()), props.getProperty(key));
            }
        }
        return style;
    }

    private double number(String key, double def) {
        return NumberUtil.safeCastDouble(props.getProperty(key), def);
    }
}
