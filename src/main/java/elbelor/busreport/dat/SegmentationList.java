/*
 * Keeps two lists of segmentations, one for AI results and one for user-drawn (custom) ones, and
 * tracks the one with the largest pixel area as the current segmentation. Every successful add and
 * every clear recomputes that pick. When no segmentation qualifies, getSegmentation falls back to
 * an empty one with a fresh id from ReportDataSet. saveJson and loadJson store each list as a
 * count plus an array of per-segment objects.
 */
package elbelor.busreport.dat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import elbelor.cmn.Enums;
import elbelor.cmn.IJsonArchive;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SegmentationList implements IJsonArchive {
	// 기존 연계기 버스감지 결과 및 그외 세그멘테이션 데이터
	private final List<Segmentation> segList = new ArrayList<Segmentation>();
	// 사용자 지정 세그멘테이션 데이터
	private final List<Segmentation> segListCustom = new ArrayList<Segmentation>();
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * Cached pick, where null means recompute. The empty fallback stays cached until the next add
	 * or clear replaces it.
	 */
	private Segmentation _segment = null;

	public Segmentation getSegmentation() { 
		if ( _segment == null )
			updateMaxAreaSegmentation();

		if ( _segment == null ) {
			// 빈 세그멘테이션을 새 고유번호로 생성.
			_segment = new Segmentation();
			_segment.setId( ReportDataSet.getInstance().make_new_segment_id() );
		}

		return _segment; 
	}

	// 세그멘테이션 고유번호 리턴.
	public int getSegment_ID () { return getSegmentation().getId(); }

	/**
	 * 세그멘테이션 리스트 내용 삭제
	 * @param type		세그멘테이션 구분 (SegType.AI: 연계기 수행 결과, SegType.CUSTOM: 사용자 지정 수행 결과
	 */
	public void ClearSegmentatios ( Enums.SegType type ) {
		// Clearing AI also drops custom entries, clearing CUSTOM keeps the AI entries, and any
		// other type clears both.
		switch ( type ) {
			case AI:
				segList.clear();
				segListCustom.clear();
				break;

			case CUSTOM:
				segListCustom.clear();
				break;

			default:
				segList.clear();
				segListCustom.clear();
				break;
		}

		updateMaxAreaSegmentation(); 
	}

	/**
	 * 세그멘테이션 추가
	 * @param type		세그멘테이션 구분 (SegType.AI: 연계기 수행 결과, SegType.CUSTOM: 사용자 지정 수행 결과
	 * @param seg		세그멘테이션 객체
	 * @return			추가 여부
	 */
	public boolean AddSegmentation ( Enums.SegType type, Segmentation seg ) {
		// Types other than AI and CUSTOM are refused, and the pick is not recomputed.
		switch ( type ) {
			case AI:
				segList.add(seg);
				break;
			case CUSTOM:
				segListCustom.add(seg);
				break;
			default:
				return false;
		}

		updateMaxAreaSegmentation();
		return true; 
	}

	// 면적이 가장 큰 세그멘테이션 선택
	protected void updateMaxAreaSegmentation() {
		// Starts at -1 so an area of 0 still qualifies. Custom entries are scanned first and only
		// a strictly larger area replaces the pick, so ties go to custom and then to the earlier
		// entry; a custom area of 50 beats an AI area of 50.
		double area = -1;
		_segment = null;

		for (Segmentation seg : segListCustom) {
			if (area < seg.getArea()) { // update
				area = seg.getArea();
				_segment = seg;
			}
		}

		for (Segmentation seg : segList) {
			if (area < seg.getArea()) { // update
				area = seg.getArea();
				_segment = seg;
			}
		}

		// Reached only when every area is -1 or less, or NaN.
		if (!( segListCustom.isEmpty() && segList.isEmpty() ) && (_segment==null) ) {
			log.warn("[SEG] 세그멘테이션 목록이 비어 있지 않으나 최대 면적 세그멘테이션을 찾지 못했습니다.");
		}
	}

	public void close() {
		segList.clear();
		segListCustom.clear();
		_segment = null;
	}

	@Override
	public boolean saveJson(JsonObject jsonObj) {
		if ( jsonObj == null )
			return false;

		// AI Seg. /////////////////////////////////////////////////////////////////////////////////////

		int size = segList.size();
		// The count is written beside the array because loadJson loops by it.
		jsonObj.addProperty("ai_size", size);
		JsonArray objSeglist = new JsonArray();
		for(Segmentation seg : segList) {
			JsonObject objSeg = new JsonObject();
			seg.saveJson(objSeg);
			objSeglist.add(objSeg);
		}
		jsonObj.add("ai_seglist", objSeglist);

		// Custom Seg. /////////////////////////////////////////////////////////////////////////////////

		size = segListCustom.size();
		jsonObj.addProperty("custom_size", size);
		JsonArray objSeglistCustom = new JsonArray();
		for(Segmentation seg : segListCustom) {
			JsonObject objSeg = new JsonObject();
			seg.saveJson(objSeg);
			objSeglistCustom.add(objSeg);
		}
		jsonObj.add("custom_seglist", objSeglistCustom);

		///////////////////////////////////////////////////////////////////////////////////////////////

		return true;
	}

	@Override
	public boolean loadJson(JsonObject jsonObj) {
		if ( jsonObj == null )
			return false;

		// 기존 수성내용 정리.
		ClearSegmentatios ( Enums.SegType.AI );
		ClearSegmentatios ( Enums.SegType.CUSTOM );

		// AI Seg. /////////////////////////////////////////////////////////////////////////////////////

		if ( jsonObj.has("ai_size") && jsonObj.has("ai_seglist") ) {
			// The loop trusts ai_size: a count above the array length makes get(n) throw, and
			// entries beyond the count are ignored.
			int size = jsonObj.get("ai_size").getAsInt();
			JsonArray objSeglist = (JsonArray)jsonObj.get("ai_seglist");
			for(int n=0 ; n<size ; n++) {
 
				JsonObject objSeg = (JsonObject)objSeglist.get(n);
				Segmentation seg = new Segmentation();
				seg.loadJson(objSeg);

				// Adding one entry at a time recomputes the largest-area pick after each one.
				AddSegmentation ( Enums.SegType.AI, seg );
			}
		}

		// Custom Seg. /////////////////////////////////////////////////////////////////////////////////

		if ( jsonObj.has("custom_size") && jsonObj.has("custom_seglist") ) {
			int size = jsonObj.get("custom_size").getAsInt();
			JsonArray objSeglist = (JsonArray)jsonObj.get("custom_seglist");
			for(int n=0 ; n<size ; n++) {
 
				JsonObject objSeg = (JsonObject)objSeglist.get(n);
				Segmentation seg = new Segmentation();
				seg.loadJson(objSeg);

				AddSegmentation ( Enums.SegType.CUSTOM, seg );
			}
		}

		///////////////////////////////////////////////////////////////////////////////////////////////

		return true;
	}
}
