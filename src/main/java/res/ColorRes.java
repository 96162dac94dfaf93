package res;

import de.alrazo.stundenplan.R;

/** The app's accent colour. */
public final class ColorRes {
    public static final int ACCENT_COLOR = R.color.colorAccent;
}
