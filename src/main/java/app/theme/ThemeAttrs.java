/*
 * Static helpers that read one attribute out of a styled attribute array during view or theme
 * inflation, preferring AppCompat resource loading over the array's own getters. The color and
 * drawable helpers follow one pattern: if the slot holds a resource id, load it through
 * AppCompatResources, and fall back to the array's getter only when that gives nothing. The
 * dimension helper instead follows a theme-attribute reference through the context's theme. The
 * remaining methods are stateless checks on an index or on the system font scale.
 */
package app.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.appcompat.widget.TintTypedArray;

import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.resources.TextAppearance;

/**
 * TypedArray attribute resolution helpers for theme inflation.
 */
public abstract class ThemeAttrs {

    /**
     * Resolves a themed ColorStateList attribute from a TypedArray.
     * Tries the resource loader first, then the TypedArray itself.
     */
    public static ColorStateList resolveColorStateList(Context ctx, TypedArray a, int idx) {
        // A missing value, or an inline color literal with resource id 0, skips the AppCompat
        // loader, so the array getter below handles literals and returns null when nothing is set.
        if (a.hasValue(idx)) {
            int resId = a.getResourceId(idx, 0);
            if (resId != 0) {
                ColorStateList csl = AppCompatResources.getColorStateList(ctx, resId);
                if (csl != null) {
                    return csl;
                }
            }
        }
        return a.getColorStateList(idx);
    }

    /**
     * Resolves a themed ColorStateList from a tint TypedArray (appcompat path).
     */
    public static ColorStateList resolveColorStateList(Context ctx, TintTypedArray tintArray, int idx) {
        // Same flow as the TypedArray overload, for arrays wrapped in TintTypedArray.
        if (tintArray.hasValue(idx)) {
            int resId = tintArray.getResourceId(idx, 0);
            if (resId != 0) {
                ColorStateList csl = AppCompatResources.getColorStateList(ctx, resId);
                if (csl != null) {
                    return csl;
                }
            }
        }
        return tintArray.getColorStateList(idx);
    }

    /**
     * Resolves a dimension pixel size attribute, following nested theme attr references.
     */
    public static int resolveDimensionPixelSize(Context ctx, TypedArray a, int idx, int defaultVal) {
        TypedValue tv = new TypedValue();
        if (a.getValue(idx, tv)) {
            // A value such as ?attr/x arrives as TYPE_ATTRIBUTE with the referenced attribute id
            // in data, and the array getter cannot turn that into pixels, so it is resolved
            // against the context theme instead.
            if (tv.type == TypedValue.TYPE_ATTRIBUTE) {
                TypedArray resolvedAttrs = ctx.getTheme().obtainStyledAttributes(new int[]{tv.data});
                // The caller's default is passed on as the fallback, so an attribute the theme
                // leaves unset still yields defaultVal.
                defaultVal = resolvedAttrs.getDimensionPixelSize(0, defaultVal);
                // Only this temporary array is recycled here; the caller's array a stays open and
                // remains theirs to recycle.
                resolvedAttrs.recycle();
                return defaultVal;
            }
        }
        return a.getDimensionPixelSize(idx, defaultVal);
    }

    /**
     * Resolves a themed Drawable attribute from a TypedArray.
     * Tries custom resource loading first, then platform.
     */
    public static Drawable resolveDrawable(Context ctx, TypedArray a, int idx) {
        if (a.hasValue(idx)) {
            int resId = a.getResourceId(idx, 0);
            if (resId != 0) {
                Drawable d = AppCompatResources.getDrawable(ctx, resId);
                if (d != null) {
                    return d;
                }
            }
        }
        // Reached for inline values such as a color literal, or when AppCompat loading returned
        // null.
        return a.getDrawable(idx);
    }

    /**
     * Returns the index if it has a value, otherwise returns defaultVal.
     */
    static int resolveIndex(TypedArray a, int index, int defaultVal) {
        // For example, resolveIndex(a, 3, -1) gives 3 when slot 3 holds a value and -1 otherwise.
        return a.hasValue(index) ? index : defaultVal;
    }

    /**
     * Resolves a TextAppearance from a TypedArray resource ID.
     */
    public static TextAppearance resolveTypeface(Context ctx, TypedArray a, int idx) {
        // Returns null when the attribute is absent or is not a resource reference, so callers
        // must handle null.
        if (a.hasValue(idx)) {
            int resId = a.getResourceId(idx, 0);
            if (resId != 0) {
                return new TextAppearance(ctx, resId);
            }
        }
        return null;
    }

    /**
     * True from 130% system font size upward, e.g. fontScale 1.3 or 1.5; the default scale 1.0
     * gives false.
     */
    public static boolean isFontScaleLarge(Context ctx) {
        return ctx.getResources().getConfiguration().fontScale >= 1.3f;
    }

    /**
     * Stricter threshold: only a scale of 2.0 or more counts, so every scale that passes here also
     * passes isFontScaleLarge.
     */
    public static boolean isFontScaleLargest(Context ctx) {
        return ctx.getResources().getConfiguration().fontScale >= 2.0f;
    }
}
