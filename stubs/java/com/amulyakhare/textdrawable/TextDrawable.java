// Stand-in for TextDrawable (com.amulyakhare.textdrawable): a round or rectangular shape in one
// colour with a centred text.
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;

public class TextDrawable extends ShapeDrawable {

    private final Paint mTextPaint;
    private final String mText;

    private TextDrawable(Builder builder) {
        super(builder.mShape);
        mText = builder.mText;
        getPaint().setColor(builder.mColor);
        // The text paint keeps the platform's default typeface here, while the library's builder
        // starts from a light sans-serif font that useFont can replace.
        mTextPaint = new Paint();
        mTextPaint.setColor(builder.mTextColor);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setFakeBoldText(builder.mBold);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static IShapeBuilder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        int width = r.width();
        int height = r.height();
        mTextPaint.setTextSize(Math.min(width, height) / 2f);
        float y = r.top + height / 2f - ((mTextPaint.descent() + mTextPaint.ascent()) / 2);
        canvas.drawText(mText, r.left + width / 2f, y, mTextPaint);
    }

    /**
     * Only text colour and bold can be set here; the library's config builder also takes width,
     * height, font size, font, border and upper case.
     */
    public interface IConfigBuilder {
        IConfigBuilder textColor(int color);

        IConfigBuilder bold();

        IShapeBuilder endConfig();
    }

    public interface IShapeBuilder {
        IConfigBuilder beginConfig();

        TextDrawable buildRound(String text, int color);

        TextDrawable buildRect(String text, int color);
    }

    public static class Builder implements IConfigBuilder, IShapeBuilder {
        private String mText = "";
        private int mColor = Color.GRAY;
        private int mTextColor = Color.WHITE;
        private boolean mBold;
        private Shape mShape = new RectShape();

        @Override
        public IConfigBuilder beginConfig() {
            return this;
        }

        @Override
        public IConfigBuilder textColor(int color) {
            mTextColor = color;
            return this;
        }

        @Override
        public IConfigBuilder bold() {
            mBold = true;
            return this;
        }

        @Override
        public IShapeBuilder endConfig() {
            return this;
        }

        @Override
        public TextDrawable buildRound(String text, int color) {
            mShape = new OvalShape();
            mText = text;
            mColor = color;
            return new TextDrawable(this);
        }

        @Override
        public TextDrawable buildRect(String text, int color) {
            mShape = new RectShape();
            mText = text;
            mColor = color;
            return new TextDrawable(this);
        }
    }
}
