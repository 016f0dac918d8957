/*
 * Holds one mass finding as the base model's descriptor fields plus the image numbers it appears
 * on, a group index, its segmentations and a position-invalid flag. Image numbers are kept sorted,
 * free of duplicates and free of zero, with a comma-joined text copy in a JavaFX property; the
 * smallest number acts as the representative image and decides ordering. findMax folds another
 * finding into this one: it unions flags, comments and image numbers, merges nature, echo, shape,
 * categories and size through MassMergePolicy, keeps the larger value for the other graded fields,
 * and takes the segmentations and position of whichever side has the larger segmented area.
 * saveJson and loadJson extend the base class's JSON with image numbers, group index and
 * segmentation list, and the base part is always handled first.
 */
package elbelor.busreport.mod;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.StringJoiner;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import elbelor.busreport.alg.MassMergePolicy;
import elbelor.busreport.dat.BiRadsDataModel;
import elbelor.busreport.dat.Segmentation;
import elbelor.busreport.dat.SegmentationList;
import elbelor.cmn.Enums;
import elbelor.cmn.IJsonArchive;
import elbelor.rpt.MassBaseModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Image_number_list and Image_number_list_S are meant to change together through
 * addImage_number_list or the copy paths, so the text always matches the sorted list; _segmentList
 * is swapped for a new instance whenever segmentations are copied from another MassModel.
 */
public class MassModel extends MassBaseModel implements Comparable<MassModel>, IJsonArchive {
    /**
     * Shared by all instances; here it only reports an img_num_list value that cannot be read as
     * text while parsing JSON.
     */
    protected static Logger log = LoggerFactory.getLogger(MassModel.class);

    // ===== 그룹/이미지 번호 체계 =====
    // 그룹(병합) 번호
    protected int Group_number;
    // 병합된 이미지 번호 리스트 문자열
    protected StringProperty Image_number_list_S = new SimpleStringProperty("");
    // 대표 이미지 번호 문자열
    protected StringProperty Image_number_S = new SimpleStringProperty("");

    // 이미지 번호 컬렉션(병합 시 누적)
    protected List<Integer> Image_number_list = new ArrayList<>();

    // 세그먼트 리스트(병합 시 교체)
    private SegmentationList _segmentList = new SegmentationList();

    // Position이 정상적으로 판독되지 않은 경우 표시
    private final BooleanProperty positionInvalid = new SimpleBooleanProperty(false);

    /**
     * Hands out the property itself so views can bind to it; it starts false and changes only
     * through setPositionInvalid in this class.
     */
    public BooleanProperty positionInvalidProperty() {
        return positionInvalid;
    }

    public boolean isPositionInvalid() {
        return positionInvalid.get();
    }

    public void setPositionInvalid(boolean v) {
        this.positionInvalid.set(v);
    }

    // 생성자
    public MassModel(int image_number, Enums.AnatomicalPlane anatomicalPlane, String rawsize, String size, Enums.Nature nature,
                     String rawposition, String position, Enums.Category modifiableCategory, Enums.Category category, Enums.EchoPattern echo_pattern,
                     Enums.Shape shape, Enums.Orientation orientation, Enums.Margin margin, Enums.LesionBoundary lesion_boundary,
                     Enums.AcousticPosterior acoustic_posterior, EnumSet<Enums.SurroundingTissue> surrounding_tissue_flags,
                     Enums.Calcification calcifications, Enums.LymphNode lymph_nodes, Enums.Vascularity vascularity, String comment, double malignancy) {
        // The base constructor receives every descriptor, and set then passes them again together
        // with the image number. An image_number of 0 leaves the list empty, because
        // addImage_number_list ignores zero.
        super(anatomicalPlane, rawsize, size, nature, rawposition, position, modifiableCategory, category, echo_pattern, shape, orientation, margin,
                lesion_boundary, acoustic_posterior, surrounding_tissue_flags, calcifications, lymph_nodes, vascularity, comment, malignancy);
        Group_number = 0;
        set(image_number, anatomicalPlane, rawsize, size, nature, rawposition, position,
                modifiableCategory, category, echo_pattern, shape, orientation, margin, lesion_boundary, acoustic_posterior, surrounding_tissue_flags,
                calcifications, lymph_nodes, vascularity, comment, malignancy);
    }

