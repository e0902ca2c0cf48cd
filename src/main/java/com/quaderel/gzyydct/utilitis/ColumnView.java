/*
 * Draws a horizontal bar split into four filled rectangles placed side by side, whose widths come
 * from three ratios read from XML; the fourth share is whatever remains of 1. The constructor
 * builds the rectangles for a default 100 by 12 size, onMeasure resizes them to the measured size,
 * and onDraw paints them left to right in fixed colours. The leftover share is drawn first,
 * followed by the first, second and third ratios.
 */
package com.quaderel.gzyydct.utilitis;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.ui.dialog.AttrIds;

public class ColumnView extends View{
    /**
     * Bar rectangles in drawing order; each measure pass recomputes them and onDraw reads them.
     */
    public RectF firstBar,secondBar,thirdBar,fourthBar;
    public float totalWidth=100,totalHeight=12,
            ratioOne,ratioTwo,ratioThree;
    public final Paint barPaint;
    public ColumnView(Context context){
        this(context,null);
    }
    public ColumnView(Context context,AttributeSet attributeSet){
        this(context,attributeSet,0);
    }
    public ColumnView(Context context,AttributeSet attrs,int defStyleAttr){
        super(context, attrs, defStyleAttr);
        // Only the first three entries of the styled set are read, as floats defaulting to 0, so
        // with no attributes the leftover share is 1 and the first bar fills the whole width.
        TypedArray array=context.obtainStyledAttributes(attrs,AttrIds.titleAttrs);
        ratioOne=array.getFloat(0,0);
        ratioTwo=array.getFloat(1,0);
        ratioThree=array.getFloat(2,0);
        array.recycle();
        // Example with ratios 0.2, 0.3 and 0.1 at width 100: the leftover is 0.4, so the bars span
        // 0 to 40, 40 to 60, 60 to 90 and 90 to 100.
        float ratioFour=1-ratioOne-ratioTwo-ratioThree;
        firstBar=new RectF(0,0,totalWidth*ratioFour,totalHeight);
        secondBar=new RectF(totalWidth*ratioFour,0,totalWidth*(ratioOne+ratioFour),totalHeight);
        thirdBar=new RectF(totalWidth*(ratioFour+ratioOne),0,totalWidth*(ratioFour+ratioOne+ratioTwo),totalHeight);
        fourthBar=new RectF(totalWidth*(ratioFour+ratioOne+ratioTwo),0,totalWidth,totalHeight);

        barPaint=new Paint();
        barPaint.setAntiAlias(true);
        barPaint.setDither(true);
        barPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        barPaint.setStrokeJoin(Paint.Join.BEVEL);
        barPaint.setStrokeCap(Paint.Cap.SQUARE);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each setColor must come before its drawRect because all four bars share one paint.
        barPaint.setColor(0xFFaaaaaa);
        canvas.drawRect(firstBar, barPaint);
        barPaint.setColor(0xFFaa66cc);
        canvas.drawRect(secondBar,barPaint);
        barPaint.setColor(0xFF99cc00);
        canvas.drawRect(thirdBar,barPaint);
        barPaint.setColor(0xFF33b5e5);
        canvas.drawRect(fourthBar,barPaint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes come from the layout params, not the measure spec mode: wrap content gives the 100
        // by 12 defaults, fill parent takes the spec size, and any other value is used as an exact
        // pixel size, so layout params must be set before measuring.
        int widthByMeasure,heightByMeasure;
        //force the mode to 'exactly'
        if (getLayoutParams().width== ViewGroup.LayoutParams.WRAP_CONTENT)
            widthByMeasure = 100;
        else if (getLayoutParams().width== ViewGroup.LayoutParams.FILL_PARENT)
            widthByMeasure= MeasureSpec.getSize(widthMeasureSpec);
        else
            widthByMeasure=getLayoutParams().width;
        if (getLayoutParams().height==ViewGroup.LayoutParams.WRAP_CONTENT)
            heightByMeasure = 12;
        else if (getLayoutParams().height==ViewGroup.LayoutParams.FILL_PARENT)
            heightByMeasure=MeasureSpec.getSize(heightMeasureSpec);
        else
            heightByMeasure=getLayoutParams().height;
        setMeasuredDimension(MeasureSpec.EXACTLY|widthByMeasure,MeasureSpec.EXACTLY|heightByMeasure);
        totalWidth =widthByMeasure;
        totalHeight =heightByMeasure;
        // The rectangles are rebuilt in place with the constructor's formulas, so a change to the
        // ratio fields shows only after the next measure pass.
        float ratioFour=1-ratioOne-ratioTwo-ratioThree;
        firstBar.set(0,0,totalWidth*ratioFour,totalHeight);
        secondBar.set(totalWidth*ratioFour,0,totalWidth*(ratioOne+ratioFour),totalHeight);
        thirdBar.set(totalWidth*(ratioFour+ratioOne),0,totalWidth*(ratioFour+ratioOne+ratioTwo),totalHeight);
        fourthBar.set(totalWidth*(ratioFour+ratioOne+ratioTwo),0,totalWidth,totalHeight);
    }
}
