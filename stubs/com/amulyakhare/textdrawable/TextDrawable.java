// Small replacement for the TextDrawable library: a circle filled with a colour, with the text
// drawn centred in white at the configured font size (px).
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

public class TextDrawable extends ShapeDrawable {

    private final Paint textPaint;
    private final String text;

    private TextDrawable(String text, int color, int fontSize) {
        super(new OvalShape());
        getPaint().setColor(color);
        getPaint().setAntiAlias(true);
        this.text = text == null ? "" : text;
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Without fontSize this stub keeps Paint's default text size, whereas the TextDrawable
        // library sizes the text to half the shorter side of the bounds.
        if (fontSize > 0) {
            textPaint.setTextSize(fontSize);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        float x = r.exactCenterX();
        float y = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, x, y, textPaint);
    }

    public static class Builder {

        private int fontSize = -1;

        public Builder beginConfig() {
            return this;
        }

        public Builder fontSize(int size) {
            fontSize = size;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(text, color, fontSize);
        }
    }
}
