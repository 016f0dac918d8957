package elbelor.busreport.dat;

import elbelor.cmn.DicomImage;

/**
 * 인덱스로 DicomImage 를 제공하는 인터페이스.
 */
public interface IReportImageSource {
    /**
     * The valid index range and the result for an index with no image depend on the
     * implementation.
     */
    DicomImage getImage(int iIndex);
}
