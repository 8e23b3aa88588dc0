package app.rule;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

import app.database.MessageAddress;
import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.rule.DomainRule;
import jp.norvemex.mb.mail.rule.RecipientRule;
import jp.norvemex.mb.mail.rule.SenderRule;
import jp.norvemex.mb.mail.rule.SubjectRule;
import jp.norvemex.mb.mail.ui.RuleListActivity;
import mail.util.FolderCache;

/** An incoming message is filed by the rules of the folders of its own folder type. */
@RunWith(RobolectricTestRunner.class)
public class RuleManagerTest {
    private Context context;

    @Before
    public void setUp() {
        // Both keep what the first application of the process showed them.
        ReflectionHelpers.setStaticField(RuleManager.class, "instance", null);
        context = RuntimeEnvironment.getApplication();
        FolderCache.reload(context);
    }

    private long folder(String name, int type) {
        ContentValues folder = new ContentValues();
        folder.put("folderName", name);
        folder.put("sortOrder", 1);
        folder.put("folderType", type);
        long id = ContentUris.parseId(context.getContentResolver().insert(MailContract.Folder.contentUri, folder));
        FolderCache.putFolderType(context, id, type);
        return id;
    }

    private static MessageDbWrapper incoming(String from) {
        MessageDbWrapper msg = new MessageDbWrapper();
        msg.folderId = -1L;
        msg.primaryPart = new MessageAddress();
        msg.primaryPart.realAddress = from;
        return msg;
    }

    /** Stores a message in the given system folder, as the receive and send paths do. */
    private long stored(long folderId, String from, String to, String subject) {
        MessageDbWrapper msg = incoming(from);
        msg.folderId = folderId;
        msg.msgType = 1;
        msg.subject = subject;
        msg.timeStamp = 1700000000000L;
        msg.inlineParts = MessageAddress.fromAddresses(Arrays.asList(to), 1);
        return ContentUris.parseId(msg.insert2(context));
    }

    private long folderOf(long messageId) {
        try (Cursor c = context.getContentResolver().query(MailContract.Message2.allMessageUri,
                new String[] {"folderId"}, "Message._id=" + messageId, null, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Test
    public void senderRuleFilesMatchingMessageAndLeavesOthers() {
        long folderId = folder("Boss", 1);
        RuleManager rules = RuleManager.getInstance(context);
        rules.addRule(new SenderRule(0, 0, folderId, "boss@example.com"));

        MessageDbWrapper fromBoss = incoming("Boss@Example.com");
        rules.applyToMessage(fromBoss);
        assertEquals(folderId, fromBoss.folderId);

        MessageDbWrapper fromOther = incoming("someone@example.com");
        rules.applyToMessage(fromOther);
        assertEquals(-1L, fromOther.folderId);
    }

    @Test
    public void ruleAddedOnTheRuleScreenSortsTheInbox() throws Exception {
        long folderId = folder("Boss", 1);
        long fromBoss = stored(-1L, "boss@example.com", "me@example.com", "Plan");
        long fromOther = stored(-1L, "other@example.com", "me@example.com", "Plan");
        Intent intent = new Intent(context, RuleListActivity.class).putExtra("folder_id", folderId)
                .putStringArrayListExtra("extra_key_add_rule_address_list", new ArrayList<>(Arrays.asList("boss@example.com")));
        RuleListActivity screen = Robolectric.buildActivity(RuleListActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        screen.sortRule(null);

        assertEquals(1, (int) new RuleApplyTask(screen, folderId).execute().get());
        assertEquals(folderId, folderOf(fromBoss));
        assertEquals(-1L, folderOf(fromOther));
    }

    @Test
    public void subjectDomainAndRecipientRulesFileOnlyTheirMessages() throws Exception {
        long bySubject = folder("Sale", 1), byDomain = folder("Shop", 1), byRecipient = folder("Bob", 2);
        RuleManager rules = RuleManager.getInstance(context);
        rules.addRule(new SubjectRule(-1, 1, bySubject, "sale"));
        rules.addRule(new DomainRule(-1, byDomain, "@shop.example", 1));
        rules.addRule(new RecipientRule(-1, 3, byRecipient, "bob@example.com"));
        long sale = stored(-1L, "a@example.com", "me@example.com", "Summer SALE");
        long shop = stored(-1L, "news@shop.example", "me@example.com", "News");
        long plain = stored(-1L, "a@example.com", "me@example.com", "Hello");
        long toBob = stored(-2L, "me@example.com", "bob@example.com", "Hi");
        long toAnn = stored(-2L, "me@example.com", "ann@example.com", "Hi");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertEquals(3, (int) new RuleApplyTask(activity).execute().get());
        assertEquals(bySubject, folderOf(sale));
        assertEquals(byDomain, folderOf(shop));
        assertEquals(-1L, folderOf(plain));
        assertEquals(byRecipient, folderOf(toBob));
        assertEquals(-2L, folderOf(toAnn));
    }

    @Test
    public void longestSubjectMatchWinsAndSenderNumbersMatchByTheirTail() {
        long sale = folder("Sale", 1), summer = folder("Summer", 1), mom = folder("Mom", 1);
        RuleManager rules = RuleManager.getInstance(context);
        rules.addRule(new SubjectRule(-1, 1, sale, "sale"));
        rules.addRule(new SubjectRule(-1, 1, summer, "summer sale"));
        rules.addRule(new SenderRule(-1, 0, mom, "+81 90-1234-5678"));

        MessageDbWrapper msg = incoming("a@example.com");
        msg.subject = "Big summer sale";
        rules.applyToMessage(msg);
        assertEquals(summer, msg.folderId);

        msg = incoming("09012345678");
        msg.subject = "Big summer sale";
        rules.applyToMessage(msg);
        assertEquals(mom, msg.folderId);
    }
}
