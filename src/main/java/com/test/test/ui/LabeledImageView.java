/*
 * Draws the image first, then the content description centred over it. The text starts at 11 sp
 * and is scaled down to fit the padded width. It is painted twice with one shared Paint: a black
 * stroke, then a white fill on top.
 */
package com.test.test.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image button whose placeholder face carries a word: its content description, drawn centred
 * over the image in white with a dark outline, so that it reads on any colour, and made smaller
 * where it would not fit.
 */
public class LabeledImageView extends AppCompatImageView {

    /**
     * One Paint reused on every draw. Its size, style, stroke width and colour are all reset in
     * onDraw, so nothing from the last draw carries over.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LabeledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The view must have a content description, or this call throws during drawing.
        String word = getContentDescription().toString();
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics());
        paint.setTextSize(size);
        float room = getWidth() - getPaddingLeft() - getPaddingRight();
        float width = paint.measureText(word);
        if (width > room) {
            // Text width grows in proportion to size, so this scales it to about the room left.
            // For example, 22 px text measuring 100 px with 80 px of room becomes 17.6 px.
            paint.setTextSize(size * room / width);
        }
        float x = getWidth() / 2f;
        // Ascent is negative, so this moves the baseline down by half the glyph height. With
        // ascent -16 and descent 4, y is the centre plus 6, and the glyphs straddle the centre.
        float y = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2;
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is a fifth of the final size, so the outline shrinks along with the text.
        paint.setStrokeWidth(paint.getTextSize() / 5);
        paint.setColor(Color.BLACK);
        canvas.drawText(word, x, y, paint);
        // The fill is drawn second so it covers the inner half of the stroke and only the outline
        // edge stays dark.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawText(word, x, y, paint);
    }
}
