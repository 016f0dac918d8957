package elbelor.busreport.dat;

import com.google.gson.JsonObject;

import java.util.StringJoiner;

/**
 * 보고서 세션 데이터 역직렬화 인터페이스.
 */
public interface IReportSessionApplier {
    /**
     * 보고서 JSON 의 BIRADS 진단 데이터를 역직렬화한다.
     *
     * @param jsonObject 보고서 JsonObject
     * @param text       진단 결과 텍스트 버퍼
     */
    void applyBiRadsDiag(JsonObject jsonObject, StringJoiner text);
}
