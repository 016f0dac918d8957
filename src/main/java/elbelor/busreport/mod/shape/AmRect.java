/*
 * Draws a selectable, resizable rectangle on a JavaFX pane, with eight square handles and an
 * optional bold info label inside its bottom-left corner. attach puts the outline, handles and
 * label on the pane. select decides whether a press hits a handle (resize) or the body (drag), and
 * move then reshapes or translates the shape to match. Handles show only when showHandlePoints and
 * selected are both true. resetSourceCoordinates saves the corners in source-image coordinates,
 * which resetDestCoordinates maps back to the screen after the Viewport changes.
 */
package elbelor.busreport.mod.shape;

import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.FontWeight;

import elbelor.cmn.Viewport;
import elbelor.geom.Point;

public class AmRect extends elbelor.ams.AmRect {
	private final AmText amInfo = new AmText();
	private boolean showInfo = false;
	private boolean showHandlePoints = false;
	private Color fill = null;
	
	
	public AmRect() {
		super();
		color = Color.CYAN;
		setColor(color);
		amInfo.setColor(color);
		amInfo.setFontFamily("Arial");
		amInfo.setFontWeight(FontWeight.BOLD);
		amInfo.setTextSize(11);
	}
	
	/**
	 * Handles go clockwise from the top-left corner: 0 top-left, 1 top-middle, 2 top-right, 3
	 * right-middle, 4 bottom-right, 5 bottom-middle, 6 bottom-left, 7 left-middle. Each is shifted
	 * by 5 so that a 10x10 handle, the size attach gives it, is centred on its point. handlePoints
	 * must hold at least eight entries.
	 */
	@Override
	protected void updateHdpts() {
		double x = rect.getX();
		double y = rect.getY();
		double w = rect.getWidth();
		double h = rect.getHeight();
		handlePoints.get(0).setX(x - 5.0);
		handlePoints.get(0).setY(y - 5.0);
		handlePoints.get(1).setX(x + w/2 - 5.0);
		handlePoints.get(1).setY(y - 5.0);
		handlePoints.get(2).setX(x + w - 5.0);
		handlePoints.get(2).setY(y - 5.0);
		handlePoints.get(3).setX(x + w - 5.0);
		handlePoints.get(3).setY(y + h/2 - 5.0);
		handlePoints.get(4).setX(x + w - 5.0);
		handlePoints.get(4).setY(y + h - 5.0);
		handlePoints.get(5).setX(x + w/2 - 5.0);
		handlePoints.get(5).setY(y + h - 5.0);
		handlePoints.get(6).setX(x - 5.0);
		handlePoints.get(6).setY(y + h - 5.0);
		handlePoints.get(7).setX(x - 5.0);
		handlePoints.get(7).setY(y + h/2 - 5.0);
		// For a rect at (100,50) sized 200x80 with text size 11, the label goes to (105,
		// 50+80-5-11 = 114), just inside the bottom-left corner.
		amInfo.setPosition(x + 5.0,
				y + h - 5.0 - amInfo.getTextSize());
	}

	/**
	 * Updates both the cached rectX..rectHeight fields and the drawn rect, because select and move
	 * read the cached fields rather than the node.
	 */
	@Override
	public void setRectangle(elbelor.geom.Rectangle rectangle) {
		rectX = rectangle.x;
		rectY = rectangle.y;
		rectWidth = rectangle.w;
		rectHeight = rectangle.h;
		rect.setX(rectX);
		rect.setY(rectY);
		rect.setWidth(rectWidth);
		rect.setHeight(rectHeight);
		updateHdpts();
	}
	
	public int getSelectedHandleId() {
		return selectedHandleIndex;
	}
	
	public void setShowHandlePoints(boolean show) {
		showHandlePoints = show;
	}

	public void setShowInfo(boolean showInfo) {
		this.showInfo = showInfo;
	}
	
	public void setInfoText(String text) {
		amInfo.setText(text);
	}
	
	/**
	 * The fill is also kept in a field so that attach can apply it again.
	 */
	public void setFill(Color c) {
		fill = c;
		rect.setFill(c);
	}

	/**
	 * Handles are outlined only; their fill is cleared so the image underneath stays visible.
	 */
	@Override
	public void setColor(Color c) {
		color = c;
		rect.setStroke(color);
		for (Rectangle handlePoint : handlePoints) {
			handlePoint.setStroke(color);
			handlePoint.setFill(null);
		}
		amInfo.setColor(c);
	}
	
	/**
	 * The new width applies to the outline only, and handles keep a stroke of 1.
	 */
	@Override
	public void setLineWidth(double d) {
		lineWidth =d ;
		rect.setStrokeWidth(lineWidth);
		if(showHandlePoints == true) {
			for(Rectangle handlePoint : handlePoints){
				handlePoint.setStrokeWidth(1);	// must be thin
			}
		}
	}	

