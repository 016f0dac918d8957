package elbelor.busreport.dat;

/**
 * Holds no methods; ReportData only keeps a reference of this type.
 */
public interface IBusReportEditorContext {
    // ReportData 에 에디터 컨텍스트를 담기 위한 마커 인터페이스.
}