    // 복사 생성자
    public MassModel(MassModel model) {
        // Delegating to the main constructor seeds the list with only the source's smallest image
        // number, so the lines below replace it with the full list and its text and also copy the
        // group number and segmentations.
        this(model.getImage_number(),
                model.getAnatomicalPlane(),
                model.getRawSize().get(),
                model.getSizeAsMm_UserDefined().get(),
                model.getNature(),
                model.getRawPosition().get(),
                model.getPosition().get(),
                model.getModifiableCategory(),
                model.getCategory(),
                model.getEchoPattern(),
                model.getShape(),
                model.getOrientation(),
                model.getMargin(),
                model.getLesionBoundary(),
                model.getAcousticPosterior(),
                model.getSurroundingTissueFlags(),
                model.getCalcifications(),
                model.getLymphNodes(),
                model.getVascularity(),
                model.getSegmentComment(),
                model.getMalignancy()
        );

        // 이미지 번호 리스트 복사
        Image_number_list.clear();
        // Overwrites the single seeded number with every image number of the source, already
        // sorted and free of duplicates.
        Image_number_list.addAll(model.Image_number_list);
        Image_number_list_S.set(model.Image_number_list_S.get());
        Group_number = model.Group_number;

        // Segmentation 복사
        this.CopySegmentations(model);
    }

    public MassModel()
    {
        // Image number 0 gives an empty list, so getImage_number returns 0 and the text stays
        // empty; surrounding-tissue flags are passed to the base as null.
        this(  0,
                Enums.AnatomicalPlane.AXIAL,
                "","",
                Enums.Nature.MASS,
                "","",
                Enums.Category.C0,
                Enums.Category.C0,
                Enums.EchoPattern.EMPTY,
                Enums.Shape.EMPTY,
                Enums.Orientation.EMPTY,
                Enums.Margin.EMPTY,
                Enums.LesionBoundary.EMPTY,
                Enums.AcousticPosterior.EMPTY,
                null,
                Enums.Calcification.EMPTY,
                Enums.LymphNode.EMPTY,
                Enums.Vascularity.EMPTY,
                "", //segmentComment
                0.0);
    }

    //region : 세그먼트 접근자
    // 대표 Segmentation 반환
    public Segmentation getSegmentation() { return _segmentList.getSegmentation(); }
    // segment_id 반환
    public int getSegment_ID() { return _segmentList.getSegment_ID(); }
    // segment 추가 (Type 기반)
    public boolean AddSegmentation(Enums.SegType type, Segmentation seg) {
        return _segmentList.AddSegmentation(type, seg);
    }
    public void ClearSegmentations(Enums.SegType type) {
        _segmentList.ClearSegmentatios(type);
    }
    public void CopySegmentations(MassModel rhs) {
        // Serializing rhs's list to JSON and loading it into a fresh SegmentationList means this
        // model never holds the same list instance as rhs.
        _segmentList = new SegmentationList();
        JsonObject jsonObj = new JsonObject();
        rhs._segmentList.saveJson(jsonObj);
        _segmentList.loadJson(jsonObj);
    }
    // BiRadsDataModel 세그멘테이션 복사
    public void CopySegmentations(BiRadsDataModel rhs) {
        // Every type is cleared first so that types rhs lacks do not keep old entries; the loop
        // then visits each type index below _ALL_'s value and copies only the non-null ones.
        _segmentList.ClearSegmentatios(Enums.SegType._ALL_);
        for (int n = 0; n < Enums.SegType._ALL_.getValue(); n++) {
            var type = Enums.SegType.getType(n);
            if (rhs.getSegmentation(type) != null) {
                AddSegmentation(type, rhs.getSegmentation(type));
            }
        }
    }
    //endregion

