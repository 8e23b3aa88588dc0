/*
 * Fixed column-name lists used as projections when querying contact data.
 */
package jp.norvemex.mb.mail.ui;

/**
 * Column projections for contact data queries.
 */
public interface ContactProjection {
    /**
     * Cursor column indices follow this order, so reordering entries shifts every index read by
     * position.
     */
    String DATA_PROJECTION[] = new String[] {
        "_id",
        "contact_id",
        "data2",
        "data1",
        "data3",
        "display_name",
        "mimetype",
        "phonetic_name",
        "display_name_source"
    };

    /**
     * Holds the same columns in the same order as DATA_PROJECTION, as a separate array instance.
     */
    String DATA_PROJECTION_COPY[] = new String[] {
        "_id",
        "contact_id",
        "data2",
        "data1",
        "data3",
        "display_name",
        "mimetype",
        "phonetic_name",
        "display_name_source"
    };
}
