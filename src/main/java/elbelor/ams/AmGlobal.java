package elbelor.ams;

/**
 * Styles and kinds of annotation shapes.
 */
public final class AmGlobal {

    private AmGlobal() {
    }

    /** How a handle point is drawn. */
    public enum AM_POINT_STYLE {
        BLACK_TRI, WHITE_RECT
    }

    public enum AM_LINE_STYLE {
        SOLID, DASHED
    }

    public enum AM_SHAPE {
        ARROW, RECT, TEXT, POLYGON
    }
}
