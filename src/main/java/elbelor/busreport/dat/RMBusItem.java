package elbelor.busreport.dat;

import elbelor.cmn.DicomImage;
import elbelor.rpt.RMItem;

/**
 * RMBusItem - ReportModel - Bus Report 에서 사용하기 위해 RMItem에 Segmentation 변수를 추가한다.
 *
 */
public class RMBusItem extends RMItem {

    protected Segmentation seg = null;

    public RMBusItem(Type eType, String strName) {
        super(eType, strName);
    }

    /**
     * Replaces all images with this single one, so the item holds at most one image together with
     * its segmentation.
     */
    void setDicom(DicomImage dcmImg, Segmentation seg) {
        this.images.clear();
        if (dcmImg != null)
            this.images.add(dcmImg);

        this.seg = seg;
    }

    Segmentation getSegmentation() {
        return this.seg;
    }
}
