package elbelor.busreport.dat;

import com.lowagie.text.Document;
import com.lowagie.text.Image;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.transform.Transform;

import elbelor.busreport.mod.MassModel;
import elbelor.busreport.mod.view.BreastImagePane;
import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums;
import elbelor.cmn.Viewport;
import elbelor.fx.MyFxGui;
import elbelor.mod.StudyModel;
import elbelor.ocr.OCRParsingUtil;
import elbelor.ocr.PositionParser;
import elbelor.ocr.RawPositionExtractor;
import elbelor.rpt.BaseReportMaker;
import elbelor.rpt.RMItem;

/**
 * Report Maker 클래스
 * BaseReportMaker를 상속하고, 유방암 데이터 모델에 대한 Report를 생성하도록 구현한다.
 *
 */
public class ReportMaker extends BaseReportMaker {
	public BooleanProperty showSegmentation = new SimpleBooleanProperty(false);
	/**
	 * 분석대상 데이터 현황
	 */
	ObservableList<MassModel> busmass = null;
	// ---------------------------------------------------
	// DICOM 이미지 공급 콜백
	// ---------------------------------------------------
	/** 미설정 시 이미지 없이 보고서를 생성하기 위한 기본 소스 */
	private IReportImageSource imageSource = order -> null;

	/** 본문 개별 줄로 펼치지 않고 말단 문단으로 모아 쓸 속성별 term 모음. */
	private final Map<String, List<String>> aggregatedAttrTerms = new LinkedHashMap<>();
	/**
	 * 실행해서 보고서를 생성한다.
	 * @param srdm 보고서 데이터
	 * @param data 병변(Mass) 데이터 목록
	 * @param smo  스터디 메타데이터
	 * @return 성공 여부
	 */
	public Boolean Make(ReportData srdm, ObservableList<MassModel> data, StudyModel smo){
		if(srdm==null) return false;
		if(data==null) return false;
		if(smo==null)return false;
		
		this.reportdata = srdm;
		this.busmass = data;
		this.study = smo;
		// 세션의 스타일로 보고서를 만든다 (모식도와 같은 스타일).
		this.reportStyle = ReportDataSet.getInstance().getReportStyle();
		makeReport();
		return true;
	}

	/**
	 * 병변 번호(nOrder)로 DICOM 이미지를 조회하는 콜백을 주입한다.
	 * @param src 병변 번호로 DICOM 이미지를 돌려주는 공급자 (null 이면 이미지 없는 기본 소스)
	 */
	public void setImageSource(IReportImageSource src) {
		// A null source is replaced by one that returns null for every index, so AnalyzeData never
		// needs a null check on imageSource.
		this.imageSource = (src != null) ? src : (order -> null);
	}