	/**
	 * The label is first placed outside the bottom-right corner, but the updateHdpts call below
	 * moves it to its inner bottom-left spot. rect is added last, so it paints above the handles
	 * and the label.
	 */
	@Override
	public void attach(Pane pane, double x, double y, double w, double h) {
		overlayPane = pane;
		rectX = x;
		rectY = y;
		rectWidth = w;
		rectHeight = h;
		for (Rectangle handlePoint : handlePoints) {
			handlePoint.setStrokeWidth(1);
			handlePoint.setStroke(color);
			handlePoint.setFill(null);
			handlePoint.setWidth(10.0);
			handlePoint.setHeight(10.0);
			pane.getChildren().add(handlePoint);
			handlePoint.setVisible(showHandlePoints && selected);	
		}
		amInfo.attach(pane, amInfo.getText(), x + w + 5.0,
				y + h + 5.0, 0);
		if(showInfo == true)
			amInfo.show();
		else
			amInfo.hide();
		rect.setX(x);
		rect.setY(y);
		rect.setWidth(w);
		rect.setHeight(h);
		rect.setStrokeWidth(lineWidth);
		rect.setStroke(color);
		rect.setFill(fill);
		updateHdpts();
		pane.getChildren().add(rect);
		attached = true;
	}

	/**
	 * If the shape is already attached to this pane, no node is added, which avoids duplicate
	 * children; attached to another pane, it is detached from that one first.
	 */
	@Override
	public void reattach(Pane pane) {
		if(attached == true && overlayPane != pane)
			detach();
		overlayPane = pane;
		if(attached == false) {
			pane.getChildren().add(rect);
			for (Rectangle handlePoint : handlePoints) {
				pane.getChildren().add(handlePoint);
				handlePoint.setVisible(showHandlePoints && selected);
			}
			amInfo.reattach(pane);
			if(showInfo == true)
				amInfo.show();
			else
				amInfo.hide();
		}
		attached = true;
	}

	/**
	 * Removes the nodes from the pane recorded by attach or reattach. The attached flag makes a
	 * second call do nothing.
	 */
	@Override
	public void detach() {
		if (attached == true) {
			overlayPane.getChildren().remove(rect);
			for (Rectangle handlePoint : handlePoints)
				overlayPane.getChildren().remove(handlePoint);
			amInfo.detach();
		}
		attached = false;
	}

	/**
	 * selectedHandleIndex comes from select. With a handle held, only the edges that handle
	 * controls move. The rectX..rectHeight values compared here are the ones from before this
	 * call.
	 */
	@Override
	public void move(double x, double y) {
		if (selectedHandleIndex > -1) {
			double l = rect.getX();
			double t = rect.getY();
			double r = rect.getX() + rect.getWidth();
			double b = rect.getY() + rect.getHeight();
			if (selectedHandleIndex == 0) {
				if (x>rectX+rectWidth && y>rectY+rectHeight) {
					r = x;
					b = y;
					// When the pointer crosses the opposite edge, the index changes to the
					// matching handle on the other side, so later moves drag the edge that is now
					// under the pointer.
					selectedHandleIndex = 4;
				} else {
					if (x>=rectX+rectWidth) {
						r = x;
						selectedHandleIndex = 2;
					} else
						l = x;
					if (y>=rectY+rectHeight) {
						b = y;
						selectedHandleIndex = 6;
					} else
						t = y;
				}
			} else if (selectedHandleIndex == 1) {
				if (y>rectY+rectHeight) {
					b = y;
					selectedHandleIndex = 5;
				} else
					t = y;
			} else if (selectedHandleIndex == 2) {
				if (x<rectX && y>rectY+rectHeight) {
					l = x;
					b = y;
					selectedHandleIndex = 6;
				} else {
					if (x<rectX) {
						l = x;
						selectedHandleIndex = 0;
					} else
						r = x;
					if (y>rectY+rectHeight) {
						b = y;
						selectedHandleIndex = 4;
					} else
						t = y;
				}
			} else if (selectedHandleIndex == 3) {
				if (x<rectX) {
					l = x;
					selectedHandleIndex = 7;
				} else
					r = x;
			} else if (selectedHandleIndex == 4) {
				if (x<rectX && y<rectY) {
					l = x;
					t = y;
					selectedHandleIndex = 0;
				} else {
					if (x<rectX) {
						l = x;
						selectedHandleIndex = 6;
					} else
						r = x;
					if (y<rectY) {
						t = y;
						selectedHandleIndex = 2;
					} else
						b = y;
				}
			} else if (selectedHandleIndex == 5) {
				if (y<rectY) {
					t = y;
					selectedHandleIndex = 1;
				} else
					b = y;
			} else if (selectedHandleIndex == 6) {
				if (x>rectX+rectWidth && y<rectY) {
					r = x;
					t = y;
					selectedHandleIndex = 2;
				} else {
					if (x>rectX+rectWidth) {
						r = x;
						selectedHandleIndex = 4;
					} else
						l = x;
					if (y<rectY) {
						t = y;
						selectedHandleIndex = 0;
					} else
						b = y;
				}
			} else if (selectedHandleIndex == 7) {
				if (x>rectX+rectWidth) {
					r = x;
					selectedHandleIndex = 3;
				} else
					l = x;
			}
			// Example: handle 4 on (100,50,200,80) dragged to (350,170) gives r=350 and b=170, so
			// the new size is 250x120 at the same top-left corner.
			rectX = l;
			rectY = t;
			rectWidth = Math.abs(r - l);
			rectHeight = Math.abs(b - t);
			rect.setX(rectX);
			rect.setY(rectY);
			rect.setWidth(rectWidth);
			rect.setHeight(rectHeight);
			updateHdpts();
		} else {
			// Move only
			rectX = x - moveOffsetX;
			rectY = y - moveOffsetY;
			rect.setX(rectX);
			rect.setY(rectY);
			updateHdpts();
		}	
	}

