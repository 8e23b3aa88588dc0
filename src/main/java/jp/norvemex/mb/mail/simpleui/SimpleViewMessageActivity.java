package jp.norvemex.mb.mail.simpleui;

import jp.norvemex.mb.mail.ui.ViewMessageActivity;

/**
 * メール表示画面
 *
 */
public class SimpleViewMessageActivity extends ViewMessageActivity {
}
