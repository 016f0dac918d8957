/*
 * Holds one segmentation outline in image pixels (its vertex list, bounding box, area and the two
 * end points of its long axis) and turns these into distance and area figures by scaling with the
 * pixel spacing. Each Pane it is shown in gets its own SegGUI, which holds a polygon, a text label
 * and an axis arrow. These are kept in a concurrent map keyed by pane: attachPane creates or
 * reuses the entry, while detach and detachAll remove it. updateAxis reads the arrow's end points
 * back from a pane and rewrites pt1, pt2 and the label. saveJson and loadJson store the geometry
 * as Gson text inside string properties and read it back.
 */
package elbelor.busreport.dat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

import elbelor.busreport.mod.shape.AmArrow;
import elbelor.busreport.mod.shape.AmPolygon;
import elbelor.busreport.mod.shape.AmText;
import elbelor.cmn.Enums;
import elbelor.cmn.IJsonArchive;
import elbelor.cmn.Viewport;
import elbelor.geom.Point;
import elbelor.geom.Rectangle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Segmentation implements IJsonArchive {
	protected static Logger log = LoggerFactory.getLogger(Segmentation.class);

	/**
	 * One SegGUI per pane this segmentation is drawn in. ConcurrentHashMap rejects null keys,
	 * which is why detach returns early on a null pane.
	 */
	private final Map<Pane, SegGUI> segGUIs = new ConcurrentHashMap<Pane, SegGUI>();

	double[] volume = new double[] {0.0, 0.0, 0.0};

	/**
	 * Stays -1 until set or loaded; loadJson reports the value it ends with to ReportDataSet.
	 */
	private int id = -1;
	private String sopInstanceUid = "";
	private Rectangle bound = new Rectangle(0,0,0,0);	/* Left, Top, Width, Height */
		
	private int groupId = 0;
	private boolean isGroupLock = false;
	private Enums.Category type = Enums.Category.C0;
	private List<Point> vertices = new ArrayList<Point>();	// 세그멘테이션 좌표 정보

	private double area = 1;				// 세그멘테이션 면적 정보 (pixel spacing 거리값 적용 전).
	private Point pt1 = new Point();		// 장축의 시작 좌표
	private Point pt2 = new Point();		// 장축의 끝 좌표

	/**
	 * Size of one pixel along each axis. The mm-named getters and the cm figures in attachPane
	 * treat these as millimetres; the default of 1 leaves pixel values unchanged.
	 */
	private double pixelSpacingX = 1;
	private double pixelSpacingY = 1;

	/**
	 * Label text last built by attachPane or updateAxis.
	 */
	private String info;

	public Segmentation() {
	}

	/**
	 * Keeps the given list and points by reference and derives bound from the vertices at once.
	 */
	public Segmentation(List<Point> vertices, double area, Point pt1, Point pt2) {
		this.vertices = vertices;
		this.area = area;
		this.pt1 = pt1;
		this.pt2 = pt2;
		calcBound();
	}

	/**
	 * Copies id, geometry and spacing. The vertex list is new but holds the same Point objects,
	 * pt1 and pt2 are fresh Points, and bound is the source's own Rectangle object.
	 */
	public Segmentation(Segmentation seg) {
		this.id = seg.id;
		this.bound = seg.getBound();
		for (Point pt : seg.vertices) {
			vertices.add(pt);
		}
	
		this.area = seg.getArea();
		this.pt1 = new Point(seg.pt1.x, seg.pt1.y);
		this.pt2 = new Point(seg.pt2.x, seg.pt2.y);
		this.pixelSpacingX = seg.pixelSpacingX;
		this.pixelSpacingY = seg.pixelSpacingY;
		// segGUIs is still empty here, so this detaches nothing. The copy gets drawings of its own
		// when it is attached; it never shares the source's.
		this.detachAll();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSopInstanceUid() { return sopInstanceUid; }
	public void setSopInstanceUid ( String sopInstanceUid ) { this.sopInstanceUid = sopInstanceUid; }

	public Rectangle getBound() {
		return bound;
	}

	public void setBound(Rectangle rectBound) { bound = rectBound; }

	/**
	 * Scans the vertices for min and max x and y, starting from opposite extremes so the first
	 * vertex sets all four. For (2,3), (8,1) and (5,7) this gives left 2, top 1, width 6 and
	 * height 6. With no vertices the sentinels stay, and width and height come out as negative
	 * infinity.
	 */
	public void calcBound() {
		double dLeft=Double.MAX_VALUE;
		double dTop=Double.MAX_VALUE;
		double dRight=-Double.MAX_VALUE;
		double dBottom=-Double.MAX_VALUE;

		for(Point pt : vertices) {
			dLeft = (pt.x < dLeft)		? pt.x : dLeft;
			dRight = (pt.x >= dRight)	? pt.x : dRight;
			dTop = (pt.y < dTop)		? pt.y : dTop;
			dBottom = (pt.y >= dBottom)	? pt.y : dBottom;
		}
		double dWidth = dRight-dLeft;
		double dHeight = dBottom-dTop;

		Rectangle rect = new Rectangle(dLeft, dTop, dWidth, dHeight);
		setBound(rect);
	}

	/**
	 * Scales the pixel bound by spacing, e.g. a 40-pixel width at spacing 0.5 gives 20.
	 */
	public double getBoundWidthAsMm () { return (getBound().w) * pixelSpacingX; }
	public double getBoundHeightAsMm () { return (getBound().h) * pixelSpacingY; }

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public boolean getGroupLock() { return isGroupLock; }
	public void setGroupLock(boolean groupLock) { isGroupLock = groupLock; }

	public double[] getVolume() {
		return volume;
	}

	public void setVolume(double[] volume) {
		this.volume = volume;
	}

	public Enums.Category getType() {
		return type;
	}

	/**
	 * Also pushes the category to the polygon of every attached pane so the drawings follow the
	 * data.
	 */
	public void setType(Enums.Category type) {
		this.type = type;
		for (SegGUI item : segGUIs.values()) {
			item.setType(type);
		}
	}

	public List<Point> getVertices() {
		return vertices;
	}

	public void setVertices(List<Point> vertices) {
		this.vertices = vertices;
	}

	/**
	 * Only the vertex list decides validity; area and axis are not checked.
	 */
	public boolean isValid() {
		return ! vertices.isEmpty();
	}

	public double getArea() {
		return area;
	}

	public void setArea(double area) {
		this.area = area;
	}

	public Point getPt1() {
		return pt1;
	}

	public Point getPt2() {
		return pt2;
	}

	public void setPt1(double x, double y) {
		pt1 = new Point(x,y);
	}
	
	public void setPt2(double x, double y) {
		pt2 = new Point(x,y);
	}

	public void close() {
		detachAll();
	}

	public void setPixelSpacing(double x, double y) { pixelSpacingX = x; pixelSpacingY = y; }
	public Point getPixelSpacing() { return new Point(pixelSpacingX, pixelSpacingY); }

	/**
	 * Measures the long axis by handing its end points to a new AmArrow and asking it for the
	 * length scaled by both spacings; nothing is drawn.
	 */
	public double getDistance() {
		double x1 = pt1.x;
		double y1 = pt1.y;
		double x2 = pt2.x;
		double y2 = pt2.y;

		AmArrow axis = new AmArrow();
		axis.setSourceData(x1, y1, x2, y2);
		return axis.getDistance(pixelSpacingX, pixelSpacingY);
	}

	/**
	 * Pixel area times both spacings, e.g. 400 pixels at 0.5 by 0.5 gives 100.
	 */
	public double getAreaByPixelSpacing () {
		return area * pixelSpacingX * pixelSpacingY;
	}

	/**
	 * Anchors the label 5 units right of and below whichever axis end has the larger x, with pt2
	 * used on a tie. For pt1 (10,20) and pt2 (30,5) the result is (35,10).
	 */
	public Point getInfoPos () {
		double x1 = pt1.x;
		double y1 = pt1.y;
		double x2 = pt2.x;
		double y2 = pt2.y;

		Point resultPt = null;
		int xOffset = 5;
		int yOffset = 5;
		if (x1 > x2)
			resultPt = new Point (x1 + xOffset, y1 + yOffset);
		else
			resultPt = new Point (x2 + xOffset, y2 + yOffset);

		return resultPt;
	}

	public void attachPane(Pane pane, Viewport viewport, boolean createTumorWidthArrow, boolean showDetail, Enums.SegType segtype) {
		double distanceMm = this.getDistance();
		double areaMmSq = this.getAreaByPixelSpacing();

		// A zero or negative axis or area is not drawn; any earlier drawing of this segmentation
		// in this pane is removed instead.
		if ( distanceMm <= 0 || areaMmSq <= 0 ) {
			detach(pane);
			return;
		}

		// Spacing is taken as mm, so dividing by 10 gives cm and by 100 gives cm². For example, 25
		// mm and 400 mm² print as D:2.50(cm) and A:4.00(cm²) on two lines.
		double distCm = distanceMm / 10.0;
		double dAreaCm = areaMmSq / 100.0;
		info = String.format("D:%.02f(cm), \nA:%.02f(cm\u00b2)", distCm, dAreaCm);

		// create new one if not exists
		if ( segGUIs.containsKey(pane) == false )
			segGUIs.put(pane, new SegGUI() );

		// The label text is passed in but placed by getInfoPos, which reads this object's pt1 and
		// pt2.
		SegGUI item = segGUIs.get(pane);
		item.attachPane( pane, viewport, createTumorWidthArrow, showDetail, segtype, vertices, info, pt1, pt2 );
	}

	public void detach(Pane pane) {
		if ( pane == null )
			return;

		// A pane that was never attached is ignored.
		if ( segGUIs.containsKey(pane) ) {
			SegGUI item = segGUIs.get(pane);
			item.detach();
			segGUIs.remove(pane);
		}
	}

	/**
	 * Detaches every pane's shapes before emptying the map, so no drawing of this segmentation is
	 * left on any pane.
	 */
	public void detachAll() {
		for (SegGUI item : segGUIs.values())
			item.detach();
		segGUIs.clear();
	}

	/**
	 * Reads the axis arrow back from this pane into pt1 and pt2 and refreshes the label, which
	 * from here on shows only the distance.
	 */
	public void updateAxis ( Pane pane, Viewport viewport ) {
		if ( pane == null || viewport == null )
			return;

		// Runs first so the arrow's source end points read below are taken after a reset from this
		// viewport.
		resetSourceCoordinates(pane, viewport);

		if ( segGUIs.containsKey(pane) ) {
			// Only this pane's arrow is read; arrows in other panes are not changed here.
			setPt1( segGUIs.get(pane).annotationAxis.getSourcePt1().x, segGUIs.get(pane).annotationAxis.getSourcePt1().y );
			setPt2( segGUIs.get(pane).annotationAxis.getSourcePt2().x, segGUIs.get(pane).annotationAxis.getSourcePt2().y );
	
			double distanceMm = this.getDistance();
			double distCm = distanceMm / 10.0;
			info = String.format("D:%.02f(cm)", distCm);
			log.trace("updateAxis {}", info);

			// The label moves with the new axis end points.
			Point posInfo = getInfoPos();
			segGUIs.get(pane).annotationInfo.setSourceData(info, posInfo.x, posInfo.y);
			segGUIs.get(pane).annotationInfo.show();
			segGUIs.get(pane).annotationInfo.reattach(pane);
			segGUIs.get(pane).annotationInfo.resetDestCoordinates(viewport);
		}

		// Runs last so all three shapes are mapped to the screen from the updated source data.
		resetDestCoordinates(pane, viewport); 
	}

	protected void resetSourceCoordinates(Pane pane, Viewport viewport) {
		if ( segGUIs.containsKey(pane) )
			segGUIs.get(pane).resetSourceCoordinates(viewport);
	}

	public void resetDestCoordinates(Pane pane, Viewport viewport) {
		if ( segGUIs.containsKey(pane) ) 
			segGUIs.get(pane).resetDestCoordinates(viewport);
	}

	/**
	 * Writes the vertices, axis end points and spacing as Gson strings nested inside string
	 * properties rather than as JSON objects. It also writes area, ids, group fields and the
	 * category's integer value, and returns false only for a null target.
	 */
	@Override
	public boolean saveJson(JsonObject segObj) {
		if ( segObj == null )
			return false;

		Type vtxType = new TypeToken<ArrayList<Point>>(){}.getType();
		Type pt1Type = new TypeToken<Point>(){}.getType();
		Type pt2Type = new TypeToken<Point>(){}.getType();
		Type spacingType = new TypeToken<Point>(){}.getType();

		// Copies the vertices into a fresh ArrayList to match the declared ArrayList<Point> type.
		List<Point> vtxList = new ArrayList<Point>();
		Point spacing = getPixelSpacing();
		for (int l = 0; l < getVertices().size(); l++) 
			vtxList.add(getVertices().get(l));
		String vtxStr = new Gson().toJson(vtxList, vtxType);
		String pt1Str = new Gson().toJson(pt1, pt1Type);
		String pt2Str = new Gson().toJson(pt2, pt2Type);
		String spacingStr = new Gson().toJson(spacing, spacingType);
		segObj.addProperty("vtx", vtxStr);
		segObj.addProperty("area", getArea());
		segObj.addProperty("pt1", pt1Str);
		segObj.addProperty("pt2", pt2Str);
		segObj.addProperty("pixelSpacing", spacingStr);
		segObj.addProperty("id", id);
		// segment uid
		segObj.addProperty("sid", sopInstanceUid);
		segObj.addProperty("groupid", groupId);
		segObj.addProperty("grouplock", isGroupLock);

		segObj.addProperty("type", type.getValue());
		
		return true;
	}

	/**
	 * Reverses saveJson. A missing key leaves its text empty, area 0 and spacing 1 by 1, while id,
	 * uid and group fields keep their current values.
	 */
	@Override
	public boolean loadJson(JsonObject segObj) {
		if ( segObj == null )
			return false;

		Type vtxType = new TypeToken<ArrayList<Point>>(){}.getType();
		Type pt1Type = new TypeToken<Point>(){}.getType();
		Type pt2Type = new TypeToken<Point>(){}.getType();
		Type spacingType = new TypeToken<Point>(){}.getType();

		String vtxStr="";
		if ( segObj.has("vtx") )
			vtxStr = segObj.get("vtx").toString();

		area = 0;
		if (segObj.has("area")) 
			area = segObj.get("area").getAsDouble();

		String pt1Str = "";
		if ( segObj.has("pt1") )
			pt1Str = segObj.get("pt1").toString();

		String pt2Str = "";
		if ( segObj.has("pt2") )
			pt2Str = segObj.get("pt2").toString();

		String spacingStr = "";
		if ( segObj.has("pixelSpacing") )
			spacingStr = segObj.get("pixelSpacing").toString();

		// toString returns the property as quoted JSON text with escaped inner quotes. The
		// two-character backslash-n sequences go first so the backslash pass leaves no stray n,
		// then the outer quotes are cut. Text stored as {"x":1} arrives as "{\"x\":1}" and ends as
		// {"x":1}.
		vtxStr = vtxStr.replace("\\n", "");                           
		vtxStr = vtxStr.replace("\\", "");     
		if ( vtxStr.length() > 1 )
			vtxStr = vtxStr.substring(1, vtxStr.length()-1);    	// 앞뒤 " 삭제, "문자열"   => 문자열

		// Same unwrapping for each point string.
		pt1Str = pt1Str.replace("\\n", "");                           
		pt1Str = pt1Str.replace("\\", "");   
		if ( pt1Str.length() > 1 )
			pt1Str = pt1Str.substring(1, pt1Str.length()-1);    

		pt2Str = pt2Str.replace("\\n", "");                           
		pt2Str = pt2Str.replace("\\", "");   
		if ( pt2Str.length() > 1 )
			pt2Str = pt2Str.substring(1, pt2Str.length()-1);    

		spacingStr = spacingStr.replace("\\n", "");                           
		spacingStr = spacingStr.replace("\\", "");   
		if ( spacingStr.length() > 1 )
			spacingStr = spacingStr.substring(1, spacingStr.length()-1);    

		vertices = new Gson().fromJson(vtxStr, vtxType);
 
		// Same bound scan as calcBound, run over the loaded vertices.
		double dLeft=Double.MAX_VALUE;
		double dTop=Double.MAX_VALUE;
		double dRight=-Double.MAX_VALUE;
		double dBottom=-Double.MAX_VALUE;

		for(Point pt : vertices) {
			dLeft = (pt.x < dLeft)		? pt.x : dLeft;
			dRight = (pt.x >= dRight)	? pt.x : dRight;
			dTop = (pt.y < dTop)		? pt.y : dTop;
			dBottom = (pt.y >= dBottom)	? pt.y : dBottom;
		}
		double dWidth = dRight-dLeft;
		double dHeight = dBottom-dTop;

		Rectangle rect = new Rectangle(dLeft, dTop, dWidth, dHeight);
		setBound(rect);

		pt1 = new Gson().fromJson(pt1Str, pt1Type);
		pt2 = new Gson().fromJson(pt2Str, pt2Type);	
		
		// Gson returns null for empty input, so absent spacing text falls back to 1 by 1.
		Point pixelSpacing = new Gson().fromJson(spacingStr, spacingType);
		if ( pixelSpacing == null )
			setPixelSpacing(1, 1);
		else
			setPixelSpacing(pixelSpacing.x, pixelSpacing.y);

		// The offset call below runs even without an id key, using the id already held, which is
		// -1 on a new object.
		if ( segObj.has("id") ) {
			id = segObj.get("id").getAsInt();
		}
		// 세그먼트 고유번호 bookkeeping 갱신.
		ReportDataSet.getInstance().offset_new_segment_id(id);

		// segment uid
		if ( segObj.has("sid") )
			sopInstanceUid = segObj.get("sid").isJsonPrimitive() ? segObj.get("sid").getAsString() : segObj.get("sid").toString();

		if ( segObj.has("groupid") ) {
			groupId = segObj.get("groupid").getAsInt();
		}
		if ( segObj.has("grouplock") )
			isGroupLock = segObj.get("grouplock").getAsBoolean();

		// Goes through setType so panes already attached also get the category.
		if ( segObj.has("type") ) {
			int type = segObj.get("type").getAsInt();
			setType( Enums.Category.getType(type) );
		}

		return true;
	}

	/**
	 * True when any pane shows its axis and that axis is selected; hidden axes never count.
	 */
	public boolean isSelect() {
		for ( SegGUI item : segGUIs.values() ) { 
			if ( item.annotationAxis.isVisible() && item.annotationAxis.isSelected() )
				return true;
		}
		return false;
	}

	/**
	 * Hit-tests visible axes one pane at a time and stops at the first hit, so at most one axis
	 * becomes selected per call. Map iteration order decides which pane is tried first.
	 */
	public boolean select(double x, double y) { 
		for ( SegGUI item : segGUIs.values() ) {
			if ( item.annotationAxis.isVisible() && item.annotationAxis.select(x, y) ) {
				item.annotationAxis.updateSelection(); 
				return true;
			}
		}
		return false;
	}

	/**
	 * Clears selection on every pane, hidden axes included.
	 */
	public void deselect() { 
		for ( SegGUI item : segGUIs.values() ) {
			item.annotationAxis.deselect();
			item.annotationAxis.updateSelection();
		}		
	}

	/**
	 * Moves only when some visible axis is selected; then every visible axis gets the same move,
	 * not only the selected one.
	 */
	public void move(double x, double y) {
		if( !isSelect() ) 
			return;

		for ( SegGUI item : segGUIs.values() ) {
			if ( item.annotationAxis.isVisible() == false )
				continue;
	
			// Entering edit mode only once matters, because setEditable(true) records the current
			// visibility and a second call would record the already-hidden state.
			if ( !item.getEditable() )
				item.setEditable(true);
			item.annotationAxis.move(x, y);
		}
	}

	/**
	 * Drawings of one segmentation in one pane. The show flags record visibility before hiding, so
	 * setAxisVisible(true) and setEditable(false) can restore it; before any hide they are false
	 * and restore nothing.
	 */
	class SegGUI implements AutoCloseable {
		private final AmPolygon annotationPolygon = new AmPolygon();
		private final AmText annotationInfo = new AmText();
		private final AmArrow annotationAxis = new AmArrow();
	
		boolean showPolygon = false;
		boolean showAxis = false;
		boolean showSegInfo = false;

		private final SimpleBooleanProperty editable = new SimpleBooleanProperty(false);

		/**
		 * Hiding saves each shape's visibility, and showing brings back only the shapes that were
		 * visible then.
		 */
		public void setAxisVisible ( boolean visible ) {
			if ( visible ) {
				if ( showPolygon )
					annotationPolygon.show();
				if ( showSegInfo )
					annotationInfo.show();	
				if ( showAxis )
					annotationAxis.show();
			}
			else {
				// 짧은축 표시가 `보이기` ~ `숨김`으로 변경되는 경우.
				showPolygon = annotationPolygon.isVisible();
				showAxis = annotationAxis.isVisible();
				showSegInfo = annotationInfo.isVisible();

				annotationPolygon.hide();
				annotationInfo.hide();
				annotationAxis.hide();
			}
		}


		public boolean getEditable () { return editable.get(); }

		/**
		 * Edit mode hides the polygon and label and leaves the axis shown; leaving it restores
		 * polygon and label from the saved flags.
		 */
		public void setEditable ( boolean editable ) {
			if ( editable ) {
				showPolygon = annotationPolygon.isVisible();
				showAxis = annotationAxis.isVisible();
				showSegInfo = annotationInfo.isVisible();
				annotationPolygon.hide();
				annotationInfo.hide();
				annotationAxis.show();
				
				this.editable.set(true);
			}
			else {
				if ( showPolygon )
					annotationPolygon.show();
				if ( showSegInfo )
					annotationInfo.show();	
				if ( showAxis ) 
					annotationAxis.show();
				
				this.editable.set(false);	
			}
		}

		public void setColor(Color c) {
			annotationPolygon.setColor(c);
		}

		public void setType(Enums.Category type) {
			annotationPolygon.setType(type);
		}

		/**
		 * Outlines are green-yellow for custom segmentations and cyan for all others. The polygon
		 * is always shown, while label and axis are shown only when asked and hidden otherwise, so
		 * a re-attach can take them away.
		 */
		public void attachPane(Pane pane, Viewport viewport, boolean createTumorWidthArrow, boolean showDetail, Enums.SegType segtype, List<Point> pts, String info, Point axis_pt1, Point axis_pt2) {
			if (segtype == Enums.SegType.CUSTOM)
				annotationPolygon.setColor(Color.GREENYELLOW);
			else
				annotationPolygon.setColor(Color.CYAN);

			annotationPolygon.setFill(null);
			annotationPolygon.setLineWidth(2);
			annotationPolygon.setSourceData(pts);
			annotationPolygon.show();
			annotationPolygon.reattach(pane);
			annotationPolygon.resetDestCoordinates(viewport);

			if ( showDetail ) {
				// Placement uses the outer object's pt1 and pt2, not axis_pt1 and axis_pt2.
				Point posInfo = getInfoPos();
				annotationInfo.setSourceData(info, posInfo.x, posInfo.y);
				annotationInfo.show();		
				annotationInfo.reattach(pane);
				annotationInfo.resetDestCoordinates(viewport);
			}
			else
				annotationInfo.hide();

			if ( createTumorWidthArrow ) {
				annotationAxis.setSourceData(axis_pt1.x, axis_pt1.y, axis_pt2.x, axis_pt2.y);
				annotationAxis.show();
				annotationAxis.reattach(pane);
				annotationAxis.resetDestCoordinates(viewport, 0);
			}
			else
				annotationAxis.hide();
		}

		public void detach() {
			annotationPolygon.detach();
			annotationAxis.detach();
			annotationInfo.detach();
		}

		/**
		 * Refreshes each shape's source data from the viewport; updateAxis calls this before
		 * reading the arrow.
		 */
		public void resetSourceCoordinates(Viewport vp) {
			annotationPolygon.resetSourceCoordinates(vp);
			annotationAxis.resetSourceCoordinates(vp);
			annotationInfo.resetSourceCoordinates(vp);
		}

		public void resetDestCoordinates(Viewport vp) {
			annotationPolygon.resetDestCoordinates(vp);
			annotationAxis.resetDestCoordinates(vp, 0);
			annotationInfo.resetDestCoordinates(vp);
		}

		@Override
		public void close() {
			detach();
		}
	}
}
