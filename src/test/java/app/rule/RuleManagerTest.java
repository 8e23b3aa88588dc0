package app.rule;

import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.database.MessageAddress;
import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.rule.SenderRule;

/** An incoming message is filed by the rules of the folders of its own folder type. */
@RunWith(RobolectricTestRunner.class)
public class RuleManagerTest {

    private static MessageDbWrapper incoming(String from) {
        MessageDbWrapper msg = new MessageDbWrapper();
        msg.folderId = -1L;
        msg.primaryPart = new MessageAddress();
        msg.primaryPart.realAddress = from;
        return msg;
    }

    @Test
    public void senderRuleFilesMatchingMessageAndLeavesOthers() {
        Context context = RuntimeEnvironment.getApplication();
        ContentValues folder = new ContentValues();
        folder.put("folderName", "Boss");
        folder.put("unreadCount", 0);
        folder.put("sortOrder", 1);
        folder.put("folderType", 1);
        long folderId = ContentUris.parseId(context.getContentResolver().insert(MailContract.Folder.contentUri, folder));
        RuleManager rules = RuleManager.getInstance(context);
        rules.addRule(new SenderRule(0, 0, folderId, "boss@example.com"));

        MessageDbWrapper fromBoss = incoming("Boss@Example.com");
        rules.applyToMessage(fromBoss);
        assertEquals(folderId, fromBoss.folderId);

        MessageDbWrapper fromOther = incoming("someone@example.com");
        rules.applyToMessage(fromOther);
        assertEquals(-1L, fromOther.folderId);
    }
}
