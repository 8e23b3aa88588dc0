/*
 * Robolectric tests of mail decoration: styles, pictograms and decoration pictures are applied in
 * the composer, sent, and turned back into spans with StyledTextConverter to show they come out
 * the same. Screens such as DecorePictureSettingActivity, InsertPictogramsActivity and
 * TemplateActivity are checked, alongside the converters used on their own. setUp resets the
 * picture-store singletons and the work set-up, and mounts writable external storage where the
 * pictures live. The waitFor and query helpers are shared with ComposeActivityTest, as is the GIF
 * constant. Loading is often asynchronous, so tests poll with waitFor before they act on an
 * adapter or list.
 */
package jp.norvemex.mb.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.html.HtmlStyles;
import jp.norvemex.mb.mail.html.RichTextEditor;
import jp.norvemex.mb.mail.html.StyledTextConverter;
import jp.norvemex.mb.mail.html.style.GifSpan;
import jp.norvemex.mb.mail.html.style.InlineImageSpan;
import jp.norvemex.mb.mail.provider.MailContract;
import mail.util.DecoPictureManager;
import span.BlinkSpan;

/** Decorating a mail in the composer: styles, pictograms and decoration pictures, as sent and as shown. */
@RunWith(RobolectricTestRunner.class)
public class DecorationTest {
    /** A 2x1 GIF. */
    static final byte[] GIF = {'G', 'I', 'F', '8', '9', 'a', 2, 0, 1, 0, (byte) 0x80, 0, 0,
            (byte) 0xFF, 0, 0, 0, 0, (byte) 0xFF, 0x2C, 0, 0, 0, 0, 2, 0, 1, 0, 0, 2, 2, 0x44, 0x0A, 0, 0x3B};

    @Before
    public void setUp() throws Exception {
        // The picture stores and WorkManager are process-wide singletons bound to the first application.
        String[][] singletons = {{"mail.util.DecoPictureManager", "instance"}, {"mail.util.DecoreImageManager", "instance"}};
        for (String[] singleton : singletons) {
            // The singletons are reached by class name and field name through reflection, and set
            // to null so the next getInstance builds them for this test's application.
            java.lang.reflect.Field instance = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            instance.setAccessible(true);
            instance.set(null, null);
        }
        jp.norvemex.mb.mail.TestWork.fresh(RuntimeEnvironment.getApplication());
        // The write permission and a mounted external storage state let the picture folders be
        // created and written.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    }

    @org.junit.After
    public void settleWork() throws InterruptedException {
        jp.norvemex.mb.mail.TestWork.settle();
    }

    /**
     * Up to 500 rounds of a 20 ms sleep followed by a main-looper idle, about 10 seconds of
     * sleeping in all. The final assert makes a timeout fail the test instead of letting it
     * continue.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Queries all columns with the given selection; the caller closes the cursor.
     */
    static Cursor query(android.net.Uri uri, String selection, String... args) {
        return RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null);
    }

