/*
 * Specialises the shared arrow annotation: new arrows get yellow, solid, one-pixel styling with
 * triangular handles, their length can be measured in physical units, and fromJson restores one
 * from a saved JSON object. fromJson rejects input only when the object or its shape entry is
 * absent, or the entry names another or unknown shape. Every other key is optional, and a missing
 * key leaves the current value in place.
 */
package elbelor.busreport.mod.shape;

import com.google.gson.JsonObject;

import javafx.scene.paint.Color;

import elbelor.ams.AmGlobal;
import elbelor.ams.AnnotationSource;

public class AmArrow extends elbelor.ams.AmArrow {

    public AmArrow() {
        this.handlePoint1.setPointStyle(AmGlobal.AM_POINT_STYLE.BLACK_TRI);
        this.handlePoint2.setPointStyle(AmGlobal.AM_POINT_STYLE.BLACK_TRI);
        this.color = Color.YELLOW;
        this.lineStyle = AmGlobal.AM_LINE_STYLE.SOLID;
        this.lineWidth = 1;
        // Routes the default yellow through setColor so it takes the same path as any later colour
        // change.
        setColor(color);
    }

    public double getDistance(double pixelSpacingX, double pixelSpacingY) {
        // Each axis is scaled by its own pixel spacing before the Euclidean length is taken;
        // endpoints (0,0) and (3,4) with spacings 0.5 and 1 give sqrt(1.5² + 4²) ≈ 4.27.
        return Math.sqrt(
            Math.pow(Math.abs(sourceX2 * pixelSpacingX - sourceX1 * pixelSpacingX), 2.0) +
            Math.pow(Math.abs(sourceY2 * pixelSpacingY - sourceY1 * pixelSpacingY), 2.0)
        );
    }

    public boolean isVisible() {
        return line.isVisible();
    }

    public boolean isSelected() {
        return this.selected;
    }

    // --- JSON Conversion
    public boolean fromJson(JsonObject data) {
        if(data == null) return false;

        if(!data.has("shape")) return false;

        try {
            // An unknown name makes valueOf throw, and the catch turns that into false, as happens
            // for a shape that differs from this arrow's type.
            AmGlobal.AM_SHAPE shape = AmGlobal.AM_SHAPE.valueOf(data.get("shape").getAsString());
            if(shape != getShapeType()) return false;
        }
        catch(Exception e) {
            return false;
        }

        if(data.has("lnstyle")) {
            try {
                AmGlobal.AM_LINE_STYLE linestyle =  AmGlobal.AM_LINE_STYLE.valueOf(data.get("lnstyle").getAsString());
                if(linestyle != null) setLineStyle(linestyle);
            }
            catch (IllegalArgumentException | UnsupportedOperationException e) {
                // Do nothing
            }
        }
        if(data.has("lnwidth")) {
            try {
                setLineWidth(data.get("lnwidth").getAsDouble());
            }
            catch (NumberFormatException | UnsupportedOperationException e) {
                // Do nothing
            }
        }
        if(data.has("color")) {
            String scolor = data.get("color").getAsString();

            // Parse hex color strings in the form "0xRRGGBBAA" or "0xRRGGBB"
            if (scolor.startsWith("0x") && scolor.substring(2).matches("[0-9a-fA-F]*")) {
                // Only lengths 10 and 8 are parsed; other 0x strings, non-hex digits and strings
                // without the prefix leave the colour unchanged. For an alpha byte of 0x80,
                // 128/255 gives opacity ≈ 0.50.
                if (scolor.length() == 10) {  // Case: 0xRRGGBBAA
                    // Extract the red, green, blue, and alpha components
                    int r = Integer.parseInt(scolor.substring(2, 4), 16);
                    int g = Integer.parseInt(scolor.substring(4, 6), 16);
                    int b = Integer.parseInt(scolor.substring(6, 8), 16);
                    int alpha = Integer.parseInt(scolor.substring(8, 10), 16);

                    // Create a JavaFX Color from the RGBA components
                    Color parsedColor = Color.rgb(r, g, b, alpha / 255.0);  // Alpha is converted to 0.0 - 1.0 range
                    setColor(parsedColor);
                }
                else if (scolor.length() == 8) {
                    // Swapping the prefix yields the #RRGGBB form, which Color.valueOf reads as an
                    // opaque colour.
                    scolor = scolor.replace("0x", "#");
                    Color parsedColor = Color.valueOf(scolor);
                    setColor(parsedColor);
                }
            }
        }

        // Endpoints are applied only when all four are present, so a partial set leaves the
        // existing geometry as it was.
        if(data.has("sx1") && data.has("sy1") && data.has("sx2") && data.has("sy2")) {
            double x1 = data.get("sx1").getAsDouble();
            double y1 = data.get("sy1").getAsDouble();
            double x2 = data.get("sx2").getAsDouble();
            double y2 = data.get("sy2").getAsDouble();
            setSourceData(x1, y1, x2, y2);
        }

        // optionally set source and fromIView properties
        if (data.has("source")) {
            String sourceStr = data.get("source").getAsString();
            // fromIView is set only in this branch; without a source key, the source becomes
            // USER_DRAWN but fromIView keeps its previous value.
            this.source = AnnotationSource.fromString(sourceStr);
            this.fromIView = (this.source == AnnotationSource.IVIEW_FILE);
        } else {
            this.source = AnnotationSource.USER_DRAWN;
        }
        return true;
    }
}