    // set - 주어진 값들로 멤버 변수를 설정
    void set(int image_number, Enums.AnatomicalPlane anatomicalPlane, String rawsize, String size, Enums.Nature nature,
             String rawposition, String position, Enums.Category modifiableCategory, Enums.Category category,
             Enums.EchoPattern echo_pattern, Enums.Shape shape, Enums.Orientation orientation, Enums.Margin margin, Enums.LesionBoundary lesion_boundary,
             Enums.AcousticPosterior acoustic_posterior, EnumSet<Enums.SurroundingTissue> surrounding_tissue_flags, Enums.Calcification calcifications,
             Enums.LymphNode lymph_nodes, Enums.Vascularity vascularity, String comment, double malignancy) {
        // setImage_number clears the list first, so set always leaves at most one image number,
        // the one passed in.
        this.setImage_number(image_number);
        super.set(anatomicalPlane, rawsize, size, nature, rawposition, position, modifiableCategory, category, echo_pattern, shape, orientation, margin,
                lesion_boundary, acoustic_posterior, surrounding_tissue_flags, calcifications, lymph_nodes, vascularity, comment, malignancy);
    }

    // set - MassModel 객체를 사용하여 멤버 변수를 설정
    public void set(MassModel model) {
        // Copies descriptors, segmentations and the full image list with its text, but leaves
        // Group_number as it was.
        this.set(model.getImage_number(), model.getAnatomicalPlane(), model.getRawSize().get(), model.getSizeAsMm_UserDefined().get(), model.getNature(),
                model.getRawPosition().get(), model.getPosition().get(), model.getModifiableCategory(), model.getCategory(), model.getEchoPattern(),
                model.getShape(), model.getOrientation(), model.getMargin(), model.getLesionBoundary(), model.getAcousticPosterior(),
                model.getSurroundingTissueFlags(), model.getCalcifications(), model.getLymphNodes(), model.getVascularity(), model.getSegmentComment(), model.getMalignancy());
        this.CopySegmentations(model);
        Image_number_list.clear();
        Image_number_list.addAll(model.Image_number_list);
        Image_number_list_S.set(model.Image_number_list_S.get());
    }

    // compareTo - 대표 이미지 번호(Image_number_list 첫번째) 기준으로 크기 비교
    @Override
    public int compareTo(MassModel arg0) {
        // Orders by smallest image number, so two models whose lists are both empty compare as
        // equal (0 - 0).
        return getImage_number() - arg0.getImage_number();
    }

    // getImage_number_list_S - 그룹에 속한 이미지 번호 리스트를 문자열로 반환
    public String getImage_number_list_S() {
        return Image_number_list_S.get();
    }

    /**
     * Gives the live property so a view can bind to the joined image-number text.
     */
    public StringProperty getImage_number_list_P() {
        return Image_number_list_S;
    }

    // getImage_number_S - 대표 이미지 번호 문자열 반환
    public String getImage_number_S(){
        return Image_number_S.get();
    }

    public StringProperty getImage_number_P() {
        return Image_number_S;
    }

    // getImage_number_list - 이미지 번호 List 반환
    public List<Integer> getImage_number_list() { return Image_number_list; }

    // addImage_number_list - 이미지 번호를 리스트에 추가 (중복 검사 포함)
    public void addImage_number_list(int val) {
        // Integer elements are unboxed against the int, so this is a numeric comparison, not an
        // identity check.
        Boolean not_exist = true;
        for (Integer i : Image_number_list) {
            if (i == val) {
                not_exist = false;
                break;
            }
        }
        // Zero and duplicates are ignored and leave list and text untouched; otherwise the list is
        // re-sorted and the text rebuilt, e.g. [3] plus 1 gives [1, 3] and "1, 3".
        if (not_exist && val != 0) {
            Image_number_list.add(val);
            Collections.sort(Image_number_list);
            String temp = "";
            for (Integer j : Image_number_list) {
                temp += j + ", ";
            }
            // Removes the final ", " separator; the list is never empty at this point, so the
            // string always has at least one number before it.
            temp = temp.substring(0, temp.length() - 2);
            Image_number_list_S.set(temp);
        }
    }

    // getImage_number - 대표 이미지 번호(첫번째 값) 반환
    public int getImage_number() {
        // Because the list stays sorted this is the smallest number, not necessarily the last one
        // passed to setImage_number: setImage_number(5) followed by addImage_number_list(2) makes
        // this return 2.
        if (Image_number_list.isEmpty()) {
            return 0;
        }
        return Image_number_list.get(0);
    }

