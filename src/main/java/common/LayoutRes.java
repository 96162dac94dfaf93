package common;

import de.alrazo.stundenplan.R;

/** Layouts of the login screen and of the timetable screens. */
public final class LayoutRes {
    public static final int loginLayout = R.layout.activity_login;
    public static final int mainLayout = R.layout.activity_main;
}
