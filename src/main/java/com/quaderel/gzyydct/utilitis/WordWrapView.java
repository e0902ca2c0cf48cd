/*
 * Lays children out left to right and wraps to a new line when the next child would pass the right
 * edge, with gaps taken from two styled dimensions. onMeasure measures each child without limits
 * and counts lines to set the height, and onLayout repeats the same wrapping to place the
 * children. Every line is as tall as the tallest child, and children are aligned to the bottom of
 * their line.
 */
package com.quaderel.gzyydct.utilitis;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.ui.dialog.AttrIds;

public class WordWrapView extends ViewGroup{
    public float lineSpacing,horizontalSpacing;
    public WordWrapView(Context context){
        this(context,null);
    }
    public WordWrapView(Context context,AttributeSet attributeSet){
        this(context,attributeSet,0);
    }
    public WordWrapView(Context context,AttributeSet attributeSet,int defStyleAttr){
        super(context,attributeSet,defStyleAttr);
        // Both gaps default to 20 pixels when the attributes are absent.
        horizontalSpacing=lineSpacing=20;
        TypedArray barAttr=context.obtainStyledAttributes(attributeSet,AttrIds.colorAttrs);
        horizontalSpacing=barAttr.getDimension(0,horizontalSpacing);
        lineSpacing=barAttr.getDimension(1,lineSpacing);
        barAttr.recycle();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount=getChildCount();
        int lineNum=1;
        int childLeft=getPaddingLeft();
        int lineRight=r-l-getPaddingRight();
        int lineTop,childRight,childTop;
        int rowHeight=0;
        // The row height is found before anything is placed, because every line's position depends
        // on it.
        for (int i=0;i<childCount;i++){
            rowHeight=Math.max(rowHeight,getChildAt(i).getMeasuredHeight());
        }
        for (int i=0;i<childCount;i++){
            View child=getChildAt(i);
            int childWidth=child.getMeasuredWidth(),childHeight=child.getMeasuredHeight();
            childRight=childLeft+childWidth;
            // A child wider than the whole line still goes on a line of its own and is neither
            // clipped nor shrunk.
            if (childRight>lineRight){
                childLeft=getPaddingLeft();
                childRight=childLeft+childWidth;
                lineNum++;
            }
            lineTop=rowHeight*lineNum;
            lineTop+=(lineNum-1)*(int)lineSpacing;
            childTop=lineTop+getPaddingTop();
            int topOffset=childHeight;
            // Children shorter than the row hang from the bottom edge of their line.
            child.layout(childRight-childWidth,childTop-topOffset,childRight,childTop);
            childLeft=(int)(childRight+horizontalSpacing);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childCount=getChildCount();
        int lineWidth=0,height=0,lineNum=1,containerWidth=MeasureSpec.getSize(widthMeasureSpec)-getPaddingLeft()-getPaddingRight();
        int rowHeight=0;
        for (int i=0;i<childCount;i++){
            View child=getChildAt(i);
            // Each child is measured with an unspecified spec, so it reports its natural size
            // whatever the container width.
            child.measure(MeasureSpec.UNSPECIFIED,MeasureSpec.UNSPECIFIED);
            if (lineWidth+child.getMeasuredWidth()>containerWidth){
                lineNum+=1;
                lineWidth=child.getMeasuredWidth();
            } else {
                lineWidth+=child.getMeasuredWidth();
            }
            // Spacing is added after every child, including the first one on a new line, so the
            // wrap test counts the gap before the next child.
            lineWidth+=horizontalSpacing;
            // The height comes from the tallest child's height. With no children it stays 0, ignoring
            // padding.
            rowHeight=Math.max(rowHeight,child.getMeasuredHeight());
            height=rowHeight*lineNum+(lineNum-1)*(int)lineSpacing+getPaddingTop()+getPaddingBottom();
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),height);
    }
}
