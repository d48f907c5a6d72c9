package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.LruCache;
import android.widget.ImageView;

/**
 * An icon view for the app's named icons (bill types, books, fund accounts). The icon is found
 * by drawable name in the app package and can be tinted, drawn on a filled circle and ringed
 * with a stroke. When the circle is filled in the icon's own colour, the icon turns white.
 */
public class JZImageView extends ImageView {

    /** Drawables already looked up by name. */
    private static final LruCache<String, Drawable.ConstantState> memoryCache = new LruCache<>(64);

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Integer imageColor;
    private Integer fillColor;
    private Integer strokeColor;

    public JZImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public static void clearMemoryCache() {
        memoryCache.evictAll();
    }

    /**
     * Applies every part the builder has set; parts it has not set stay as they are.
     */
    public void setImageState(ImageStateBuilder builder) {
        if (builder.image != null) {
            setImageName(builder.image);
        }
        if (builder.imageColor != null) {
            imageColor = builder.imageColor;
        }
        if (builder.fillColor != null) {
            fillColor = builder.fillColor;
        }
        if (builder.strokeColor != null) {
            strokeColor = builder.strokeColor;
        }
        refreshState();
    }

    /**
     * Shows the drawable with this name from the app package; an unknown name clears the icon.
     */
    public void setImageName(String name) {
        setImageDrawable(loadDrawable(getContext(), name));
        refreshImage();
    }

    /**
     * Shows the named icon tinted with a colour string such as "#ff5a5a" or "ff5a5a".
     */
    public void setImageName(String name, String color) {
        Integer parsed = parseColor(color);
        if (parsed != null) {
            imageColor = parsed;
        }
        setImageName(name);
    }

    public void setImageColor(int color) {
        imageColor = color;
        refreshImage();
    }

    /**
     * Fills the circle behind the icon; without keepStroke the ring is dropped.
     */
    public void setFill(int color, boolean keepStroke) {
        fillColor = color;
        if (!keepStroke) {
            strokeColor = null;
        }
        refreshState();
    }

    public void setStroke(int color) {
        strokeColor = color;
        invalidate();
    }

    /**
     * Tints the current drawable from the colours set so far.
     */
    public void refreshImage() {
        Integer tint = imageColor;
        if (fillColor != null && (tint == null || tint.equals(fillColor))) {
            tint = Color.WHITE;
        }
        if (tint == null) {
            clearColorFilter();
        } else {
            setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    public void refreshState() {
        refreshImage();
        invalidate();
    }

    /**
     * Forgets the colours of a previous bind, e.g. when a recycled row is bound again.
     */
    public void resetState() {
        imageColor = null;
        fillColor = null;
        strokeColor = null;
        clearColorFilter();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f - strokePaint.getStrokeWidth();
        if (fillColor != null) {
            fillPaint.setColor(fillColor);
            canvas.drawCircle(cx, cy, radius, fillPaint);
        }
        super.onDraw(canvas);
        if (strokeColor != null) {
            strokePaint.setColor(strokeColor);
            canvas.drawCircle(cx, cy, radius, strokePaint);
        }
    }

    private static Drawable loadDrawable(Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        Drawable.ConstantState state = memoryCache.get(name);
        if (state != null) {
            return state.newDrawable(context.getResources()).mutate();
        }
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (id == 0) {
            return null;
        }
        Drawable drawable = ContextCompat.getDrawable(context, id);
        if (drawable != null && drawable.getConstantState() != null) {
            memoryCache.put(name, drawable.getConstantState());
            drawable = drawable.mutate();
        }
        return drawable;
    }

    /**
     * Parses a stored colour; the leading '#' may be missing. Empty or bad text gives null.
     */
    static Integer parseColor(String color) {
        if (TextUtils.isEmpty(color)) {
            return null;
        }
        try {
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * What to show: icon name, icon colour, circle fill and ring colour. Colours are ints or
     * colour strings (see parseColor).
     */
    public static class ImageStateBuilder {
        String image;
        Integer imageColor;
        Integer fillColor;
        Integer strokeColor;

        public ImageStateBuilder image(String name) {
            this.image = name;
            return this;
        }

        public ImageStateBuilder imageColor(int color) {
            this.imageColor = color;
            return this;
        }

        public ImageStateBuilder imageColor(String color) {
            this.imageColor = parseColor(color);
            return this;
        }

        public ImageStateBuilder fillColor(int color) {
            this.fillColor = color;
            return this;
        }

        public ImageStateBuilder fillColor(String color) {
            this.fillColor = parseColor(color);
            return this;
        }

        public ImageStateBuilder strokeColor(int color) {
            this.strokeColor = color;
            return this;
        }

        public ImageStateBuilder strokeColor(String color) {
            this.strokeColor = parseColor(color);
            return this;
        }
    }
}