    // setImage_number - 대표 이미지 번호 설정(리스트 초기화 후 추가)
    public void setImage_number(int image_number) {
        // Clearing before adding resets the group to one image; passing 0 leaves the list empty.
        Image_number_list.clear();
        addImage_number_list(image_number);
    }

    // getGroup_number - 그룹 번호 반환
    public int getGroup_number() {
        return Group_number;
    }

    // setGroup_number - 그룹 번호 설정
    public void setGroup_number(int group_number) {
        Group_number = group_number;
    }

    // findMax - 그룹 병합 로직
    public void findMax(MassModel model) {
        // 리스트 병합
        if (model.getImage_number() != 0) {
            // getImage_number is 0 only when model's list is empty, so this skips empty sources;
            // each number goes through addImage_number_list and is therefore deduplicated and
            // sorted in.
            for (int in : model.Image_number_list) {
                addImage_number_list(in);
            }
        }
        // Surrounding tissue flags OR
        EnumSet<Enums.SurroundingTissue> tempFlags = this.getSurroundingTissueFlags();
        // The union is written into this model's own set and then stored back, so flags present on
        // either side survive the merge.
        tempFlags.addAll(model.getSurroundingTissueFlags());
        this.setSurroundingTissueFlags(tempFlags);
        // Associated feature flags OR
        var tempAssoc = this.getAssociatedFeatureFlags();
        tempAssoc.addAll(model.getAssociatedFeatureFlags());
        this.setAssociatedFeatureFlags(tempAssoc);
        // Nature 병합 (크기 면적 고려)
        double thisNatureArea = MassMergePolicy.computeSizeArea(readSizeSafe(this));
        double modelNatureArea = MassMergePolicy.computeSizeArea(readSizeSafe(model));
        this.setNature(MassMergePolicy.mergeNature(this.getNature(), model.getNature(), thisNatureArea, modelNatureArea));
        // Echo pattern 병합
        this.setEchoPattern(MassMergePolicy.mergeEcho(this.getEchoPattern(), model.getEchoPattern()));
        // Shape 병합
        this.setShape(MassMergePolicy.mergeShape(this.getShape(), model.getShape()));
        // 단순 규칙: 값이 큰 쪽 우선
        if (model.getOrientation().getValue() > this.getOrientation().getValue()) {
            // For this and each graded field below, the side with the larger getValue wins and a
            // tie keeps this model's value.
            this.setOrientation(model.getOrientation());
        }
        if (model.getMargin().getValue() > this.getMargin().getValue()) {
            this.setMargin(model.getMargin());
        }

        //region :: 자율변수 Merge
        // 단순 규칙: 값이 큰 쪽 우선
        if (model.getLesionBoundary().getValue() > this.getLesionBoundary().getValue()) {
            this.setLesionBoundary(model.getLesionBoundary());
        }
        if (model.getAcousticPosterior().getValue() > this.getAcousticPosterior().getValue()) {
            this.setAcousticPosterior(model.getAcousticPosterior());
        }
        if (model.getCalcifications().getValue() > this.getCalcifications().getValue()) {
            this.setCalcifications(model.getCalcifications());
        }
        if (model.getLymphNodes().getValue() > this.getLymphNodes().getValue()) {
            this.setLymphNodes(model.getLymphNodes());
        }
        if (model.getVascularity().getValue() > this.getVascularity().getValue()) {
            this.setVascularity(model.getVascularity());
        }
        if (model.getMalignancy() > this.getMalignancy()) {
            this.setMalignancy(model.getMalignancy());
        }
        // The comments are treated as '|'-separated tokens and their union is taken; the empty
        // token from an empty comment is dropped.
        var _list1 = Arrays.asList(model.getSegmentComment().split("\\|"));
        var _list2 = Arrays.asList(this.getSegmentComment().split("\\|"));
        HashSet<String> mySet = new HashSet<>();
        mySet.addAll(_list1);
        mySet.addAll(_list2);
        mySet.remove(""); // 빈 문자열 "" 제거
        String[] unionArray = mySet.toArray(new String[0]);
        // HashSet order decides the join, so "a|b" merged with "b|c" yields the three tokens a, b,
        // c once each, in no guaranteed order.
        this.setSegmentComment(String.join("|", unionArray).trim());


        // Segmentation merge: 면적이 더 큰 쪽의 세그먼트 리스트와 Position 사용
        if (model.getSegmentation() != null && (this.getSegmentation() == null || model.getSegmentation().getAreaByPixelSpacing() > this.getSegmentation().getAreaByPixelSpacing())) {
            this.CopySegmentations(model);
            this.setPosition(model.getPosition());
        }
        //endregion

        // ModifiableCategory 병합
        this.setModifiableCategory(MassMergePolicy.mergeCategory(this.getModifiableCategory(), model.getModifiableCategory(), Enums.Category.C0));
        // Category 병합
        this.setCategory(MassMergePolicy.mergeCategory(this.getCategory(), model.getCategory(), Enums.Category.C3));

        // 크기 병합 로직
        String mergedSize = MassMergePolicy.mergeSize(readSizeSafe(this), readSizeSafe(model));
        // Runs after the nature and category merges, which already used the pre-merge sizes; the
        // result is stored as a new property rather than by updating the current one.
        this.setSizeAsMm_UserDefined(new SimpleStringProperty(mergedSize));

        // Even when model's segmentation loses, a blank or null position on this side is filled
        // from model's, so the merge never leaves a position empty when the other side had one.
        String thisPosition = this.getPosition().get();
        String modelPosition = model.getPosition().get();
        if (thisPosition == null || thisPosition.isBlank()) {
            thisPosition = modelPosition;
            this.setPosition(new SimpleStringProperty(thisPosition));
        }
    }