    @Test
    public void styledBodyWithPictogramAndPictureIsSentAsHtmlAndShownTheSame() throws Exception {
        // A Flowers category under the primary picture directory, holding one GIF.
        File dir = new File(DecoPictureManager.getInstance(RuntimeEnvironment.getApplication()).getPrimaryDir(), "Flowers");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "rose.gif"))) {
            out.write(GIF);
        }
        // The settings screen lists the folder as a category; the composer's panel then offers its picture.
        DecorePictureSettingActivity settings = Robolectric.setupActivity(DecorePictureSettingActivity.class);
        // The settings screen must list the category before the composer's picture panel can offer
        // its picture.
        waitFor(() -> settings.getListAdapter().getCount() > 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComposeActivity.class).putExtra("message_type", 1);
        ComposeActivity activity = Robolectric.buildActivity(ComposeActivity.class, intent).setup().get();
        EditRecipientsEditor to = (EditRecipientsEditor) activity.findViewById(R.id.recipients_to_editor);
        to.setText(" alice@example.com");
        to.onEditorAction(EditorInfo.IME_ACTION_DONE);
        RichTextEditor body = (RichTextEditor) activity.findViewById(R.id.body);
        body.setText("Hello blink ");
        // The pixel size the first word's span must carry after the size dialog choice below.
        int size = HtmlStyles.getFontSizePx(activity, 5);
        // Characters 0 to 5 are "Hello", the range coloured red and later resized.
        body.setSelection(0, 5);
        body.setFontColor(0xFFFF0000);
        // The toolbar's size dialog: small, medium, large.
        activity.findViewById(R.id.decoration_button).performClick();
        activity.findViewById(R.id.deco_menu_font_size).performClick();
        ((GridView) ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content))
                .getChildAt(0)).performItemClick(null, 2, 2);
        // Characters 6 to 11 are "blink"; the BlinkSpan check later looks for its start at that
        // word's index.
        body.setSelection(6, 11);
        body.setBlinkEffect(true);
        // The caret moves to the end, so the pictogram and then the picture are appended after the
        // text.
        body.setSelection(body.length());

        activity.findViewById(R.id.pictogram_button).performClick();
        PictogramsPanel panel = (PictogramsPanel) activity.findViewById(R.id.pictograms_panel);
        ((android.view.ViewGroup) panel.findViewById(R.id.pictogram_categories_layout)).getChildAt(1).performClick();
        GridView pictograms = (GridView) panel.findViewById(R.id.sbm_pictogram_grid);
        // The pictogram grid fills asynchronously, so the test waits for it before clicking.
        waitFor(() -> pictograms.getAdapter().getCount() > 0);
        pictograms.performItemClick(null, 0, 0);
        // The first pictogram's text is read from the adapter's map; it is used later to find the
        // pictogram in the shown text and in the recent table.
        String pictogram = (String) ((java.util.Map<?, ?>) pictograms.getAdapter().getItem(0)).get("text");
        panel.setCurrentGroup(3, true);
        GridView pictures = (GridView) panel.findViewById(R.id.deco_picture_grid);
        waitFor(() -> pictures.getAdapter().getCount() > 0);
        pictures.performItemClick(null, 0, 0);
        jp.norvemex.mb.mail.TestWork.pointMailServersNowhere(activity);
        activity.findViewById(R.id.send_button).performClick();
        jp.norvemex.mb.mail.TestWork.bringUpMailNetwork(activity);

        long id;
        String html;
        // The first body row with HTML is taken as the sent mail, and its message key links to the
        // attachments.
        try (Cursor c = query(MailContract.Body.bodyAllUri, "htmlContent IS NOT NULL")) {
            assertTrue(c.moveToFirst());
            id = c.getLong(c.getColumnIndexOrThrow("body_messageKey"));
            html = c.getString(c.getColumnIndexOrThrow("htmlContent"));
        }
        // The picture travels as an inline part the HTML names by its content id.
        try (Cursor c = query(MailContract.Attachment.attachmentAllUri, "attchment_messageKey=?", String.valueOf(id))) {
            assertTrue(c.moveToFirst());
            // The HTML must reference the inline part by the content id stored in its attachment
            // row.
            assertTrue(html.contains("cid:" + c.getString(c.getColumnIndexOrThrow("contentId"))));
        }
        // Shown as the viewer shows a body: the same styles, the pictogram and the picture in place.
        Spanned shown = new StyledTextConverter(activity, id, null, true, false, null).convert(html);
        String text = shown.toString();
        // Spans over characters 0 to 5 must carry both the colour and the size chosen in the
        // composer.
        TextAppearanceSpan[] fonts = shown.getSpans(0, 5, TextAppearanceSpan.class);
        assertEquals(0xFFFF0000, fonts[0].getTextColor().getDefaultColor());
        assertEquals(size, fonts[0].getTextSize());
        assertEquals(text.indexOf("blink"), shown.getSpanStart(shown.getSpans(0, text.length(), BlinkSpan.class)[0]));
        assertTrue(text.contains(pictogram));
        InlineImageSpan[] images = shown.getSpans(0, text.length(), InlineImageSpan.class);
        // The picture's span starts right after the pictogram's last character, the order in which
        // both were inserted.
        assertEquals(text.indexOf(pictogram) + pictogram.length(), shown.getSpanStart(images[0]));
        // The pictogram is recorded as recently used.
        try (Cursor c = query(MailContract.RecentPictograms.contentUri, "icon_text=?", pictogram)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void inlineAnimatedGifIsShownAtTheWidthOfItsImgTag() throws Exception {
        // GIF with its frame given twice: an animation of two 2x1 frames.
        byte[] gif = java.util.Arrays.copyOf(GIF, GIF.length + 15);
        System.arraycopy(GIF, 19, gif, GIF.length - 1, 15);
        gif[gif.length - 1] = 0x3B;
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "anim.gif");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(gif);
        }
        android.content.ContentValues part = new android.content.ContentValues();
        part.put("attchment_messageKey", 7L);
        part.put("contentId", "anim");
        part.put("mime_type", "image/gif");
        // The attachment row for message 7 points at the file through _data, under the content id
        // that the img tag names.
        part.put("_data", file.getPath());
        RuntimeEnvironment.getApplication().getContentResolver().insert(MailContract.Attachment.attachmentAllUri, part);

        android.widget.TextView view = new android.widget.TextView(RuntimeEnvironment.getApplication());
        // The img tag's width of 10px is what the GifSpan must size the picture to.
        Spanned shown = new StyledTextConverter(view, 7L, null, true).convert("<img src=\"cid:anim\" width=\"10px\">");
        GifSpan[] gifs = shown.getSpans(0, shown.length(), GifSpan.class);
        // 10 px wide, plus the span's one pixel on each side.
        assertEquals(12, gifs[0].getSize(new android.graphics.Paint(), shown, 0, 1, null));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w160dp")
    public void composerToolbarTooWideForTheScreenShowsItsArrows() {
        // The toolbar's twelve buttons are wider than this screen, so its scroll arrows show.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComposeActivity.class).putExtra("message_type", 1);
        ComposeActivity activity = Robolectric.buildActivity(ComposeActivity.class, intent).setup().get();
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.deco_menu_right).getVisibility());
    }

    @Test
    public void cancelledLongPressOnPictogramDeleteStopsDeleting() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComposeActivity.class).putExtra("message_type", 1);
        ComposeActivity activity = Robolectric.buildActivity(ComposeActivity.class, intent).setup().get();
        RichTextEditor body = (RichTextEditor) activity.findViewById(R.id.body);
        body.setText("abcdef");
        body.setSelection(6);
        activity.findViewById(R.id.pictogram_button).performClick();
        android.view.View delete = activity.findViewById(R.id.pictogram_delete);
        // A long press on delete starts deleting repeatedly.
        delete.performLongClick();
        // The press is taken over (a cancel, not a lift): repeated deletion ends.
        delete.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_CANCEL, 0, 0, 0));
        // One second of main-looper time passes. Any repeat deletion still scheduled would run in
        // that time, so the unchanged text shows that deleting stopped.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("abcdef", body.getText().toString());
    }

    @Test
    public void linkWithTwoBlinksOnOneRangeIsConvertedToHtml() throws Exception {
        android.text.SpannableStringBuilder text = new android.text.SpannableStringBuilder("abc");
        // A link and two blink spans cover the same three characters, and conversion to HTML must
        // still keep the URL.
        text.setSpan(new android.text.style.URLSpan("http://e.example/"), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new BlinkSpan(null), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new BlinkSpan(null), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The second blink is dropped; the link is kept.
        assertTrue(jp.norvemex.mb.mail.html.HtmlConverter.toHtml(text, 0, 0, false, "UTF-8").contains("http://e.example/"));
    }

    @Test
    public void pictogramScreenInsertsThePictogramAndRecordsItAsRecent() {
        InsertPictogramsActivity activity = Robolectric.setupActivity(InsertPictogramsActivity.class);
        GridView grid = (GridView) activity.findViewById(R.id.sbm_pictogram_grid);
        String pictogram = (String) ((java.util.Map<?, ?>) grid.getAdapter().getItem(0)).get("text");
        // Two clicks insert the pictogram twice, and delete then removes one. The result extra
        // must therefore be exactly one pictogram.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 0, 0);
        // Delete takes back one whole pictogram; the recent entry is kept once.
        activity.findViewById(R.id.btn_delete).performClick();
        activity.findViewById(R.id.btn_insert).performClick();

        assertEquals(pictogram, shadowOf(activity).getResultIntent().getStringExtra("pictogram_text"));
        // A single row under group 0 shows that using the pictogram twice did not record it twice.
        try (Cursor c = query(MailContract.RecentPictograms.contentUri, "icon_text=? AND group_id=0", pictogram)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "xlarge-port")
    public void pictogramScreenOnATabletShowsSevenColumns() {
        InsertPictogramsActivity activity = Robolectric.setupActivity(InsertPictogramsActivity.class);
        assertEquals(7, ((GridView) activity.findViewById(R.id.sbm_pictogram_grid)).getNumColumns());
    }

    @Test
    public void unknownRecentPictogramIsDroppedFromTheHistory() {
        android.content.ContentValues row = new android.content.ContentValues();
        row.put("group_id", 1);
        row.put("icon_id", 0);
        // "zz" matches no pictogram, so the recent list should drop this row when it is read.
        row.put("icon_text", "zz");
        row.put("last_used_time", System.currentTimeMillis());
        // The provider stores a recent pictogram through update (insert-or-update).
        RuntimeEnvironment.getApplication().getContentResolver().update(MailContract.RecentPictograms.contentUri, row, null, null);

        // The recent tab lists groups 0 and 1; a row whose text has no pictogram is deleted.
        assertEquals(0, PictogramManager.getPictogramItems(RuntimeEnvironment.getApplication(), 0, 0).size());
        // Reading the recent list removed the row as well as hiding it.
        try (Cursor c = query(MailContract.RecentPictograms.contentUri, "icon_text=?", "zz")) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void categoryWhosePicturesAreGoneCanStillBeMoved() throws Exception {
        File dir = new File(DecoPictureManager.getInstance(RuntimeEnvironment.getApplication()).getPrimaryDir(), "Flowers");
        dir.mkdirs();
        File picture = new File(dir, "rose.gif");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(GIF);
        }
        DecorePictureSettingActivity settings = Robolectric.setupActivity(DecorePictureSettingActivity.class);
        waitFor(() -> settings.getListAdapter().getCount() > 0);
        // The row view is built before the picture is deleted, as if it were already on screen.
        android.view.View row = settings.getListAdapter().getView(0, null, settings.getListView());
        // The pictures go while the row is shown; Move starts move mode and keeps the category.
        picture.delete();
        row.findViewById(R.id.left_button).performClick();
        // The category row stays after Move even though its folder now has no pictures.
        assertEquals(1, settings.getListAdapter().getCount());
        assertEquals(android.view.View.VISIBLE, settings.findViewById(R.id.edit_action_buttons).getVisibility());
    }

    @Test
    public void templateIsListedAndAppliedToANewMail() throws Exception {
        // A template file in the template folder is found when the template screen opens.
        File file = new File(mail.util.PreinstallUtil.templateDir, "Birthday.hmt");
        // The template folder may not exist yet, so it is created before the file is written.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Mail-style headers ending in a blank CRLF line, then an HTML body with blue text.
            out.write(("MIME-Version: 1.0\r\nContent-Type: text/html; charset=UTF-8\r\n\r\n"
                    + "<html><body><font color=\"#0000ff\">Happy birthday</font></body></html>\r\n").getBytes("US-ASCII"));
        }
        TemplateActivity templates = Robolectric.setupActivity(TemplateActivity.class);
        // clickMenuItem returns false until the menu item can be handled, so waitFor retries it
        // until the template list has loaded.
        waitFor(() -> shadowOf(templates).clickMenuItem(1));

        Intent compose = shadowOf(templates).getNextStartedActivity();
        assertEquals(6, compose.getIntExtra("action_type", 0));
        ComposeActivity activity = Robolectric.buildActivity(ComposeActivity.class, compose).setup().get();
        // The template's body must reach the new mail's editor with its blue colour kept as a
        // TextAppearanceSpan.
        Spanned body = ((RichTextEditor) activity.findViewById(R.id.body)).getText();
        assertEquals("Happy birthday", body.toString().trim());
        assertEquals(0xFF0000FF, body.getSpans(0, body.length(), TextAppearanceSpan.class)[0].getTextColor().getDefaultColor());
    }
}
