package elbelor.cmn;

import javafx.scene.layout.Pane;

import elbelor.geom.Point;

/**
 * Maps image pixels (source) to pixels of a w x h pane (destination) by a zoom and an offset.
 */
public class Viewport {
    private final double width;
    private final double height;
    private DicomImage dcmImg;
    private double zoom = 1.0;
    private double offsetX = 0.0;
    private double offsetY = 0.0;

    /** The pane may be null; only its size, given here, is used. */
    public Viewport(Pane pane, double width, double height) {
        this.width = width;
        this.height = height;
    }

    /** With reset the image is shown at zoom 1 from the pane's top-left corner. */
    public void setDcmImg(DicomImage img, boolean reset) {
        this.dcmImg = img;
        if (reset) {
            zoom = 1.0;
            offsetX = 0.0;
            offsetY = 0.0;
        }
    }

    /**
     * Scales the whole image into the pane keeping its aspect; center puts the free space evenly
     * on both sides, otherwise the image starts at the top-left corner.
     */
    public void fit(boolean center) {
        if (dcmImg == null || dcmImg.getBufferedImage() == null) {
            return;
        }
        double iw = dcmImg.getBufferedImage().getWidth();
        double ih = dcmImg.getBufferedImage().getHeight();
        zoom = Math.min(width / iw, height / ih);
        offsetX = center ? (width - iw * zoom) / 2 : 0.0;
        offsetY = center ? (height - ih * zoom) / 2 : 0.0;
    }

    /** Height of the image on the pane. */
    public double getDestHeight() {
        return dcmImg == null || dcmImg.getBufferedImage() == null ? 0.0 : dcmImg.getBufferedImage().getHeight() * zoom;
    }

    public double getZoomRate() {
        return zoom;
    }

    /** z is the slice of a volume; a single image has only slice 0. */
    public Point src2dst(double x, double y, double z) {
        return new Point(x * zoom + offsetX, y * zoom + offsetY);
    }

    public Point dst2src(double x, double y, double z) {
        return new Point((x - offsetX) / zoom, (y - offsetY) / zoom);
    }
}