	/* --------------------------
	 * BaseReportMaker 를 Override 한다.
	 --------------------------*/
	protected void AnalyzeData(){//데이터 분석
		// Cleared on each run so terms from an earlier report are not carried into
		// MakeAggregateFindings.
		aggregatedAttrTerms.clear();
		List<String> aggList = reportStyle.getAggregateAttributes();
		Set<String> aggSet = (aggList != null) ? new HashSet<>(aggList) : Collections.emptySet();
		// 스타일이 연관소견 집계를 쓰는 경우에만 associatedFeature 를 별도로 처리한다.
		boolean useAssociatedFeatures = BaseReportMaker.usesAssociatedFeatureAggregate(reportStyle);
		// dataModel is only null-checked around the image lookup. A null element still reaches
		// getNature() below and throws there.
		for(int i = 0; i < busmass.size(); i++){
			MassModel dataModel = busmass.get(i);
		
			DicomImage dcmImg = null;
			try {
				if (dataModel != null) {
					// Image numbers are 1-based. Image 1 becomes index 0, and an image number of 0
					// becomes -1, which is passed to the source unchanged.
					int nOrder = dataModel.getImage_number() - 1; // 1-based → 0-based 변환 (첫 이미지가 0번이 되도록)
					dcmImg = imageSource.getImage(nOrder); // 영상 공급자에서 DICOM 이미지 조회 (없으면 null)
				}	
			} catch (Exception e) {
				// 비치명 — 이미지 없이 문장만 생성한다.
				log.warn("[Report] DICOM 이미지 조회 실패: {}", e.getMessage(), e);
			}
			
			// ── 1) 입력 데이터 모델을 BaseReportMaker 시그니처에 맞춰 매핑 ──
			// 속성의 사용 플래그가 꺼져 있으면 EMPTY 로 둔다 (해당 문장 생성이 생략된다).
			Enums.Nature enumNature = dataModel.getNature();
			Enums.Category enumCategory = dataModel.getModifiableCategory();
			boolean showCategoryForMass = dataModel.getModifiable_category_B().get();
			Enums.EchoPattern enumEchoPattern = dataModel.getEcho_pattern_B().get() ? dataModel.getEchoPattern() : Enums.EchoPattern.EMPTY;
			Enums.Shape enumShape = dataModel.getShape_B().get() ? dataModel.getShape() : Enums.Shape.EMPTY;
			Enums.Orientation enumOrientation = dataModel.getOrientation_B().get() ? dataModel.getOrientation() : Enums.Orientation.EMPTY;
			Enums.Margin enumMargin = dataModel.getMargin_B().get() ? dataModel.getMargin() : Enums.Margin.EMPTY;
			Enums.LesionBoundary enumLesionBoundary = dataModel.getLesion_boundary_B().get() ? dataModel.getLesionBoundary() : Enums.LesionBoundary.EMPTY;
			Enums.AcousticPosterior enumAcoustic = dataModel.getAcoustic_posterior_B().get() ? dataModel.getAcousticPosterior() : Enums.AcousticPosterior.EMPTY;
			Enums.Calcification enumCalcification = dataModel.getCalcifications_B().get() ? dataModel.getCalcifications() : Enums.Calcification.EMPTY;
			Enums.LymphNode enumLymphNode = dataModel.getLymph_nodes_B().get() ? dataModel.getLymphNodes() : Enums.LymphNode.EMPTY;
			// If the usage flag is off, the attribute becomes EMPTY, so the sentence builder omits
			// that phrase even when the model holds a value.
			Enums.Vascularity enumVascularity = dataModel.getVascularity_B().get()? dataModel.getVascularity() : Enums.Vascularity.EMPTY;
			String strPosition = dataModel.getPosition().get();
			String strSize = dataModel.getSizeAsMm_UserDefined().get();

			// 위치 문자열에서 좌/우·시계 방향·거리를 산출한다.
			PositionParser.ParseResult pr =
					PositionParser.parse(strPosition != null ? strPosition.toUpperCase() : "");
			int idxLR = pr.getLeftRight();
			// A value of 0 means the parser found no side, so the raw text is checked again.
			// Below, 1 means left, 2 means right, and anything else goes to the error list.
			if (idxLR == 0) {
				// 좌/우를 얻지 못하면 원문에서 다시 판별한다.
				idxLR = PositionParser.resolveLeftRight(strPosition);
			}
			double dMassDirectionClock = pr.getDirectionClock();
			double dMassDistance       = pr.getDistanceCm();
			if (!pr.isSuccess()) {
				log.debug("[Report] 위치 파싱 실패: {}", strPosition);
			}

			List<Enums.SurroundingTissue> listTissue = new ArrayList<>();
			if(dataModel.getSurrounding_tissue_B().get()){
				listTissue.addAll(dataModel.getSurroundingTissueFlags());
			}
			// 연관소견을 별도로 출력하는 스타일에서는 ARCHITECTURAL_DISTORTION 을 문장에서 제외한다.
			if (useAssociatedFeatures) {
				// Only this member is removed. The other surrounding-tissue flags stay in the
				// sentence.
				listTissue.remove(Enums.SurroundingTissue.ARCHITECTURAL_DISTORTION);
			}
			
			// sa, ax view 여부 확인
			boolean sa_position_chk = OCRParsingUtil.IsPositionSA(strPosition);
			boolean ax_position_chk = OCRParsingUtil.IsPositionAX(strPosition);

			// SA 뷰이고 분 단위 정밀도 스타일인데 시계 방향을 얻지 못했으면 원문에서 다시 추출한다.
			if (dMassDirectionClock < 0 && sa_position_chk
					&& reportStyle != null && reportStyle.isClockMinutePrecision()) {
				OptionalDouble saDir = RawPositionExtractor.extractClockDirection(strPosition);
				if (saDir.isPresent()) {
					dMassDirectionClock = saDir.getAsDouble();
				}
			}

			// OCR 원문 위치(rawPosition)가 없으면 위치 값을 사용한다.
			String rawPos = busmass.get(i).getRawPosition().get();
			if (rawPos == null || rawPos.isEmpty()) {
				rawPos = busmass.get(i).getPosition().get();
			}
			// The scar check is case-insensitive and looks at the raw OCR text when it exists,
			// otherwise at the position text.
			boolean scar = (rawPos != null) && rawPos.toLowerCase().contains("scar");

			// 2) 병변 문장 생성
			Enums.Category enumCategoryDisplayed = showCategoryForMass ? enumCategory : Enums.Category.C0;
			// 말단 문단으로 모을 속성은 사건 문장에서 제외한다(존재 기록은 aggregatedAttrTerms 가 담는다).
			Enums.Calcification calcForSentence = enumCalcification;
			// An aggregated attribute is recorded once per lesion and then blanked for the
			// sentence, so it appears only in the closing paragraph. For example, two lesions with
			// the same calcification value add two identical terms, and MakeAggregateFindings
			// later removes the duplicate.
			if (aggSet.contains("calcification") && enumCalcification != Enums.Calcification.EMPTY) {
				aggregatedAttrTerms.computeIfAbsent("calcification", k -> new ArrayList<>())
						.add(enumCalcification.toString().toLowerCase());
				calcForSentence = Enums.Calcification.EMPTY;
			}
			Enums.LymphNode lymphForSentence = enumLymphNode;
			if (aggSet.contains("lymphNode") && enumLymphNode != Enums.LymphNode.EMPTY) {
				aggregatedAttrTerms.computeIfAbsent("lymphNode", k -> new ArrayList<>())
						.add(enumLymphNode.toString().toLowerCase());
				lymphForSentence = Enums.LymphNode.EMPTY;
			}
			String strBiRadsTerm = BaseReportMaker.getBiRadsDescription(idxLR, dMassDirectionClock, dMassDistance, rawPos, strSize,
					enumNature, enumCategoryDisplayed, enumEchoPattern, enumShape, enumOrientation,
					enumMargin, enumLesionBoundary, enumAcoustic, enumVascularity, calcForSentence, lymphForSentence, listTissue,
					sa_position_chk, ax_position_chk, scar, reportStyle);
			// 세그먼트 코멘트를 문장 뒤에 덧붙인다.
			String cmt = GetSegmentComment(dataModel.getSegmentComment());
			// 연관소견 항목을 라벨과 함께 다음 줄에 덧붙인다.
			if (useAssociatedFeatures && dataModel.getAssociatedFeature_B().get()) {
				List<String> assocTerms = associatedFeatureTerms(dataModel.getAssociatedFeatureFlags());
				if (!assocTerms.isEmpty()) {
					String assocLabel = reportStyle.getFieldLabel("aggregate.associatedFeature",
							defaultAggregateLabel("associatedFeature"));
					// The associated features go on a new line, indented by four spaces, after the
					// segment comment.
					cmt = cmt + "\n    " + assocLabel + " : " + String.join(", ", assocTerms);
				}
			}

			// AX 뷰는 좌/우별 AX 목록에, 그 외는 좌/우별 목록에 넣는다. 좌/우를 판별하지 못하면 error 목록에 넣는다.
			if(ax_position_chk){
				// Every branch numbers the item i+1, which is the lesion's position in busmass, so
				// numbers stay unique across the left, right, AX and error lists. The item name
				// carries the 0-based i.
				if(idxLR == 1){
					// 왼쪽 병변 기술문
					RMBusItem item = new RMBusItem(RMItem.Type.CONTEXT, String.format("axleft-%d", i));
					item.text.set(String.format("%d.",i+1) + " " + strBiRadsTerm + cmt); item.font.set(SmallFont); item.indent.set(4);
					item.setDicom(dcmImg, dataModel.getSegmentation());
					mass_desc_ax_left.add(item);
				}
				else if(idxLR == 2){
					// 오른쪽 병변 기술문
					RMBusItem item = new RMBusItem(RMItem.Type.CONTEXT, String.format("axright-%d", i));
					item.text.set(String.format("%d.",i+1) + " " + strBiRadsTerm + cmt); item.font.set(SmallFont); item.indent.set(4);
					item.setDicom(dcmImg, dataModel.getSegmentation());
					mass_desc_ax_right.add(item);
				}
				else{
					// 기타 병변
					RMBusItem item = new RMBusItem(RMItem.Type.CONTEXT, String.format("error-%d", i));
					item.text.set(String.format("%d.",i+1) + " " + strBiRadsTerm + cmt); item.font.set(SmallFont); item.indent.set(4);
					item.setDicom(dcmImg, dataModel.getSegmentation());
					mass_desc_error.add(item);
				}
			} else {
				if(idxLR == 1){
					// 왼쪽 병변 기술문
					RMBusItem item = new RMBusItem(RMItem.Type.CONTEXT, String.format("brleft-%d", i));
					item.text.set(String.format("%d.",i+1) + " " + strBiRadsTerm + cmt); item.font.set(SmallFont); item.indent.set(4);
					item.setDicom(dcmImg, dataModel.getSegmentation());
					mass_desc_left.add(item);
				}
				else if(idxLR == 2){
					// 오른쪽 병변 기술문
					RMBusItem item = new RMBusItem(RMItem.Type.CONTEXT, String.format("brright-%d", i));
					item.text.set(String.format("%d.",i+1) + " " + strBiRadsTerm + cmt); item.font.set(SmallFont); item.indent.set(4);
					item.setDicom(dcmImg, dataModel.getSegmentation());
					mass_desc_right.add(item);
				}
				else{
					// 기타 병변
					RMBusItem item = new RMBusItem(RMItem.Type.CONTEXT, String.format("error-%d", i));
					item.text.set(String.format("%d.",i+1) + " " + strBiRadsTerm + cmt); item.font.set(SmallFont); item.indent.set(4);
					item.setDicom(dcmImg, dataModel.getSegmentation());
					mass_desc_error.add(item);
				}
			}
		}
	}

