package common;

import de.alrazo.stundenplan.R;

/** The app's colours. */
public final class ColorRes {
    public static final int primaryColor = R.color.colorPrimary;
}
