package res;

/** The layout of the timetable screens. */
public final class LayoutRes {
    public static final int main_layout = common.LayoutRes.mainLayout;
}
