package elbelor.busreport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;

/**
 * Runs test code on the JavaFX thread (headless through Monocle) and walks node trees.
 */
public final class FxSupport {

    private FxSupport() {
    }

    public static <T> T onFx(Callable<T> job) throws Exception {
        BusReportMain.startFx();
        FutureTask<T> task = new FutureTask<>(job);
        Platform.runLater(task);
        return task.get(60, TimeUnit.SECONDS);
    }

    /** The node and all nodes below it of the given type. */
    public static <T extends Node> List<T> find(Node root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                found.addAll(find(child, type));
            }
        }
        return found;
    }
}