	/**
	 * Returns null when nothing was aggregated, so no empty section header is produced.
	 */
	protected RMItem MakeAggregateFindings() {
		if (aggregatedAttrTerms.isEmpty()) return null;
		RMItem container = new RMItem(RMItem.Type.CONTAINER, "aggregatefindings");
		RMItem label = new RMItem(RMItem.Type.LABEL, "aggregatefindingslabel");
		label.text.set(reportStyle.getFieldLabel("aggregate", "Additional Findings"));
		label.font.set(LargeFont);
		container.addChild(label);
		// Output follows AGGREGATE_ATTRIBUTE_ORDER, not insertion order. An attribute that is
		// collected but not listed in that order is never printed.
		for (String attrId : BaseReportMaker.AGGREGATE_ATTRIBUTE_ORDER) {
			List<String> terms = aggregatedAttrTerms.get(attrId);
			if (terms == null || terms.isEmpty()) continue;
			// The LinkedHashSet removes duplicate terms while keeping the order in which they were
			// first seen.
			List<String> distinct = new ArrayList<>(new LinkedHashSet<>(terms));
			String attrLabel = reportStyle.getFieldLabel("aggregate." + attrId,
					defaultAggregateLabel(attrId));
			RMItem line = new RMItem(RMItem.Type.CONTEXT, "aggregate_" + attrId);
			line.text.set(attrLabel + " : " + String.join(", ", distinct));
			line.indent.set(4);
			line.font.set(MidFont);
			container.addChild(line);
		}
		return container;
	}

