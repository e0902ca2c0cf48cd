/*
 * Draws a row of page dots centred across the layout, plus a highlighted dot that slides between
 * positions as pageOffset moves from 0 to 1.
 */
package com.quaderel.gzyydct.utilitis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.quaderel.gzyydct.R;

public class PagerIndicator extends LinearLayout{
    public int dotCount=5,dotSpacing,currentPage;
    public float pageOffset;
    public Paint dotPaint;
    public PagerIndicator(Context context){
        this(context,null);
    }
    public PagerIndicator(Context context, AttributeSet attrs){
        super(context,attrs);
        dotSpacing=30;
        currentPage=0;
        pageOffset=0;
        dotPaint=new Paint();
        dotPaint.setAntiAlias(true);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // The dots are drawn after the children, so they appear on top of them.
        super.dispatchDraw(canvas);
        // Example: width 300 with five dots spaced 30 gives offsetX 75; dot i is centred at 83
        // plus 30 times i, and page 1 with offset 0.5 puts the highlight at 128.
        int offsetX=(getMeasuredWidth()-(dotCount*dotSpacing))/2,radius=7,offsetY=6;
        for (int i=0;i<dotCount;i++) {
            dotPaint.setColor(getResources().getColor(R.color.colorMidGray));
            canvas.drawCircle(offsetX + 8 + i * dotSpacing, offsetY, radius, dotPaint);
        }
        dotPaint.setColor(getResources().getColor(R.color.colorPrimaryDark));
        canvas.drawCircle(offsetX+8+(currentPage+pageOffset)*dotSpacing,offsetY,radius,dotPaint);
    }
}
