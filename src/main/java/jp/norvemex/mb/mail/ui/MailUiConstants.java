/*
 * An empty final class that declares no fields or methods.
 */
package jp.norvemex.mb.mail.ui;

public final class MailUiConstants {
}
