/*
 * Suggests recipients while the user types into a compose field. runQueryOnBackgroundThread
 * matches recent recipients, contact phone numbers and, outside mode 2, contact emails through
 * JpPhoneticMatcher, and returns one MatrixCursor with a single row per lowercased address.
 * bindView shows each row's name, address and avatar. convertToString turns a chosen row into
 * annotated text through formatSuggestion. Rows are read by column index in the
 * ContactProjection.DATA_PROJECTION layout: 1 is the person id, 2 the type, 3 the address, 4 the
 * custom label, 5 the display name and 6 the mime type.
 */
package jp.norvemex.mb.mail.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.provider.ContactsContract;
import android.text.Annotation;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import java.util.HashSet;

import app.mail.compose.ContactCache;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.provider.MailContract;
import mail.util.JpPhoneticMatcher;
import app.resources2.ResourceManager;
import app.device.SecretManager;
import theme.ThemeDrawables;

public class RecipientsAdapter extends ResourceCursorAdapter {
    private final Context context;
    private final ContentResolver contentResolver;
    /**
     * Starts at 1. A value of 2 limits the search to phone numbers, and the value is also passed
     * to the matcher.
     */
    private int mode;
    private JpPhoneticMatcher recipientMatcher;
    /**
     * Whether the dark theme is active; used to pick the placeholder avatar drawable.
     */
    private boolean themeHelper;

    public RecipientsAdapter(Context context) {
        super(context, R.layout.recipient_popup_view_item_title, null);

        this.context = context;
        contentResolver = context.getContentResolver();
        mode = 1;
        recipientMatcher = JpPhoneticMatcher.getInstance(context);
        themeHelper = ThemeDrawables.isDarkTheme(context);
    }

