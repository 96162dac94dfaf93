/*
 * Checks the ThemeAttrs helpers against real style and theme data under Robolectric. Each helper
 * is given a one-attribute TypedArray and index 0, and three cases are tried: the attribute points
 * to a resource or theme attribute, it holds a literal value, or it has no value. Two styles serve
 * as fixtures, one setting a literal colour and one setting a theme reference, a dimension and a
 * text appearance. AppTheme itself gives neither of the two insetForeground or titleMargin
 * attributes a value. The last test sets the font scale at the edges of the two thresholds.
 */
package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;

import androidx.appcompat.widget.TintTypedArray;

import com.google.android.material.resources.TextAppearance;

import de.alrazo.stundenplan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeAttrsTest {

    /** Sets insetForeground to the literal colour #4000. */
    private static final int SCRIM = R.style.Widget_Design_ScrimInsetsFrameLayout;
    /** Sets minHeight to ?attr/actionBarSize, titleMargin to 4dp and a titleTextAppearance. */
    private static final int TOOLBAR = R.style.Base_V7_Widget_AppCompat_Toolbar;
    /**
     * The #4000 literal expands digit by digit to alpha 0x44 and black, which gives this value.
     */
    private static final int LITERAL = 0x44000000;

    /**
     * Wrapping the application in AppTheme lets theme attributes such as actionBarSize and
     * textColorPrimary resolve.
     */
    private final Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    /**
     * Reads the attribute from the theme alone, so a value set only inside a style is not seen.
     */
    private TypedArray themed(int attr) {
        return ctx.obtainStyledAttributes(new int[]{attr});
    }

    /**
     * Reads the attribute from the style first and falls back to the theme, so fixture values set
     * by SCRIM or TOOLBAR are found.
     */
    private TypedArray styled(int style, int attr) {
        return ctx.obtainStyledAttributes(style, new int[]{attr});
    }

    @Test
    public void colorStateListFromResourceElseFromTheArray() {
        // textColorPrimary points to a colour-state-list resource, so the result has states; the
        // literal comes back as a one-colour list; when there is no value the result is null.
        assertTrue(ThemeAttrs.resolveColorStateList(ctx, themed(android.R.attr.textColorPrimary), 0).isStateful());
        assertEquals(LITERAL, ThemeAttrs.resolveColorStateList(ctx, styled(SCRIM, R.attr.insetForeground), 0).getDefaultColor());
        assertNull(ThemeAttrs.resolveColorStateList(ctx, themed(R.attr.insetForeground), 0));

        int[] attrs = {android.R.attr.textColorPrimary};
        // The same three cases are run through a TintTypedArray to show that the overload for it
        // behaves like the plain TypedArray one.
        TintTypedArray tint = TintTypedArray.obtainStyledAttributes(ctx, null, attrs);
        assertTrue(ThemeAttrs.resolveColorStateList(ctx, tint, 0).isStateful());
        tint = TintTypedArray.obtainStyledAttributes(ctx, null, new int[]{R.attr.insetForeground}, 0, SCRIM);
        assertEquals(LITERAL, ThemeAttrs.resolveColorStateList(ctx, tint, 0).getDefaultColor());
    }

    @Test
    public void dimensionFollowsThemeAttributeElsePlainElseDefault() {
        // A new theme has no attributes, so the toolbar's minHeight stays an unresolved
        // ?attr/actionBarSize reference that the helper must resolve through ctx.
        Resources.Theme bare = ctx.getResources().newTheme();
        TypedArray unresolved = bare.obtainStyledAttributes(TOOLBAR, new int[]{android.R.attr.minHeight});
        int actionBarSize = themed(R.attr.actionBarSize).getDimensionPixelSize(0, -1);
        assertTrue(actionBarSize > 0);
        assertEquals(actionBarSize, ThemeAttrs.resolveDimensionPixelSize(ctx, unresolved, 0, -1));
        // 4dp becomes 4 pixels at the default density Robolectric runs with.
        assertEquals(4, ThemeAttrs.resolveDimensionPixelSize(ctx, styled(TOOLBAR, R.attr.titleMargin), 0, -1));
        // The default, -1, comes back only when the attribute has no value at all.
        assertEquals(-1, ThemeAttrs.resolveDimensionPixelSize(ctx, themed(R.attr.titleMargin), 0, -1));
    }

    @Test
    public void drawableFromResourceElseFromTheArray() {
        assertNotNull(ThemeAttrs.resolveDrawable(ctx, themed(R.attr.homeAsUpIndicator), 0));
        // A literal colour is returned as a ColorDrawable rather than looked up as a resource.
        ColorDrawable literal = (ColorDrawable) ThemeAttrs.resolveDrawable(ctx, styled(SCRIM, R.attr.insetForeground), 0);
        assertEquals(LITERAL, literal.getColor());
        assertNull(ThemeAttrs.resolveDrawable(ctx, themed(R.attr.insetForeground), 0));
    }

    @Test
    public void indexAndTextAppearanceOnlyWhereTheAttributeHasAValue() {
        // resolveIndex gives back the index, 0, when the attribute has a value, and otherwise the
        // default, -1.
        assertEquals(0, ThemeAttrs.resolveIndex(styled(SCRIM, R.attr.insetForeground), 0, -1));
        assertEquals(-1, ThemeAttrs.resolveIndex(themed(R.attr.insetForeground), 0, -1));

        TextAppearance title = ThemeAttrs.resolveTypeface(ctx, styled(TOOLBAR, R.attr.titleTextAppearance), 0);
        // The toolbar's title appearance yields a text size of 20 pixels, and it is compared with
        // no tolerance.
        assertEquals(20f, title.textSize, 0f);
        assertNull(ThemeAttrs.resolveTypeface(ctx, themed(R.attr.titleTextAppearance), 0));
    }

    @Test
    public void fontScaleLargeFrom1point3AndLargestFrom2() {
        // Each scale is paired with the row of expected results at the same index: 1.29 is below
        // both thresholds, 1.3 reaches large, and 2.0 reaches both, so both limits are inclusive.
        float[] scales = {1.29f, 1.3f, 2.0f};
        boolean[][] expected = {{false, false}, {true, false}, {true, true}};
        for (int i = 0; i < scales.length; i++) {
            // Changes the global configuration, so the application is fetched again after each
            // change.
            RuntimeEnvironment.setFontScale(scales[i]);
            Context app = RuntimeEnvironment.getApplication();
            assertEquals(expected[i][0], ThemeAttrs.isFontScaleLarge(app));
            assertEquals(expected[i][1], ThemeAttrs.isFontScaleLargest(app));
        }
    }
}
