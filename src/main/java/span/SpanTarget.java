package span;

import android.widget.TextView;

/**
 * A span that draws itself into a TextView: attachView binds it to the view that shows it, start
 * begins its drawing or animation there.
 */
public interface SpanTarget {
    void attachView(TextView view);

    void start();
}
