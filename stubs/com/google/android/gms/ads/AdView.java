package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.google.ads.mediation.admob.AdMobAdapter;

/**
 * Stand-in for the Google Mobile Ads SDK's banner AdView (the SDK is not served from Maven
 * Central). It fetches nothing (no network): loadAd shows a plain placeholder banner, a solid
 * rectangle with the word "Ad" ("Ad (non-personalized)" when the AdMob extras ask for npa=1), so
 * the layouts keep their ad slot; destroy removes it. Its height is the standard banner's 50dp
 * unless the layout fixes it.
 */
public class AdView extends View {

    private static final int BANNER_HEIGHT_DP = 50;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private String label;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Unlike the SDK's AdView, which throws IllegalStateException when the ad size or ad unit ID
     * has not been set, this one checks neither.
     */
    public void loadAd(AdRequest adRequest) {
        Bundle extras = adRequest.networkExtras.get(AdMobAdapter.class);
        label = extras != null && "1".equals(extras.getString("npa")) ? "Ad (non-personalized)" : "Ad";
        invalidate();
    }

    public void destroy() {
        label = null;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int height = (int) (BANNER_HEIGHT_DP * density + 0.5f);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (label == null) {
            return;
        }
        paint.setColor(Color.rgb(0xE0, 0xE0, 0xE0));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(Color.rgb(0x42, 0x42, 0x42));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(getHeight() * 0.4f);
        canvas.drawText(label, getWidth() / 2f, getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f, paint);
    }
}
