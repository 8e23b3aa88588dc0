/*
 * Adds nothing to ThreadMessageListActivity; only the class name differs.
 */
package jp.norvemex.mb.mail.ui;

public class NormalActionBarThreadMessageListActivity extends ThreadMessageListActivity {
}