    /**
     * Turns a null size property, or a property holding null, into "", so MassMergePolicy always
     * receives a non-null string.
     */
    private static String readSizeSafe(MassModel m) {
        StringProperty sizeProp = m.getSizeAsMm_UserDefined();
        return sizeProp == null ? "" : sizeProp.get() == null ? "" : sizeProp.get();
    }

    //region **** Json 직렬화
    //**** json 직렬화
    @Override
    public boolean saveJson(JsonObject modelObj) {
        // A null target yields false without writing anything; a false from the base save also
        // stops here, so the fields below are written only after the base part succeeds.
        if (modelObj == null)
            return false;

        //super 객체 MassBaseModel 객체에 대한 json 저장을 수행한다.
        if (!super.saveJson(modelObj))
            return false;

        // segment_id comes from the segmentation list; on load it is used only to stamp entries
        // read from a segList array.
        modelObj.addProperty("segment_id", getSegment_ID());

        // MassModel 필드
        //이미지 번호 [+,+]추가
        modelObj.addProperty("img_num",getImage_number());
        // img_num is the smallest image number (0 when empty) and img_num2 the second smallest or
        // 0, so the pair holds the first two numbers even without img_num_list.
        if (Image_number_list.size() > 1) {
            modelObj.addProperty("img_num2",Image_number_list.get(1) );
        }else {
            modelObj.addProperty("img_num2",0 );
        }
        //이미지 번호 리스트 문자열
        modelObj.addProperty("img_num_list", getImage_number_list_P().get());

        modelObj.addProperty("groupIdx", getGroup_number());

        // The segmentation list is nested under its own object and read back by parseMassBody's
        // last step.
        JsonObject segListObj = new JsonObject();
        _segmentList.saveJson(segListObj);
        modelObj.add("segmentationList", segListObj);
        return true;
    }


    //**** json 역직렬화
    @Override
    public boolean loadJson(JsonObject modelObj)
    {
        if (modelObj == null)
            return false;

        // The base fields load first, and a false from the base stops before any field of this
        // class changes.
        if (!super.loadJson(modelObj))
            return false;

        return parseMassBody(modelObj);
    }

    @Override
    @Deprecated
    public boolean loadJson_legacy(JsonObject modelObj)
    {
        if (modelObj == null)
            return false;

        // Same as loadJson but with the base class's legacy reader; the mass-specific body is
        // parsed identically.
        if (!super.loadJson_legacy(modelObj))
            return false;

        return parseMassBody(modelObj);
    }