	/** 집계 출력 라벨 id 의 기본(fallback) 표기를 반환한다. */
	static String defaultAggregateLabel(String attrId) {
		if ("calcification".equals(attrId)) return "Microcalcification";
		if ("lymphNode".equals(attrId)) return "Abnormal lymph node";
		if ("associatedFeature".equals(attrId)) return "Associated features";
		// An unknown id is used as its own label.
		return attrId;
	}

	/**
	 * EMPTY 와 CALCIFICATION 을 제외한 연관소견 항목의 표시어를 산출한다.
	 *
	 * @return flags 에 포함된 비-EMPTY/비-CALCIFICATION 항목의 표시어 (enum 선언순, 소문자)
	 */
	static List<String> associatedFeatureTerms(EnumSet<Enums.AssociatedFeature> flags) {
		List<String> terms = new ArrayList<>();
		if (flags == null) return terms;
		for (Enums.AssociatedFeature f : flags) {
			// CALCIFICATION is skipped here, presumably so calcification is not listed twice,
			// since it is handled through its own attribute.
			if (f == Enums.AssociatedFeature.EMPTY || f == Enums.AssociatedFeature.CALCIFICATION) continue;
			terms.add(f.getDescription().toLowerCase());
		}
		return terms;
	}

	/**
	 * 유방 이미지(브레스트 이미지) 처리
	 * BreastImagePane 을 이 메서드 안에서 만들어 그린 뒤 스냅샷을 보고서 이미지로 사용한다.
	 */
	protected RMItem MakeBreastImage(){
		// 유방 이미지 컨테이너
		RMItem breastimageContext = new RMItem(RMItem.Type.CONTAINER, "breastimageContext");
		
		RMItem breastimage = new RMItem(RMItem.Type.BREASTIMAGE, "breast image");
		// BreastImage 객체를 여기서 생성하여 여기서 사용한다.
		BreastImagePane breastpane = new BreastImagePane();
		// Capture mode is set before Update so the drawing is made for the snapshot.
		breastpane.setCaptureMode(true);
		// 보고서 스타일의 Diagram 마스크 표시 크기를 적용한다.
		breastpane.setMassScale(reportStyle.getDiagramMassScale());
		// 보고서 스타일의 다이어그램 범례 표시 설정을 적용한다.
		breastpane.setDiagramConfig(reportStyle.isDiagramLegend());
		// Update Method 를 이용해서 화면을 그림.
		breastpane.Update((ReportData)reportdata, busmass);
		
		// 큰 이미지를 만들기 위해 SnapshotParameters로 3배 확대한다.
		double breastSnapshotScale = 3.0;
		SnapshotParameters params = new SnapshotParameters();
		// With a scale of 3, the 1203 x 465 viewport produces an image of about 3609 x 1395
		// pixels.
		params.setTransform(Transform.scale(breastSnapshotScale, breastSnapshotScale));
		// 캡처 영역을 고정 크기로 지정한다.
		params.setViewport(new Rectangle2D(0, 0, 1203, 465));
		// 이미지 작성 후 AWT Image 로 변환
		breastimg = SwingFXUtils.fromFXImage(breastpane.snapshot(params, null), null);
			
		breastimageContext.addChild(breastimage);
		return breastimageContext;
	}

