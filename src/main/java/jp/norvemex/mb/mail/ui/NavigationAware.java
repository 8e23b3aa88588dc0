package jp.norvemex.mb.mail.ui;

/**
 * A screen that may offer the navigation spinner; DecoreMailApp keeps such a screen when it trims
 * deep task stacks.
 */
public interface NavigationAware {
    default boolean isNavigationEnabled() {
        return false;
    }
}
