/*
 * Animates a ProgressBar toward a target value over three seconds and gives it a gradient fill.
 * The constructor installs the drawable and the duration once. animateTo clamps the target, stores
 * it and starts this animation on the bar. From then on the framework calls applyTransformation on
 * each frame to move the bar's progress.
 */
package com.elritec.wheresmyandroid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

import com.elritec.wheresmyandroid.sideload.R;

public class ProgressBarAnimation extends Animation {

    private ProgressBar progressBar;
    /**
     * animateTo sets this before each start, and every frame reads it.
     */
    private float targetProgress;

    @SuppressLint("RtlHardcoded")
    public ProgressBarAnimation(Context context, ProgressBar progressBar) {
        super();
        this.progressBar = progressBar;
        GradientDrawable progressGradient = new GradientDrawable(GradientDrawable.Orientation.BL_TR, new int[] {
                0xFFB71C1C, 0xFFF44336, 0xFFFF5722, 0xFFFF9800, 0xFFFFEB3B, 0xFFFFEB3B, 0xFF8BC34A, 0xFF4CAF50 });
        progressGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        progressGradient.setShape(GradientDrawable.RECTANGLE);
        progressGradient.setCornerRadius(context.getResources().getDimensionPixelSize(R.dimen.setup_prog_bar_corner));
        progressGradient.setStroke(context.getResources().getDimensionPixelSize(R.dimen.setup_prog_bar_inner_stroke), 0xFF000000);
        // mutate keeps this layer change from altering the drawable that other users of the same
        // resource share.
        LayerDrawable layerDrawable = (LayerDrawable)context.getResources().getDrawable(R.drawable.setup_progbar).mutate();
        // The ClipDrawable shows only the left part of the gradient, in proportion to the bar's
        // level, so the fill widens as progress rises.
        layerDrawable.setDrawableByLayerId(android.R.id.progress,
                new ClipDrawable(progressGradient, Gravity.LEFT, ClipDrawable.HORIZONTAL));
        this.progressBar.setProgressDrawable(layerDrawable);

        setDuration(3000);
    }

    public void animateTo(int targetProgress) {
        if (targetProgress < 0) {
            targetProgress = 0;
        }
        if (targetProgress > progressBar.getMax()) {
            targetProgress = progressBar.getMax();
        }
        // After clamping, 33 is lowered to 32 and 75 to 74. All other values pass unchanged.
        if (targetProgress == 33) {
            targetProgress = 32;
        }
        if (targetProgress == 75) {
            targetProgress = 74;
        }
        this.targetProgress = targetProgress;
        progressBar.startAnimation(this);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // Reads the bar's current progress on each frame rather than a fixed start, so each step
        // covers a fraction of the remaining gap. Going from 0 to 100, interpolated time 0.5 sets
        // 50, then time 0.6 sets 50 + 0.6 × 50 = 80. At time 1 the bar lands exactly on the
        // target. The int cast truncates, so 49.5 becomes 49.
        float currentProgress = progressBar.getProgress();
        float progressDelta = interpolatedTime * (targetProgress - currentProgress);
        progressBar.setProgress((int)(currentProgress + progressDelta));
    }
}