	/**
	 * DicomImage 출력 (화면 출력용) 구현
	 * RMBusItem 에 달린 DICOM 이미지를 문장 아래에 보여준다.
	 */
	@Override
	protected boolean _publish_imp_dicomimg(RMItem _item) {
		// BUSREPORT 용으로 확장된 경우 DicomImages를 처리해 주어야 한다.
		if(_item instanceof RMBusItem item){
			// 하나의 문장 아래에 여러 이미지가 출력되어야 하는 경우 여러 개가 있다.
			List<DicomImage>dcmImgs = item.getImages();
			// With no images attached, the item falls back to the base rendering.
			if(dcmImgs.isEmpty()){
				return super._publish_imp_dicomimg(_item);
			}
			
			// 추가한 Pane을 참조하기 위한 인덱스
			int count = 0;
	
			for (DicomImage dcmImg : dcmImgs) {
				// 들여쓰기 여백을 주기 위해 panel에 한 번 더 올린다.
				AnchorPane pane4Padding = new AnchorPane();
				// Each indent unit becomes 5 pixels of left padding. For example, an indent of 4 gives
				// 20 pixels.
				pane4Padding.setPadding(new Insets(0,0,0,item.indent.get()*5));
				Pane pane = new Pane();
	
				ImageView ivw = new ImageView(SwingFXUtils.toFXImage(dcmImg.getBufferedImage(), null));
				ivw.setPreserveRatio(true);
				ivw.setFitWidth(IMAGE_WIDTH);
				pane.getChildren().add(ivw);
				
				pane.setMaxWidth(ivw.getFitWidth());
				pane.setPrefWidth(ivw.getFitWidth());
				pane.setMinWidth(ivw.getFitWidth());
				// The height keeps the image's aspect ratio at a fixed width of 272. For example,
				// a 1024 x 768 image gives a height of 204.
				double calcHeight = (ivw.getFitWidth()*dcmImg.getBufferedImage().getHeight())/dcmImg.getBufferedImage().getWidth();
				pane.setMinHeight(calcHeight);
				pane.setPrefHeight(calcHeight);
				pane.setMaxHeight(calcHeight);
				
				// image viewport
				pane.setUserData(item.item_name.get() + "_image" + (count++));
				
				// Viewport를 만든다.
				Viewport vp = new Viewport(null,ivw.getFitWidth(),calcHeight);
				// Dicom 이미지 지정
				vp.setDcmImg(dcmImg, true);
				vp.fit(false);
				
				// showSegmentation 이 true 일 때 보여준다.
				if(showSegmentation.get() && item.getSegmentation()!=null){
					Segmentation seg = new Segmentation(item.getSegmentation());
					seg.attachPane(pane, vp, true, true, Enums.SegType.AI);
				}
				// Pane 추가
				pane4Padding.getChildren().add(pane);
				
				// setAnchor - the pane to [0,0]
				MyFxGui.setAnchor(pane, 0.0);
	
				// 페이지에 추가
				addtopage(pane4Padding,vp.getDestHeight());
			}
			return true;
		}
		return super._publish_imp_dicomimg(_item);
	}
	
	
	/**
	 * PDF 의 DicomImage 출력 구현
	 */
	@Override
	protected boolean _publishpdf_imp_dicomimg(Document doc, RMItem _item) {
		// BUSREPORT 용으로 확장된 경우 DicomImages를 처리해 주어야 한다.
		if (_item instanceof RMBusItem item) {
			List<DicomImage> dcmImgs = item.getImages();
			if (dcmImgs.isEmpty()) {
				return super._publishpdf_imp_dicomimg(doc, _item);
			}
			// 최대 이미지 수 제한 (미설정 또는 0 이하이면 제한 없음, 양수면 초과분 생략).
			Integer maxImages = reportStyle.getMaxImages();
			// A null limit, or a limit of 0 or below, means there is no limit. Otherwise only the
			// first maxImages images are kept. The list is copied so the item's own list is not
			// changed.
			if (maxImages != null && maxImages > 0 && dcmImgs.size() > maxImages) {
				dcmImgs = new ArrayList<>(dcmImgs.subList(0, maxImages));
			}
			// DICOM 렌더 목표 폭 = 열폭(dicomWidth) x 이미지크기배율(imageSizeScale).
			float scaledDicomWidth = (float) (reportStyle.getDicomWidth() * reportStyle.getImageSizeScale());

			for (DicomImage dcmImg : dcmImgs) {
				try {
					Image pdfimage = Image.getInstance(dcmImg.getBufferedImage(), null, false);
					// 원본 픽셀 폭 대비 목표 폭의 퍼센트로 축소/확대한다.
					float scaleRatio = scaledDicomWidth / dcmImg.getBufferedImage().getWidth() * 100;
					pdfimage.scalePercent(scaleRatio);
					// indent 를 스타일의 indent 픽셀 단위로 환산하여 적용한다.
					pdfimage.setIndentationLeft(item.indent.get() * reportStyle.getIndentPixel());
					doc.add(pdfimage);
				} catch (Exception e) {
					// 경고를 남기고 실패를 반환한다.
					log.warn("[Report] PDF DICOM 이미지 추가 실패: {}", e.getMessage(), e);
					// The first image that fails stops the loop. Images already added stay in the
					// document.
					return false;
				}
			}
			return true;
		}
		return super._publishpdf_imp_dicomimg(doc, _item);
	}
}
