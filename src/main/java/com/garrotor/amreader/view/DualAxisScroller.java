/*
 * Drives a two-dimensional scroll or fling with one VelocityScroller per axis. Callers start a
 * timed scroll or a fling, then call computeScrollOffset every frame and read getCurrX/getCurrY
 * until it returns false. A timed scroll is eased by the interpolator, or by the built-in fluid
 * curve when the interpolator is null. The mode field decides which stepping path
 * computeScrollOffset takes.
 */
package com.garrotor.amreader.view;

import android.content.Context;
import android.util.FloatMath;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public class DualAxisScroller
{
    // both set by the static initializer of VelocityScroller
    static float fluidNormalize;
    static float fluidScale;
    private int mode;
    private Interpolator interpolator;
    /**
     * When true, a fling started while another is still running adds the old velocities, provided
     * both axes keep their directions.
     */
    private final boolean interpolated;
    private final VelocityScroller scrollerX;
    private final VelocityScroller scrollerY;

    public DualAxisScroller(Context ctx, Interpolator interpolator)
    {
        this(ctx, interpolator, true);
    }

    public DualAxisScroller(Context ctx, Interpolator interpolator, boolean interpolated)
    {
        this.interpolator = interpolator;
        this.interpolated = interpolated;
        this.scrollerX = new VelocityScroller(ctx);
        this.scrollerY = new VelocityScroller(ctx);
    }

    /**
     * Fluid easing on 0..1. The input is scaled by 8. Below 1 the first branch applies; above it
     * an exponential approach to 1 takes over, and both give about 0.368 where they meet.
     * fluidNormalize makes an input of 1 return 1. Example: 0.4 becomes 3.2, giving
     * (1-e^-2.2)*0.632+0.368 ≈ 0.93.
     */
    static float splinePosition(float t)
    {
        t *= fluidScale;
        if (t < 1.0F)
            t -= (1.0F - (float)Math.exp(-t));
        else
            t = (1.0F - (float)Math.exp(1.0F - t)) * (1.0F - 0.36787945F) + 0.36787945F;
        return fluidNormalize * t;
    }

    /**
     * Retargets X only and keeps its remaining time; mode stays as it was.
     */
    public void setFinalX(int finalX)
    {
        this.scrollerX.startScroll(finalX);
    }

    public void extendFling(int start, int min, int over)
    {
        this.scrollerX.extendScroll(start, min, over);
    }

    public void startScroll(int startX, int startY, int dx, int dy)
    {
        startScrollWithDuration(startX, startY, dx, dy, 250);
    }

    /**
     * Both axes share a start time and duration, so computeScrollOffset times them from scrollerX
     * alone.
     */
    public void startScrollWithDuration(int startX, int startY, int dx, int dy, int duration)
    {
        this.mode = 0;
        this.scrollerX.startScrollBy(startX, dx, duration);
        this.scrollerY.startScrollBy(startY, dy, duration);
    }

    public void startFling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY)
    {
        startFlingWithBounds(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, 0, 0);
    }

    public void startFlingWithBounds(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY, int overX, int overY)
    {
        // Example: an X fling still at 1200 px/s that receives a new 800 px/s fling restarts at
        // 2000, provided the Y signs also match. Two zero Y velocities count as matching.
        if (this.interpolated)
        {
            boolean flag = isFinished();
            if (!flag)
            {
                float oldVelocityX = this.scrollerX.currVelocity;
                float oldVelocityY = this.scrollerY.currVelocity;
                float signX = Math.signum(velocityX);
                float oldSignX = Math.signum(oldVelocityX);
                if (signX == oldSignX)
                {
                    float signY = Math.signum(velocityY);
                    float oldSignY = Math.signum(oldVelocityY);
                    if (signY == oldSignY)
                    {
                        velocityY = (int)(velocityY + oldVelocityY);
                        velocityX = (int)(oldVelocityX + velocityX);
                    }
                }
            }
        }
        this.mode = 1;
        this.scrollerX.startFlingInRange(startX, velocityX, minX, maxX, overX);
        this.scrollerY.startFlingInRange(startY, velocityY, minY, maxY, overY);
    }

    public final boolean isFinished()
    {
        return this.scrollerX.finished && this.scrollerY.finished;
    }

    public final int getCurrX()
    {
        return this.scrollerX.currX;
    }

    /**
     * Each VelocityScroller keeps its coordinate in currX.
     */
    public final int getCurrY()
    {
        return this.scrollerY.currX;
    }

    /**
     * Example: 300 and 400 px/s give 500. Only fling steps update currVelocity.
     */
    public float getCurrVelocity()
    {
        return FloatMath.sqrt(this.scrollerX.currVelocity * this.scrollerX.currVelocity
                + this.scrollerY.currVelocity * this.scrollerY.currVelocity);
    }

    public final int getFinalX()
    {
        return this.scrollerX.finalX;
    }

    /**
     * True while motion runs, including the call that ends it; false once both axes are finished.
     */
    public boolean computeScrollOffset()
    {
        boolean result;
        if (isFinished())
        {
            result = false;
        }
        else
        {
            switch(mode) {
                case 0:
                    long animationTime = AnimationUtils.currentAnimationTimeMillis();
                    long startTime = scrollerX.startTime;
                    long elapse = animationTime - startTime;
                    int duration = scrollerX.duration;
                    // Example: 100 ms into a 250 ms scroll gives 0.4, which is about 0.93 on the
                    // fluid curve, so a 100 px scroll sits at 93. When the time is up, both axes
                    // snap to their ends.
                    if (elapse < duration)
                    {
                        float timePassed = ((float)elapse) / duration;
                        float position;
                        if (interpolator == null)
                            position = splinePosition(timePassed);
                        else
                            position = interpolator.getInterpolation(timePassed);
                        scrollerX.updateX(position);
                        scrollerY.updateX(position);
                        break;
                    }
                    abortAnimation();
                    break;
                case 1:
                    boolean valueX = this.scrollerX.finished;
                    if (!valueX)
                    {
                        // When an axis's phase runs out, continueFling starts its next phase; with
                        // none left, finish snaps the axis to finalX.
                        boolean computeValueX = this.scrollerX.computeScrollOffset();
                        if (computeValueX == false)
                        {
                            boolean computeContinueValueX = this.scrollerX.continueFling();
                            if (computeContinueValueX == false)
                            {
                                this.scrollerX.finish();
                            }
                        }
                    }
                    boolean valueY = this.scrollerY.finished;
                    if (false == valueY)
                    {
                        boolean computeValueY = this.scrollerY.computeScrollOffset();
                        if (computeValueY == false)
                        {
                            boolean computeContinueValueY = this.scrollerY.continueFling();
                            if (computeContinueValueY == false)
                            {
                                this.scrollerY.finish();
                            }
                        }
                    }
                    break;

                default:
                    break;
            }
            result = true;
        }
        return result;
    }

    public void abortAnimation()
    {
        this.scrollerX.finish();
        this.scrollerY.finish();
    }
}
