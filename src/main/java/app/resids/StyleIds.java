/*
 * Holds int constants named after text appearance and widget styles, kept in ascending value
 * order. Like the attribute constants, they are compile-time constants inlined into callers.
 */
package app.resids;

public final class StyleIds {
    public static final int TextAppearance_Compat_Notification = 2131755270;

    public static final int TextAppearance_Compat_Notification_Info = 2131755271;

    public static final int TextAppearance_Compat_Notification_Line2 = 2131755273;

    public static final int TextAppearance_Compat_Notification_Time = 2131755276;

    public static final int TextAppearance_Compat_Notification_Title = 2131755278;

    /**
     * The Widget_ constants follow the TextAppearance_ ones, both by name and by value.
     */
    public static final int Widget_Compat_NotificationActionContainer = 2131755409;

    public static final int Widget_Compat_NotificationActionText = 2131755410;

    public static final int Widget_Support_CoordinatorLayout = 2131755411;
}
