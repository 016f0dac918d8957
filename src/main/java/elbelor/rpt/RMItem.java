package elbelor.rpt;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.text.Font;

import elbelor.cmn.DicomImage;

/**
 * One item of a report's tree: a container of items, a label or text line, or the breast diagram,
 * with the images shown under it.
 */
public class RMItem {
    public enum Type {
        CONTEXT, CONTAINER, LABEL, BREASTIMAGE
    }

    public final Type type;
    public final StringProperty item_name = new SimpleStringProperty("");
    public final StringProperty text = new SimpleStringProperty("");
    public final ObjectProperty<Font> font = new SimpleObjectProperty<>();
    /** Indent units; a unit is 5 pixels on screen and the style's indent pixels in the PDF. */
    public final IntegerProperty indent = new SimpleIntegerProperty(0);
    protected final List<DicomImage> images = new ArrayList<>();
    private final List<RMItem> children = new ArrayList<>();

    public RMItem(Type type, String name) {
        this.type = type;
        this.item_name.set(name);
    }

    public List<DicomImage> getImages() {
        return images;
    }

    public void addChild(RMItem child) {
        children.add(child);
    }

    public List<RMItem> getChildren() {
        return children;
    }
}
