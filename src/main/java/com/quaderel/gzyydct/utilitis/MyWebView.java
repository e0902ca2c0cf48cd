/*
 * Passes each constructor's context through getFixedContext before it reaches the WebView base
 * class; the context is wrapped only on API level 22 and left untouched on any other level.
 */
package com.quaderel.gzyydct.utilitis;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public class MyWebView extends WebView{
    private static Context getFixedContext(Context context){
        // On that level only, the context is replaced by one built from an empty Configuration
        // through createConfigurationContext; every other level gets the caller's context.
        if (android.os.Build.VERSION.SDK_INT==android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
            return context.createConfigurationContext(new Configuration());
        else
            return context;
    }
    public MyWebView(Context context){
        super(getFixedContext(context));
    }
    public MyWebView(Context context, AttributeSet attrs){
        super(getFixedContext(context),attrs);
    }
    public MyWebView(Context context,AttributeSet attrs,int defStyleAttr){
        super(getFixedContext(context),attrs,defStyleAttr);
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MyWebView(Context context,AttributeSet attrs,int defStyleAttr,int defStyleRes){
        super(getFixedContext(context),attrs,defStyleAttr,defStyleRes);
    }
    /**
     * The flag goes straight to the base constructor that takes a private-browsing argument.
     */
    public MyWebView(Context context,AttributeSet attrs,int defStyleAttr,boolean privateBroswing){
        super(getFixedContext(context),attrs,defStyleAttr,privateBroswing);
    }
}