    private boolean parseMassBody(JsonObject modelObj) {

        boolean img_num_list_exist = false;

        // Without segment_id nothing is changed and the load reports failure.
        if (!modelObj.has("segment_id"))
            return false;

        String strSegId = modelObj.get("segment_id").getAsString().replace("\"", "");
        String strImgNum1 = "";
        String strImgNum2 = "";
        String strImgNumList = null;

        if (modelObj.has("img_num"))
            strImgNum1 = modelObj.get("img_num").getAsString().replace("\"", "");

        // img_num2 is read via toString, the raw JSON text, and its quotes are stripped, so both a
        // number and a quoted number end up as plain digits.
        if (modelObj.has("img_num2"))
            strImgNum2 = modelObj.get("img_num2").toString().replace("\"", "");

        // A value that cannot be read as text is logged and ignored; the list is then rebuilt from
        // img_num and img_num2 alone.
        try {
            if (modelObj.has("img_num_list")) {
                strImgNumList = modelObj.get("img_num_list").getAsString().replace("\"", "");
                img_num_list_exist = true;
            }
        }catch (Exception ex)
        {
            log.warn("img_num_list 파싱 실패: {}", ex.getMessage());
            img_num_list_exist = false;
        }

        // groupIdx is required: Gson's get returns null for a missing key, and calling getAsString
        // on it throws.
        String strGroupIdx = modelObj.get("groupIdx").getAsString().replace("\"","");

        // img_num and img_num2 must both be present and numeric; an absent key leaves "", which
        // Integer.parseInt rejects with a NumberFormatException that leaves this method.
        int intSegId = Integer.parseInt(strSegId);
        int intImgNum = Integer.parseInt(strImgNum1);
        int intImgNum2 = Integer.parseInt(strImgNum2);
        int intGroupIdx = Integer.parseInt(strGroupIdx);

        this.setGroup_number(intGroupIdx);
        // setImage_number clears the list before the extra numbers are added, e.g. img_num 4,
        // img_num2 7 and img_num_list "4, 7, 9" give [4, 7, 9] and the text "4, 7, 9".
        this.setImage_number(intImgNum);
        this.addImage_number_list(intImgNum2);
        // img_num_list 데이터가 저장되어 있는 경우 이미지 번호 리스트에 추가
        if (img_num_list_exist) {
            // Entries are split on commas and trimmed, blank ones are skipped, and the duplicates
            // of img_num and img_num2 are dropped by addImage_number_list.
            String[] imgnums = strImgNumList.split(",");
            for (String imgnum : imgnums) {
                if (imgnum.isBlank())
                    continue;
                this.addImage_number_list(Integer.parseInt(imgnum.trim()));
            }
        }

        // segList가 존재하면 사용
        if (modelObj.has("segList")) {
            // 기존 AI 세그먼트 초기화
            this.ClearSegmentations(Enums.SegType.AI);

            // The value is cast directly, so a segList that is not a JSON array throws here; AI
            // segmentations were already cleared just before.
            var segList = (JsonArray) modelObj.get("segList");

            if (segList != null) {
                for (int k = 0; k < segList.size(); k++) {
                    var jsonObj = (JsonObject) segList.get(k);
                    var seg = new Segmentation();
                    seg.loadJson(jsonObj);
                    // Each loaded segmentation is stamped with the record's segment id and group
                    // index before it is added as an AI segmentation.
                    seg.setId(intSegId);
                    seg.setGroupId(intGroupIdx);
                    this.AddSegmentation(Enums.SegType.AI, seg);
                }
            }
        }

        // segmentation list 로드
        if (modelObj.has("segmentationList")) {
            // Applied after segList, so whatever the stored segmentation list sets is handled
            // last.
            var segListObj = (JsonObject)modelObj.get("segmentationList");
            _segmentList.loadJson(segListObj);
        }

        return true;
    }
    //endregion

    // toString - 그룹 정보 요약 문자열 반환
    @Override
    public String toString() {
        // Produces a one-line summary, e.g. "No=1, 3, RawPosition=..., Position=...,
        // MergedCategory=...", where the image numbers keep their own ", " separators.
        StringJoiner sj = new StringJoiner(", ");
        sj.add(  "No=" + this.getImage_number_list_S());
        sj.add(  "RawPosition=" + this.getRawPosition().get());
        sj.add(  "Position=" + this.getPosition().get());
        sj.add(  "MergedCategory=" + this.getMergedCategory());
        return sj.toString();
    }

}
