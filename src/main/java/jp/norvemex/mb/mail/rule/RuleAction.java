/*
 * Defines what happens to a message once a rule matches. SetFolderAction moves the message by
 * overwriting its folderId with the folder fixed at construction.
 */
package jp.norvemex.mb.mail.rule;

import jp.norvemex.mb.mail.db.MessageDbWrapper;

public abstract class RuleAction {
    public abstract void apply(MessageDbWrapper messageDbWrapper);

    public static class SetFolderAction extends RuleAction {
        private long folderId;

        public SetFolderAction(long folderId) {
            this.folderId = folderId;
        }

        @Override
        public void apply(MessageDbWrapper message) {
            message.folderId = this.folderId;
        }
    }
}
