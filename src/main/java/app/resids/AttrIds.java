/*
 * Holds int constants named after attributes, with no behavior of their own. Because they are
 * static final ints set to literals, they are compile-time constants: the compiler copies the
 * values into every class that uses them, so a changed value only takes effect in callers after
 * they are recompiled. The constants are listed in ascending value order, which is also
 * alphabetical by name.
 */
package app.resids;

public final class AttrIds {
    public static final int alpha = 2130903079;

    public static final int coordinatorLayoutStyle = 2130903159;

    public static final int font = 2130903228;

    /**
     * The fontProvider constants through fontStyle are nearly consecutive values; keep the order
     * when inserting.
     */
    public static final int fontProviderAuthority = 2130903230;

    public static final int fontProviderCerts = 2130903231;

    public static final int fontProviderFetchStrategy = 2130903232;

    public static final int fontProviderFetchTimeout = 2130903233;

    public static final int fontProviderPackage = 2130903234;

    public static final int fontProviderQuery = 2130903235;

    public static final int fontStyle = 2130903237;

    public static final int fontVariationSettings = 2130903238;

    public static final int fontWeight = 2130903239;

    public static final int keylines = 2130903265;

    /**
     * The layout_ constants are grouped together here.
     */
    public static final int layout_anchor = 2130903270;

    public static final int layout_anchorGravity = 2130903271;

    public static final int layout_behavior = 2130903272;

    public static final int layout_dodgeInsetEdges = 2130903315;

    public static final int layout_insetEdge = 2130903324;

    public static final int layout_keyline = 2130903325;

    public static final int statusBarBackground = 2130903448;

    public static final int ttcIndex = 2130903514;
}
