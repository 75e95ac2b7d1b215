/*
 * A seek bar that hides the platform's progress drawable and thumb and paints its own track,
 * thumb, labels and a row of step bars. onDraw lays everything out across the middle 80% of the
 * view width, using the view size and the display density. onTouchEvent maps the touch x back onto
 * that same 80% span and snaps it to a whole step. Drawing and touch therefore have to keep the
 * same geometry.
 */
package uk.co.pelverex.heatapp.KUtils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

import uk.co.pelverex.heatapp.R;

public class powerSeekBarBackground extends AppCompatSeekBar {
    private int tintColor, lightTintColor, darkTintColor,
                textColor, shadowColor;
    private Drawable thumb;
    private Paint paint = new Paint();
    private Path path = new Path();
    /**
     * Pixels per dp: 480 dpi gives 3.0, so 12 dp becomes 36 px.
     */
    private float density = Resources.getSystem().getDisplayMetrics().densityDpi / 160f;
    private String fullLabel;

    public powerSeekBarBackground(Context context, AttributeSet attrs) {
        super(context, attrs);

        //Load the label, thumb drawable and colours from the app resources
        setupResources();
    }

    /**
     * Centres the text on (x, y) using its measured bounds; subtracting bounds.left and
     * bounds.bottom allows for the glyph offset from the drawing origin and baseline.
     */
    public void drawCenteredText( float x, float y, String s, Canvas canvas) {
        // Calculate the size of the text
        Rect textBounds=new Rect();
        canvas.getClipBounds(textBounds);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.getTextBounds(s,0,s.length(),textBounds);
        // Draw the text centered at the desired position (x, y)
        canvas.drawText(s, x-textBounds.width()/2f-textBounds.left, y+textBounds.height()/2f-textBounds.bottom, paint);
    }

    protected void setupResources()
    {
        fullLabel = this.getResources().getString(R.string.full);

        // Kept as a separate drawable so that onDraw can place it at the current step.
        thumb = getResources().getDrawable(R.drawable.power_seekbar_thumb);
        //Not showing the standard thumb sprite
        this.setProgressDrawable(null);
        this.setThumb(null);

        tintColor  = getResources().getColor(R.color.mainAppTintColor);
        textColor=shadowColor=getResources().getColor(R.color.mainAppTintColor_DARK);
        lightTintColor = getResources().getColor(R.color.mainAppTintColor_LIGHT);
        darkTintColor = getResources().getColor(R.color.mainAppTintColor_DARK);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example for width 1000 and max 4: dl=800 and sl=100, so the track runs from x=100 to
        // x=900 and progress 2 puts cl at 2/4*800+100=500; thb and th are the thumb's half-width
        // and half-height.
        int dl=getWidth()*80/100;
        int sl=(getWidth()-dl)/2;
        int st=(int)(getHeight()-40f*density);
        int thb=(int)(12f*density);
        int th=(int)(12f*density);

        //current left position
        int cl=(int)((getProgress()/(float)getMax())*dl)+sl;

        // tlw is half the width of each step bar (5% of the view width), and tlh is the baseline
        // of the bars, 20 dp above the track.
        int tlw=getWidth()*5/100;
        int tlh=st-(int)(20f*density);

        paint.setStyle(Paint.Style.STROKE);

        //progress stroke
        paint.setColor(tintColor);
        paint.setStrokeWidth(2f*density);
        path.reset();
        path.moveTo(sl,st); path.lineTo(cl,st);
        path.close();
        canvas.drawPath(path,paint);

        //shadow
        paint.setColor(shadowColor);
        paint.setStrokeWidth(8f*density);
        path.reset();
        path.moveTo(cl,st); path.lineTo(sl+dl,st);
        path.close();
        canvas.drawPath(path,paint);

        //the thumb is drawn on top of both strokes
        thumb.setBounds(cl-thb,st-th,cl+thb,st+th);
        thumb.draw(canvas);

        paint.setStyle(Paint.Style.FILL);

        //power label
        paint.setColor(textColor);
        paint.setTextSize(20f*density);
        drawCenteredText(sl,st+30f*density,fullLabel,canvas);

        //power numbers
        float itv=(float)dl/(float)getMax();
        for(int i=1;i<=getMax();i++)
            drawCenteredText(itv*i+sl-4f*density, st + 30f*density, String.valueOf(-i), canvas);

        //step bars
        paint.setStyle(Paint.Style.FILL);
        for(int i=0;i<=getMax();i++)
        {
            // Bars below the current progress are light and bars at or above it are dark, so at
            // progress 0 every bar is dark.
            if(i>=getProgress()) paint.setColor(darkTintColor); else paint.setColor(lightTintColor);
            // Bars shrink from left to right; the integer division gives, for max 4 and tlh 300,
            // bar 0 a height of 5*300/6=250 (top at 50) and bar 4 a height of 300/6=50 (top at
            // 250).
            float r=sl+itv*i; float t=tlh-(getMax()-i+1)*tlh/(getMax()+2);
            path.reset(); path.moveTo(r-tlw,tlh); path.lineTo(r-tlw,t); path.lineTo(r+tlw,t); path.lineTo(r+tlw,tlh);
            path.close();
            canvas.drawPath(path,paint);
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h,oldh,oldw);
    }

    @Override
    public boolean onTouchEvent( MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                //nearest step, as drawn across the middle 80% of the width
                int res=Math.round((event.getX()-(getWidth()-getWidth()*80/100)/2f)*getMax()/(getWidth()*80/100f));
                // Clamps the step to 0..max; for width 1000 and max 4, x=560 gives
                // (560-100)*4/800=2.3, which rounds to step 2.
                if(res<0) res=0;
                setProgress(res>getMax()?getMax():res);
                invalidate();
                break;
        }

        // Every event is consumed while the view is enabled, so the base seek bar's own touch
        // handling never runs.
        return true;
    }

    //region --Setters---------------------------------------------------------------------------------

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
    //endregion

}