	@Override
	public void show() {
		rect.setVisible(true);
		for (Rectangle handlePoint : handlePoints)
			handlePoint.setVisible(showHandlePoints && selected);
		if(showInfo == true)
			amInfo.show();
		else
			amInfo.hide();
	}

	@Override
	public void hide() {
		rect.setVisible(false);
		for (Rectangle handlePoint : handlePoints)
			handlePoint.setVisible(false);
		amInfo.hide();
	}

	/**
	 * Handles are tested before the body, in index order, so a press on a handle resizes even
	 * where the handle overlaps the rect. Handles reach 5 px outside the outline. All bounds are
	 * inclusive.
	 */
	public boolean select(double x, double y) {
		// This is reset first so that a press on the body or a miss leaves -1, which makes move
		// translate instead of resize.
		selectedHandleIndex = -1;
		if (attached == false)
			return false;
		boolean b = false;
		int n = 0;
		for (Rectangle handlePoint : handlePoints) {
			if (x >= handlePoint.getX() && y >= handlePoint.getY() &&
					x <= handlePoint.getX() + handlePoint.getWidth() &&
					y <= handlePoint.getY() + handlePoint.getHeight()) {
				selectedHandleIndex = n;
				break;
			}
			n++;
		}
		if (selectedHandleIndex > -1)
			b = true;
		else if (x >= rectX && x <= rectX + rectWidth && y >= rectY && y <= rectY + rectHeight) {
			moveOffsetX = x - rectX;
			moveOffsetY = y - rectY;
			b = true;
		}
		selected = b;
		if (selected)
			for (Rectangle handlePoint : handlePoints)
				handlePoint.setVisible(showHandlePoints);
		return b;
	}

	public void deselect() {
		selectedHandleIndex = -1;
		moveOffsetX = 0;
		moveOffsetY = 0;
		selected = false;
		for (Rectangle handlePoint : handlePoints)
			handlePoint.setVisible(false);
	}

	/**
	 * Stores the top-left and bottom-right screen corners as source-image points so that
	 * resetDestCoordinates can rebuild the shape later.
	 */
	@Override
	public void resetSourceCoordinates(Viewport viewport) {
		Point s1 = viewport.dst2src(rectX, rectY, 0);
		Point s2 = viewport.dst2src(rectX + rectWidth, rectY + rectHeight, 0);
		sourceX1 = s1.x;
		sourceY1 = s1.y;
		sourceX2 = s2.x;
		sourceY2 = s2.y;
	}
	
	@Override
	public void resetDestCoordinates(Viewport viewport) {
		resetDestCoordinates(viewport, 0);
	}
	
	/**
	 * The zoomRate argument is not read. Size comes only from the two mapped corners, and
	 * updateHdpts moves the handles and info label to match.
	 */
	@Override
	public void resetDestCoordinates(Viewport viewport, double zoomRate) {
		Point d1 = viewport.src2dst(sourceX1, sourceY1, 0);
		Point d2 = viewport.src2dst(sourceX2, sourceY2, 0);
		rectX = d1.x;
		rectY = d1.y;
		rectWidth = d2.x - d1.x;
		rectHeight = d2.y - d1.y;
		rect.setX(rectX);
		rect.setY(rectY);
		rect.setWidth(rectWidth);
		rect.setHeight(rectHeight);
		updateHdpts();
	}
}