    /**
     * s is the name, s1 the address or number, s2 the person id, i and s3 the type and custom
     * label, and flag chooses email type labels over phone ones.
     */
    public static CharSequence formatSuggestion(Context context, String s, int i, String s1, String s2, String s3, boolean flag) {
        Object obj;
        String s5;
        CharSequence charsequence;
        String s4;
        charsequence = getTypeLabel(context, i, s3, flag);

        // An empty address is returned as is, with no annotations.
        if (s1.length() == 0)
            return s1;

        // Commas in the name become spaces; for example, "Doe, Jane" becomes "Doe Jane".
        if (s == null)
            s5 = "";
        else
            s5 = s.replace(", ", " ").replace(",", " ");

        s4 = ContactCache.formatDisplayName(s5, s1);
        obj = new SpannableString(s4);
        // i is reused to hold the text length, which is the end of every span below.
        i = ((SpannableString) (obj)).length();

        // When there is no name, the "name" annotation falls back to the address.
        if (!TextUtils.isEmpty(s5))
            ((SpannableString) (obj)).setSpan(new Annotation("name", s5), 0, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        else
            ((SpannableString) (obj)).setSpan(new Annotation("name", s1), 0, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ((SpannableString) (obj)).setSpan(new Annotation("person_id", s2), 0, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((SpannableString) (obj)).setSpan(new Annotation("label", charsequence.toString()), 0, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((SpannableString) (obj)).setSpan(new Annotation("number", s1), 0, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ((CharSequence) (obj));
    }

    /**
     * With flag true the Email type labels are used, otherwise the Phone ones; the custom label s
     * applies when the type is the custom type.
     */
    private static CharSequence getTypeLabel(Context context1, int i, String s, boolean flag) {
        Resources resources;

        resources = context1.getResources();
        if (flag)
            return ContactsContract.CommonDataKinds.Email.getTypeLabel(resources, i, s);
        else
            return ContactsContract.CommonDataKinds.Phone.getTypeLabel(resources, i, s);
    }

    @Override
    public final void bindView(View view, Context context1, Cursor cursor) {
        TextView nameView;
        TextView addressView;
        String s;
        String s1;
        ImageView photoView;
        boolean flag;
        Integer i2;
        Integer i1;

        nameView = (TextView) view.findViewById(R.id.name);

        // Column 5 is the display name and column 3 the address.
        s = cursor.getString(5);
        s1 = cursor.getString(3);

        // Secure addresses show neither a name nor a contact photo
        if (SecretManager.isSecretBlocked() && SecretManager.isSecretAddress(s1))
        {
            flag = true;
        } else {
            flag = false;
        }

        // The name line is hidden when it is empty, equal to the address, or belongs to a blocked
        // secret address, which leaves only the address.
        if (TextUtils.isEmpty(s) || s.equals(s1) || flag) {
            nameView.setVisibility(View.GONE);
        } else {
            nameView.setVisibility(View.VISIBLE);
            nameView.setText(s);
        }
        addressView = (TextView) view.findViewById(R.id.address);
        addressView.setText(s1);

        photoView = (ImageView) view.findViewById(R.id.avatar_image);

        if (flag) {
            photoView.setImageDrawable(ThemeDrawables.getDrawable(themeHelper, "ic_mail_no_avatar"));
        } else {
            // The avatar comes from the contact cache for this address, with the no-avatar
            // drawable as the fallback.
            ContactCache contactcache = ContactCache.get(s1, true);
            photoView.setImageDrawable(contactcache.getAvatar(ThemeDrawables.getDrawable(themeHelper, "ic_mail_no_avatar")));
        }
        // Colors from ResourceManager override the layout only when defined; a null result keeps
        // the layout colors.
        i2 = ResourceManager.getColor("compose_message_search_address_text_color");
        if (i2 != null) {
            nameView.setTextColor(i2.intValue());
            addressView.setTextColor(i2.intValue());
        }
        i1 = ResourceManager.getColor("compose_message_search_address_background_color");
        if (i1 != null) {
            view.setBackgroundColor(i1.intValue());
        }

        return;
    }

    public void setMode(int i) {
        mode = i;
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // An IllegalArgumentException from the base swap is logged instead of thrown, and
        // observers are still notified so the list redraws.
        try {
            super.changeCursor(cursor);
        } catch (IllegalArgumentException illegalargumentexception) {
            notifyDataSetChanged();
            Log.e("RecipientsAdapter", illegalargumentexception.getMessage());
        }
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        String s = cursor.getString(5);
        int i = cursor.getInt(2);

        // The address is trimmed so surrounding spaces do not reach the number annotation. Column
        // 6 decides between email and phone labels.
        String s1 = cursor.getString(3).trim();

        String s2 = cursor.getString(1);
        String s3 = cursor.getString(4);

        return formatSuggestion(context, s, i, s1, s2, s3, "vnd.android.cursor.item/email_v2".equals(cursor.getString(6)));
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence charsequence) {
        Cursor   cursor1;
        Cursor   cursor;
        Cursor   cursor2;
        Cursor   as1[];
        HashSet  sets;

        MatrixCursor matrixcursor;

        String   s1;
        String   s;

        if (TextUtils.isEmpty(charsequence)) {
            return null;
        }

        cursor1     = null;
        cursor2     = null;

        // This selection filters the phone query only; the email query has none.
        String s2 = "display_name_source = 40";

        s2 = s2 + " OR phonetic_name is NOT NULL";

        cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactProjection.DATA_PROJECTION,
                                    s2, null, "contact_id");

        // Mode 2 skips the recent-recipient and email queries, so only phone numbers are searched.
        if (mode != 2) {
            // Recent recipients are ordered by type, then most recently used first, then by
            // number.
            cursor2 = contentResolver.query(MailContract.RecentRecipients.securityContentUri,
                                    MailContract.RecentRecipients.columns, "mime_type=1", null, (new StringBuilder()).append("type").append(", ").append(
                                    "last_used_time").append(" DESC").append(", ").append("phone_number").toString());

            cursor1 = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, ContactProjection.DATA_PROJECTION_COPY,
                                    null, null, "contact_id");
        }

        // The sum of all row counts sizes the HashSet and the MatrixCursor; for example, 3 recent,
        // 10 phone and 5 email rows give 18.
        int printCount = 0;

        if (cursor2 != null) {
            printCount = 0 + cursor2.getCount();
        }
        if (cursor != null) {
            printCount = printCount + cursor.getCount();
        }
        if (cursor1 != null) {
            printCount = printCount + cursor1.getCount();
        }
        // Nothing to match: each opened cursor is closed before returning null.
        if (printCount == 0) {
            if (cursor2 != null) {
                cursor2.close();
            }
            if (cursor != null) {
                cursor.close();
            }
            if (cursor1 != null) {
                cursor1.close();
            }
            return null;
        }

        sets = new HashSet(printCount);
        matrixcursor = null;

        // Recently used addresses come first; contacts with the same address are skipped later
        if (cursor2 != null) {
            matrixcursor = new MatrixCursor(ContactProjection.DATA_PROJECTION, printCount);
            try {
                while (cursor2.moveToNext()) {
                    s           = cursor2.getString(1);
                    s1          = s.toLowerCase();
                    if (recipientMatcher.matchesWord(s, charsequence) && !sets.contains(s1)) {
                        sets.add(s1);
                        ContactCache contactcache = ContactCache.get(s, true);
                        // The contact id, photo and display name come from ContactCache for the
                        // address; columns 6 and 7 are left null.
                        matrixcursor.addRow(new Object[] {
                            Integer.valueOf(cursor2.getInt(0)),
                            Long.valueOf(contactcache.getContactId()),
                            Integer.valueOf(1),
                            s,
                            contactcache.getPhotoUri(),
                            contactcache.getDisplayName(),
                            null,
                            null,
                            Integer.valueOf(40)
                        });
                    }
                }
            } finally {
                cursor2.close();
            }
        }

        // Phone and email rows are walked as one MergeCursor, phone rows first, and closing it in
        // the finally block closes both. When there is no phone cursor, the email cursor is used
        // alone.
        if (cursor != null && cursor1 != null) {
            as1 = new Cursor[2];
            as1[0] = cursor;
            as1[1] = cursor1;
            cursor1 = new MergeCursor(as1);
        } else if (cursor != null) {
            cursor1 = cursor;
        }

        if (cursor1 != null) {
            if (matrixcursor == null) {
                matrixcursor = new MatrixCursor(ContactProjection.DATA_PROJECTION, printCount);
            }
            try {
                while (cursor1.moveToNext()) {
                    s = cursor1.getString(3).toLowerCase();
                    if (recipientMatcher.matchCursorDetailed(cursor1, charsequence, mode, true, false, true) && !sets.contains(s)) {
                        sets.add(s);
                        matrixcursor.addRow(new Object[] {
                                cursor1.getInt(0),
                                cursor1.getString(1),
                                Integer.valueOf(cursor1.getInt(2)), cursor1.getString(3), cursor1.getString(4), cursor1.getString(5), cursor1.getString(6), cursor1.getString(7), Integer.valueOf(cursor1.getInt(8))
                        });
                    }
                }
            } finally {
                cursor1.close();
            }
        }

        if (matrixcursor != null) {
            // The result is placed on its first row before it is returned.
            matrixcursor.moveToFirst();
        }

        return matrixcursor;
    }
}
