/*
 * Wraps a JavaFX Label as a text overlay that can be moved. Every font setter rebuilds the Font
 * from all three stored settings, and colour is applied through an inline CSS style. attach,
 * reattach and detach keep the label in a single overlay pane, tracked by attached. select stores
 * the grab offset that move subtracts, and the source fields tie the label's layout position to
 * image coordinates through a Viewport.
 */
package elbelor.busreport.mod.shape;

import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.transform.Scale;

import elbelor.cmn.Viewport;
import elbelor.geom.Point;
import elbelor.geom.Rectangle;

public class AmText {
	private final Label label = new Label();
	private String fontFamily = "Arial";
	private FontWeight fontWeight = FontWeight.BOLD;
	private double textSize = 15;
	private Color color = Color.YELLOW;
	private boolean selected = false;
	private double moveOffsetX = 0;	// Move の offset
	private double moveOffsetY = 0;
	private Pane overlayPane = null;
	private boolean attached = false;
	private boolean scaling = false;
	private double sourceX = 0;
	private double sourceY = 0;
	
	public AmText() {
		// Builds a six-digit hex colour, two digits per channel scaled from 0..1 to 0..255.
		String scolor = String.format("%02x%02x%02x",
				(int)(color.getRed()*255),
				(int)(color.getGreen()*255),
				(int)(color.getBlue()*255));
		// A transparent background leaves only the text visible over the view.
		label.setStyle("-fx-background-color: transparent; -fx-text-fill: #" + scolor + ";");
		label.setFont(Font.font(fontFamily, fontWeight, textSize));
	}

	public void setFontFamily(String s) {
		fontFamily = s;
		label.setFont(Font.font(fontFamily, fontWeight, textSize));
	}
	
	public void setFontWeight(FontWeight fw) {
		fontWeight = fw;
		label.setFont(Font.font(fontFamily, fontWeight, textSize));
	}
	
	public double getTextSize() {
		return textSize;
	}
	
	public void setTextSize(double d) {
		textSize = d;
		label.setFont(Font.font(fontFamily, fontWeight, textSize));
	}
	
	public Color getColor() {
		return color;
	}
	
	public void setColor(Color c) {
		color = c;
		// Color.toString gives "0x" followed by eight hex digits including alpha. Dropping the
		// prefix leaves #rrggbbaa for the CSS.
		String scolor = color.toString().toLowerCase();
		scolor = scolor.substring(2);
		label.setStyle("-fx-background-color: transparent; -fx-text-fill: #" + scolor + ";");
	}
	
	public String getText() {
		return(label.getText());
	}
	
	public void setText(String s) {
		label.setText(s);
	}
	
	/**
	 * Text と元画像座標のペア
	 * @param s Text 
	 * @param x 元画像上のX座標
	 * @param y 元画像上のY座標
	 */
	public void setSourceData(String s, double x, double y) {
		// Only stores the pair and does not move the label, so resetDestCoordinates is needed to
		// place it.
		label.setText(s);
		sourceX = x;
		sourceY = y;
	}
	
	public void setPosition(double x, double y) {
		label.setLayoutX(x);
		label.setLayoutY(y);
	}

	/**
	 * 
	 * @param overlayPane　画面全体を覆う View のペイン
	 * @param s Text 
	 * @param x 画面位置X
	 * @param y 画面位置Y
	 * @param z ズーム率
	 */
	public void attach(Pane overlayPane, String s, double x, double y, double z) {
		this.overlayPane = overlayPane;
		label.setText(s);
		overlayPane.getChildren().add(label);
		label.setLayoutX(x);
		label.setLayoutY(y);
		// scaling starts false and nothing in this class sets it. When it is true, the pivot at
		// 0,0 makes the text grow from its layout position.
		if(scaling == true) {
			Scale scale = new Scale(z, z);
			scale.setPivotX(0);	// 原点はレイアウト位置
			scale.setPivotY(0);
			label.getTransforms().add(scale);
		}
		attached = true;
	}

	public void reattach(Pane overlayPane) {
		// When moving to a different pane, the label is first removed from the old one so it does
		// not end up in two panes.
		if((attached == true) && (this.overlayPane != null) && (this.overlayPane != overlayPane)) {
			// 別のペインへ移動時
			this.overlayPane.getChildren().remove(label);
			attached=  false;
		}
		this.overlayPane = overlayPane;
		if(attached == false)
			overlayPane.getChildren().add(label);
		attached = true;
	}

	public void detach() {
		if (attached == true)
			overlayPane.getChildren().remove(label);
		attached = false;
	}

	public void move(double x, double y) {
		label.setLayoutX(x - moveOffsetX);
		label.setLayoutY(y - moveOffsetY);
	}
	
	public boolean select(double x, double y) {
		selected = false;
		if (attached == false)
			return false;

		double dx = label.getLayoutX();
		double dy = label.getLayoutY();
		// These are the label's laid-out size, so hit testing relies on the label having been
		// through a layout pass.
		double dw = label.getWidth();
		double dh = label.getHeight();
		Rectangle rc = new Rectangle(dx, dy, dw, dh);
		if(rc.ptInRc(x, y)) {
			moveOffsetX = x - dx;
			moveOffsetY = y - dy;
			selected = true;
		}
		return selected;
	}
	
	public void show() {
		label.setVisible(true);
	}

	public void hide() {
		label.setVisible(false);
	}
	
	public boolean isVisible() {
		return label.isVisible();
	}
	
	public void deselect() {
		if(label.getText().isEmpty() == true) {
		}
		selected = false;
	}

	/**
	 * Viewport 移動後の新しい原画像中でのデータ点位置の計算
	 * @param viewport グラフ表示系座標の変換パラメータ
	 */
	public void resetSourceCoordinates(Viewport viewport) {
		// Uses the label's top-left layout position as the anchor mapped into the source image.
		double x = label.getLayoutX();
		double y = label.getLayoutY();
		Point s = viewport.dst2src(x, y, 0);
		sourceX = s.x;	// 原画像座標x
		sourceY = s.y;	// 原画像座標y
	}

	/**
	 * Viewport 変更(ズーム/パン後の更新)
	 * 平行移動処理のみ実装
	 * @param viewport グラフ表示系座標の変換パラメータ
	 */
	public void resetDestCoordinates(Viewport viewport) {
		Point d = viewport.src2dst(sourceX, sourceY, 0);
		label.setLayoutX(d.x);
		label.setLayoutY(d.y);
		if(scaling == true) {
			// The old transforms are cleared first so that repeated zooms replace the scale
			// instead of stacking it.
			label.getTransforms().clear();
			double z = viewport.getZoomRate();
			Scale scale = new Scale(z, z);
			label.getTransforms().add(scale);	// scale は原点固定
		}
	}

}
