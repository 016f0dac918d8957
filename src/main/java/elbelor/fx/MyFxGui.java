package elbelor.fx;

import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;

public final class MyFxGui {

    private MyFxGui() {
    }

    /** Anchors the node's top-left corner at the given distance from its AnchorPane's edges. */
    public static void setAnchor(Node node, double distance) {
        AnchorPane.setTopAnchor(node, distance);
        AnchorPane.setLeftAnchor(node, distance);
    }
}
