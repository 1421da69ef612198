// A stand-in for the scanner SDK (a device): the view that shows the pairing barcode.
package com.zebra.scannercontrol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Shows a pairing barcode: a plain pattern of black bars of one to three units across the view.
 */
public class BarCodeView extends View {
    private final Paint paint = new Paint();
    private int preferredWidth;
    private int preferredHeight;

    public BarCodeView(Context context) {
        super(context);
        paint.setColor(Color.BLACK);
    }

    /** Sets the size the view asks for when measured. */
    public void setSize(int width, int height) {
        preferredWidth = width;
        preferredHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(preferredWidth, widthMeasureSpec), resolveSize(preferredHeight, heightMeasureSpec));
    }

    /** Draws the bars, leaving a blank margin of ten units at each side. */
    @Override
    protected void onDraw(Canvas canvas) {
        // These bars carry no data, whereas the SDK's view shows a barcode that a scanner reads in
        // order to pair.
        int unit = Math.max(1, getWidth() / 100);
        int x = unit * 10;
        for (int i = 0; x + unit * 3 <= getWidth() - unit * 10; i++) {
            int bar = unit * (1 + i % 3);
            canvas.drawRect(x, 0, x + bar, getHeight(), paint);
            x += bar + unit * (1 + i % 2);
        }
    }
}
