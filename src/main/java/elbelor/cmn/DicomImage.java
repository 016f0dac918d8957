package elbelor.cmn;

import java.awt.image.BufferedImage;

/**
 * One image of a study, as pixels. The DICOM reader that fills the other arguments is not part of
 * this program; they may be null.
 */
public class DicomImage {
    private final BufferedImage image;

    public DicomImage(BufferedImage image, String filePath, String sopInstanceUid) {
        this.image = image;
    }

    public BufferedImage getBufferedImage() {
        return image;
    }
}
