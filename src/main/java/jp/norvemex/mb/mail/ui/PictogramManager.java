/*
 * Converts emoji between standard Unicode, single-char carrier private-use codes and Google
 * private-use surrogate pairs, and loads picture pictograms and deco pictures from disk in the
 * background. The conversion tables are parallel arrays flattened in category order, so one
 * position links a Unicode emoji, its carrier char, its drawable id and its Google code point.
 * Static blocks turn these arrays into lookup maps; they run in declaration order, and each reads
 * arrays built above it. Recent-use history lives in a content provider table read through
 * queryGroupCursor. The AsyncTask loaders share per-directory caches and pending-path lists
 * guarded by two lock objects, publish partial lists to a listener, and start a fresh pass when
 * setRefreshRequested is called mid-scan.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.NoCopySpan;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import limits.AttachmentSizeLimit;
import app.database.ContentHelper;
import gif.GifDecoder;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.provider.MailContract.RecentPictograms;
import mail.util.DecoPictureManager;
import mail.util.DecoreImageManager;
import mail.util.DecoreImageManager2;
import mail.util.MailLog;
import mail.util.MessageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds static tables, caches and helpers plus the nested loader tasks; every public method of the
 * outer class is static.
 */
public class PictogramManager {

	/**
	 * Shared empty results, handed out when history has no rows or a group has no drawables;
	 * having length zero, they can never be written to.
	 */
	private static final int[] EMPTY_INT_ARRAY = new int[0];
	private static final String[] EMPTY_STRING_ARRAY = new String[0];
	/**
	 * Template with the same keys as picker items: icon holds 3, the value loadPictogramEntry also
	 * stores, and text is empty. It is filled by the first static block.
	 */
	private static final HashMap<String, Object> DEFAULT_ENTRY = new HashMap<String, Object>();
	/**
	 * Result of the last refreshGroupCache call, read right away by getPictogramItems;
	 * currentIconIds[i] is the drawable for currentTexts[i]. Every caller shares these two fields,
	 * whatever group it asked for.
	 */
	private static int[] currentIconIds;
    private static String[] currentTexts;
    /**
     * Columns for history queries. Readers rely on this order, taking _id from index 0 and
     * icon_text from index 2.
     */
    private static final String[] DB_PROJECTION;

	/**
	 * Face emoji (18)
	 */
	private static final String[] faceEmojis =
		{	"\ud83d\ude04", "\ud83d\ude01", "\ud83d\ude0c", "\ud83d\ude0d", "\ud83d\ude09", "\ud83d\ude1c",
			"\ud83d\ude22", "\ud83d\ude2d", "\ud83d\ude13", "\ud83d\ude1e", "\ud83d\ude23", "\ud83d\ude16",
			"\ud83d\ude32", "\ud83d\ude31", "\ud83d\ude20", "\ud83d\ude21", "\ud83d\ude14", "\ud83d\ude12" };
	/**
	 * Like faceEmojis, this is one of the smaller lists reached only through emojiGroups. None of
	 * these lists feeds the flattened conversion tables.
	 */
	private static final String[] sentimentEmojis =
		{	"\ud83c\udfb5", "\ud83c\udfb6", "\u2757", "\u2764", "\ud83d\udc94", "\u2728",
			"\ud83d\udc40", "\ud83d\udc42", "\ud83d\udc8b", "\u270a", "\u270c", "\u270b",
			"\ud83d\udc4a", "\ud83d\udc4d", "\ud83c\udfc3", "\ud83d\udc63", "\ud83d\udca8", "\ud83d\udca6",
			"\ud83d\udca2", "\ud83d\udca4", "\ud83d\udca1" };
	private static final String[] weatherEmojis =
		{	"\u2600", "\u2601", "\u2614", "\u26c4", "\u26a1", "\ud83c\udf00",
			"\ud83c\udf0a", "\ud83d\uddfb", "\ud83c\udf19", "\ud83c\udf40", "\ud83c\udf37", "\ud83c\udf41",
			"\ud83c\udf82", "\ud83c\udf81", "\ud83d\udc51", "\ud83d\udd14", "\ud83c\udf38", "\ud83c\udf84" };

	private static final String[] animalEmojis =
		{ 	"\ud83d\udc36", "\ud83d\udc31", "\ud83d\udc37", "\ud83d\udc34", "\ud83d\udc27", "\ud83d\udc24",
			"\ud83d\udc1f" };

	private static final String[] foodEmojis =
		{	"\ud83c\udf74", "\ud83c\udf7a", "\ud83c\udf76", "\ud83c\udf78", "\ud83c\udf75", "\u2615",
			"\ud83c\udf70", "\ud83c\udf59", "\ud83c\udf5e", "\ud83c\udf54", "\ud83c\udf4e" };

	private static final String[] placeEmojis =
		{	"\ud83c\udfe0", "\ud83c\udfe2", "\ud83c\udfeb", "\ud83c\udfe5", "\ud83c\udfe3", "\ud83c\udfe7",
			"\ud83c\udfe6", "\ud83c\udfea", "\ud83c\udfe8", "\ud83d\udeb2", "\ud83d\ude97", "\ud83d\ude99",
			"\ud83d\ude8c", "\ud83d\ude83", "\u26fd", "\ud83d\udea5", "\ud83d\ude84", "\ud83d\udea2",
			"\u26f5", "\u2708" };

	private static final String[] deviceEmojis =
		{	"\ud83d\udcf1", "\ud83d\udcf2", "\ud83d\udce9", "\u260e", "\ud83d\udce0", "\ud83d\udcbb",
			"\ud83d\udcfa", "\ud83d\udcbf", "\ud83d\udd0d", "\ud83d\udd11", "\u2702", "\ud83d\udcd6",
			"\ud83d\udcdd", "\ud83d\udca3", "\ud83d\udcb0", "\ud83d\udd59" };

	private static final String[] fashionEmojis =
		{	"\ud83c\udfa9", "\ud83d\udc5f", "\ud83d\udc60", "\ud83d\udc55", "\ud83d\udc5c", "\ud83c\udf02",
			"\ud83c\udf80", "\ud83d\udc84", "\ud83d\udc8d", "\ud83c\udfa7", "\ud83c\udfa4", "\ud83c\udfac",
			"\ud83c\udfa5", "\ud83d\udcf7", "\ud83c\udfa8", "\ud83c\udfc0", "\u26bd", "\u26be",
			"\ud83c\udfbe", "\u26f3", "\ud83c\udfbf", "\ud83c\udfc1" };

	private static final String[] signEmojis =
		{	"\u2196", "\u2197", "\u2198", "\u2199", "\ud83c\udd97", "\ud83c\udd95",
			"\ud83c\udd94", "\ud83c\ude33", "\ud83c\ude35", "\u3299", "\ud83c\udd7f", "\ud83d\udebb",
			"\u267f", "\ud83d\udeac", "\ud83d\udead", "\u2660", "\u2665", "\u2663",
			"\u2666", "\u2b55", "\u2668", "\u26a0", "\u2648", "\u2649",
			"\u264a", "\u264b", "\u264c", "\u264d", "\u264e", "\u264f",
			"\u2650", "\u2651", "\u2652", "\u2653", "\u00a9", "\u00ae", "\u2122" };

	/**
	 * Index 0 is an empty slot, so a carrier index from 1 to 9 selects a list directly.
	 * getCarrierTexts reads this table for any groupId other than 0.
	 */
	private static final String[][] emojiGroups =
		{	new String[0], faceEmojis, sentimentEmojis, weatherEmojis, animalEmojis,
			foodEmojis, placeEmojis, deviceEmojis, fashionEmojis, signEmojis};

	static {
		// Static initializers run in textual order. This block sees the arrays declared above it,
		// but it would see null for any table declared further down.
		DEFAULT_ENTRY.put("icon", 3);
		DEFAULT_ENTRY.put("text", "");
		// Both fields start as empty arrays, so getPictogramItems has arrays to read even before
		// any history has been loaded.
		currentIconIds = EMPTY_INT_ARRAY;
		currentTexts = EMPTY_STRING_ARRAY;
		DB_PROJECTION = new String[] {
            "_id",
            "icon_id",
            "icon_text"
        };
		// A final array reference still has writable elements. On these models slot 12 of
		// faceEmojis is swapped, and emojiGroups holds the same array object, so picker pages
		// built from emojiGroups show the new value.
		if (MessageUtil.isModel101F()
				|| MessageUtil.isModel301F()
				|| MessageUtil.isModel201K()
				|| MessageUtil.isModel202K()) {
			faceEmojis[12] = "\ud83d\ude35";
		}
	}
	/**
	 * Face emoji
	 */
	private static final String[] faceEmojiList =
			{ "\u263a", "\ud83d\ude0a", "\ud83d\ude03", "\ud83d\ude04",
					"\ud83d\ude06", "\ud83d\ude05", "\ud83d\ude01", "\ud83d\ude02",
					"\ud83d\ude0c", "\ud83d\ude1a", "\ud83d\ude18", "\ud83d\ude0d",
					"\ud83d\ude09", "\ud83d\ude1c", "\ud83d\ude1d", "\ud83d\ude0b",
					"\ud83d\ude22", "\ud83d\ude2d", "\ud83d\ude13", "\ud83d\ude25",
					"\ud83d\ude30", "\ud83d\ude1e", "\ud83d\ude23", "\ud83d\ude16",
					"\ud83d\ude29", "\ud83d\ude2b", "\ud83d\ude35",
					"\ud83d\ude32", "\ud83d\ude28", "\ud83d\ude31",
					"\ud83d\ude20", "\ud83d\ude21", "\ud83d\ude24",
					"\ud83d\ude14", "\ud83d\ude0f", "\ud83d\ude12",
					"\ud83d\ude2a", "\ud83d\ude37",
					"\ud83d\ude33", "\ud83d\ude45", "\ud83d\ude46", "\ud83d\ude4b",
					"\ud83d\ude4e", "\ud83d\ude4d", "\ud83d\ude47", "\ud83d\ude3a",
					"\ud83d\ude38", "\ud83d\ude39", "\ud83d\ude3d", "\ud83d\ude3b",
					"\ud83d\ude3f", "\ud83d\ude3e", "\ud83d\ude3c", "\ud83d\ude40",
					"\ud83d\ude48", "\ud83d\ude4a", "\ud83d\ude49"
			};

	/**
	 * Feeling emoji
	 */
	private static final String[] feelingEmojiList =
	{ "\ud83c\udfb5", "\ud83c\udfb6", "\u2757", "\u2755", "\u203c", "\u2753", "\u2754", "\u2049", "\u2764",
			"\ud83d\udc93", "\ud83d\udc94", "\ud83d\udc95", "\ud83d\udc96",
			"\ud83d\udc97", "\ud83d\udc98", "\ud83d\udc9e", "\ud83d\udc99", "\ud83d\udc9a", "\ud83d\udc9b", "\ud83d\udc9c",
			"\ud83c\udf1f", "\u2b50", "\ud83c\udf20", "\u2728",
			"\ud83d\udcab",
			"\ud83d\udc40", "\ud83d\udc42", "\ud83d\udc43", "\ud83d\udc44",
			"\ud83d\udc8b", "\ud83d\udc45", "\u270a", "\u270c", "\u270b", "\ud83d\udc4a",
			"\ud83d\udc4d", "\ud83d\udc4e", "\u261d", "\ud83d\udc4b", "\ud83d\udc4c",
			"\ud83d\udc4f", "\ud83d\udc50", "\ud83d\ude4c", "\ud83d\ude4f", "\ud83d\udcaa",
			"\ud83c\udfc3", "\ud83d\udeb6", "\ud83d\udc63",
			"\ud83d\udca8", "\ud83d\udca6",
			"\ud83d\udca7", "\ud83d\udca5", "\ud83d\udca2", "\ud83d\udca4", "\ud83d\udca1",
			"\ud83d\udc91", "\ud83d\udc8f"
	};

	/**
	 * Nature and weather emoji
	 */
	private static final String[] natureEmojiList =
	{ "\u2600", "\u2601", "\u26c5", "\u2614", "\u26c4", "\u2744",
			"\ud83c\udf08", "\u26a1", "\ud83c\udf00", "\ud83c\udf01",
			"\ud83c\udf04", "\ud83c\udf05", "\ud83c\udf06",
			"\ud83c\udf07", "\ud83c\udf03", "\ud83c\udf09",
			"\ud83c\udf0a", "\ud83c\udf0b", "\ud83c\udf0f",
			"\ud83d\uddfe", "\ud83d\uddfb",
			"\ud83c\udf11", "\ud83c\udf14", "\ud83c\udf13", "\ud83c\udf19",
			"\ud83c\udf15",
			"\ud83c\udf31", "\ud83c\udf40", "\ud83c\udf3f",
			"\ud83c\udf3c", "\ud83c\udf37", "\ud83c\udf39",
			"\ud83c\udf3a", "\ud83c\udf3b", "\ud83c\udf34",
			"\ud83c\udf35", "\ud83c\udf43", "\ud83c\udf42",
			"\ud83c\udf41", "\ud83c\udf3e",
			"\ud83c\udf82", "\ud83c\udf81", "\ud83d\udc90",
			"\ud83c\udf89", "\ud83c\udf8a", "\ud83c\udf88",
			"\ud83d\udc51", "\ud83d\udd14", "\ud83c\udfc6",
			"\ud83c\udf8c", "\ud83c\udf8d",
			"\ud83d\udc9d", "\ud83c\udf8e",
			"\ud83c\udf93", "\ud83c\udf38",
			"\ud83c\udf92", "\ud83c\udf8f",
			"\ud83c\udf8b", "\ud83c\udf0c",
			"\ud83c\udf86", "\ud83c\udf87", "\ud83c\udf90", "\ud83c\udf91",
			"\ud83c\udfee", "\ud83c\udf83", "\ud83c\udf84", "\ud83c\udf85"
	};

	/**
	 * People and animal emoji
	 */
	private static final String[] peopleEmojiList =
	{ "\ud83d\udc66", "\ud83d\udc67", "\ud83d\udc68", "\ud83d\udc69", "\ud83d\udc74", "\ud83d\udc75",
			"\ud83d\udc76", "\ud83d\udc6b", "\ud83d\udc6a", "\ud83d\udc71", "\ud83d\udc72",
			"\ud83d\udc73",
			"\ud83d\udc82", "\ud83d\udc6e", "\ud83d\udc77", "\ud83d\udc70", "\ud83d\udc78",
			"\ud83d\udc81",
			"\ud83d\udc83", "\ud83d\udc6f", "\ud83d\udc64", "\ud83d\udc79", "\ud83d\udc7a",
			"\ud83d\udc7b",
			"\ud83d\udc7f", "\ud83d\udc7c", "\ud83c\udf1b", "\ud83d\udc7d", "\ud83d\udc7e",
			"\ud83d\udc80",
			"\ud83d\udca9", "\ud83d\uddff", "\ud83d\uddfd",
			"\ud83d\udc36", "\ud83d\udc3a", "\ud83d\udc29", "\ud83d\udc3e",
			"\ud83d\udc31", "\ud83d\udc2d", "\ud83d\udc39", "\ud83d\udc30", "\ud83d\udc28",
			"\ud83d\udc3c",
			"\ud83d\udc3b", "\ud83d\udc2f", "\ud83d\udc37", "\ud83d\udc3d", "\ud83d\udc2e",
			"\ud83d\udc11", "\ud83d\udc34", "\ud83d\udc0e", "\ud83d\udc35", "\ud83d\udc12",
			"\ud83d\udc18", "\ud83d\udc17", "\ud83d\udc2b", "\ud83d\udc27", "\ud83d\udc26",
			"\ud83d\udc23", "\ud83d\udc24", "\ud83d\udc25", "\ud83d\udc14", "\ud83d\udc0d",
			"\ud83d\udc32", "\ud83d\udc22", "\ud83d\udc38", "\ud83d\udc33", "\ud83d\udc2c",
			"\ud83d\udc1f",
			"\ud83d\udc21", "\ud83d\udc20", "\ud83d\udc19", "\ud83d\udc1a", "\ud83d\udc0c",
			"\ud83d\udc1d",
			"\ud83d\udc1e", "\ud83d\udc1c", "\ud83d\udc1b"
	};

	/**
	 * Food emoji
	 */
	private static final String[] foodEmojiList =
	{ "\ud83c\udf74", "\ud83c\udf7a", "\ud83c\udf7b", "\ud83c\udf76", "\ud83c\udf77",
			"\ud83c\udf78",
			"\ud83c\udf79", "\ud83c\udf75", "\u2615", "\ud83c\udf70",
			"\ud83c\udf66", "\ud83c\udf68", "\ud83c\udf67", "\ud83c\udf69", "\ud83c\udf6a",
			"\ud83c\udf6b", "\ud83c\udf6c", "\ud83c\udf6d", "\ud83c\udf6e", "\ud83c\udf6f",
			"\ud83c\udf61", "\ud83c\udf58", "\ud83c\udf59", "\ud83c\udf5a", "\ud83c\udf5e",
			"\ud83c\udf54", "\ud83c\udf5f", "\ud83c\udf55", "\ud83c\udf5b", "\ud83c\udf5d",
			"\ud83c\udf5c", "\ud83c\udf65", "\ud83c\udf63", "\ud83c\udf71", "\ud83c\udf72",
			"\ud83c\udf62", "\ud83c\udf56", "\ud83c\udf57", "\ud83c\udf64", "\ud83c\udf73",
			"\ud83c\udf4e", "\ud83c\udf4f", "\ud83c\udf4c", "\ud83c\udf53", "\ud83c\udf4a",
			"\ud83c\udf52", "\ud83c\udf47", "\ud83c\udf51", "\ud83c\udf48", "\ud83c\udf49",
			"\ud83c\udf4d", "\ud83c\udf45", "\ud83c\udf3d", "\ud83c\udf46", "\ud83c\udf44",
			"\ud83c\udf30", "\ud83c\udf60" };
	/**
	 * Place emoji
	 */
	private static final String[] placeEmojiList =
	{ "\ud83c\udfe0", "\ud83c\udfe1", "\ud83c\udfe2", "\ud83c\udfeb", "\ud83c\udfe5",
			"\ud83c\udfe3", "\ud83c\udfe7", "\ud83c\udfe6", "\ud83c\udfec", "\ud83c\udfea",
			"\u26ea", "\ud83d\udc92", "\ud83c\udfe8", "\ud83c\udfe9", "\ud83d\uddfc",
			"\ud83c\udfed", "\ud83c\udfef", "\ud83c\udff0",
			"\ud83d\udeb2", "\ud83d\ude97", "\ud83d\ude99", "\ud83d\ude8c", "\ud83d\ude83",
			"\ud83d\ude89", "\ud83d\ude87",
			"\ud83d\ude8f", "\ud83d\ude95", "\ud83d\ude9a", "\ud83d\ude92", "\ud83d\ude91",
			"\ud83d\ude93", "\ud83d\udea8", "\u26fd", "\ud83d\udea5",
			"\ud83d\ude84", "\ud83d\ude85", "\ud83d\udea2", "\u26f5", "\u2693",
			"\u2708", "\ud83d\ude80",
			"\u26fa",
			"\ud83c\udfa0", "\ud83c\udfa1", "\ud83c\udfa2", "\ud83c\udfaa", "\u26f2",
			"\ud83d\udea7",
			"\ud83d\udeaa", "\ud83d\udec0", "\ud83d\udebd", "\ud83d\udc89", "\ud83d\udc8a",
			"\ud83d\udcea", "\ud83d\udceb", "\ud83d\udcee", "\ud83d\udcf0"
	};
	/**
	 * Object emoji
	 */
	private static final String[] objectEmojiList =
	{ "\ud83d\udcf1", "\ud83d\udcf2", "\u2709", "\ud83d\udce7", "\ud83d\udce8",
			"\ud83d\udce9", "\ud83d\udc8c",
			"\u260e", "\ud83d\udcde", "\ud83d\udce0", "\ud83d\udcdf", "\ud83d\udcbb",
			"\ud83d\udcfa", "\ud83d\udcfb",
			"\ud83d\udcbf", "\ud83d\udcc0", "\ud83d\udcbd", "\ud83d\udcfc", "\ud83d\udcbe",
			"\ud83d\udd0b", "\ud83d\udd0c", "\ud83d\udce1", "\ud83d\udd0a",
			"\ud83d\udce2", "\ud83d\udce3", "\ud83d\udd26", "\ud83d\udd0d",
			"\ud83d\udd0e", "\u231a", "\u23f0", "\u23f3", "\u231b",
			"\ud83d\udd11", "\ud83d\udd12", "\ud83d\udd13", "\ud83d\udd10",
			"\ud83d\udd0f", "\u2712", "\u270f", "\u2702",
			"\ud83d\udcce", "\ud83d\udccd", "\ud83d\udccc", "\ud83d\udccf", "\ud83d\udcd0",
			"\ud83d\udcc7",
			"\ud83d\udcd1", "\ud83d\udd16", "\ud83d\udcdb",
			"\ud83d\udcd6", "\ud83d\udcd7", "\ud83d\udcd8", "\ud83d\udcd9", "\ud83d\udcd5",
			"\ud83d\udcda", "\ud83d\udcdd", "\ud83d\udcd3",
			"\ud83d\udcd4", "\ud83d\udcd2", "\ud83d\udcc3",
			"\ud83d\udcc4", "\ud83d\udcdc", "\ud83d\udcac", "\ud83d\udcc5", "\ud83d\udcc6",
			"\ud83d\udccb", "\ud83d\udcc2", "\ud83d\udcc1",
			"\ud83d\udce5", "\ud83d\udce4", "\ud83d\udce6",
			"\ud83d\udd27", "\ud83d\udd29", "\ud83d\udd28",
			"\ud83d\udd2b", "\ud83d\udca3", "\ud83d\udd25", "\ud83d\udd2a", "\ud83d\udea9",
			"\ud83d\udcb0", "\ud83d\udcb9", "\ud83d\udcb1", "\ud83d\udcb2", "\ud83d\udcb3",
			"\ud83d\udcb4", "\ud83d\udcb5", "\ud83d\udcb8",
			"\ud83c\udfab", "\ud83d\udcba",
			"\ud83d\udd5b", "\ud83d\udd50", "\ud83d\udd51", "\ud83d\udd52", "\ud83d\udd53",
			"\ud83d\udd54", "\ud83d\udd55", "\ud83d\udd56", "\ud83d\udd57", "\ud83d\udd58",
			"\ud83d\udd59", "\ud83d\udd5a"
	};

	/**
	 * Fashion emoji
	 */
	private static final String[] fashionEmojiList =
	{ "\ud83c\udfa9", "\ud83d\udc52", "\ud83d\udc5f", "\ud83d\udc5e", "\ud83d\udc61",
			"\ud83d\udc60", "\ud83d\udc62",
			"\ud83d\udc55", "\ud83d\udc54", "\ud83d\udc5a", "\ud83d\udc57", "\ud83c\udfbd",
			"\ud83d\udc56", "\ud83d\udc58", "\ud83d\udc59",
			"\ud83d\udcbc", "\ud83d\udc5c", "\ud83d\udc5b", "\ud83d\udc5d", "\ud83c\udf02",
			"\ud83d\udc53",
			"\ud83c\udf80", "\ud83d\udc84", "\ud83d\udc85", "\ud83d\udd2e", "\ud83d\udc87",
			"\ud83d\udc88", "\ud83d\udc86", "\ud83d\udc8d", "\ud83d\udc8e",
			"\ud83c\udfa7", "\ud83c\udfa4", "\ud83c\udfb9", "\ud83c\udfb8", "\ud83c\udfbb",
			"\ud83c\udfba", "\ud83c\udfb7",
			"\ud83c\udfa6", "\ud83c\udfac", "\ud83c\udfa5", "\ud83d\udcf9", "\ud83d\udcf7",
			"\ud83c\udfae", "\ud83c\udfaf", "\ud83c\udfb0", "\ud83c\udfb2", "\ud83c\udc04",
			"\ud83c\udccf", "\ud83c\udfb4", "\ud83c\udfb1", "\ud83c\udfb3",
			"\ud83c\udfa8", "\ud83c\udfad",
			"\ud83c\udfc8", "\ud83c\udfc0", "\u26bd", "\u26be", "\ud83c\udfbe", "\u26f3",
			"\ud83c\udfbf", "\ud83c\udfc2", "\ud83c\udfca", "\ud83c\udfc4", "\ud83c\udfa3",
			"\ud83d\udea4", "\ud83c\udfc1"
	};

	/**
	 * Symbol emoji
	 */
	private static final String[] symbolEmojiList =
	{ "\u2934", "\u2935", "\ud83d\udc46", "\ud83d\udc47", "\ud83d\udc48", "\ud83d\udc49",
			"\u2196", "\u2197", "\u2198", "\u2199",
			"\u2194", "\u2195", "\u21a9", "\u21aa",
			"\ud83d\udd03", "\u2b06", "\u2b07", "\u27a1",
			"\u2b05", "\u25c0", "\u25b6",
			"\ud83d\udd3a", "\ud83d\udd3b", "\ud83d\udd3c", "\ud83d\udd3d",
			"\u23ea", "\u23e9", "\u23eb", "\u23ec",
			"\ud83d\udd1d", "\ud83d\udd1a", "\ud83d\udd19", "\ud83d\udd1b", "\ud83d\udd1c",
			"\ud83c\udd97", "\ud83c\udd96", "\ud83c\udd95", "\ud83c\udd99", "\ud83c\udd92",
			"\ud83c\udd93", "\ud83c\udd91",
			"\ud83c\udd98", "\ud83c\udd9a", "\ud83c\udd94", "\ud83c\ude01", "\ud83c\ude2f",
			"\ud83c\ude33", "\ud83c\ude35",
			"\ud83c\ude34", "\ud83c\ude32", "\ud83c\ude50", "\ud83c\ude39", "\ud83c\ude3a",
			"\ud83c\ude36", "\ud83c\ude1a", "\ud83c\ude37", "\ud83c\ude38", "\ud83c\ude02",
			"\ud83c\ude51", "\u3299", "\u3297", "\u24c2",
			"\u2139", "\ud83c\udd7f", "\ud83d\udebb", "\ud83d\udeb9", "\ud83d\udeba",
			"\ud83d\udebc", "\ud83d\udebe", "\u267f",
			"\ud83d\udeac", "\ud83d\udead", "\ud83d\udeab", "\ud83d\udd1e", "\u26d4",
			"\ud83d\udcae", "\ud83d\udcaf",
			"\u2660", "\u2665", "\u2663", "\u2666",
			"\ud83d\udcf6", "\ud83d\udcf3", "\ud83d\udcf4",
			"\u27bf",
			"\u2611", "\u2714", "\u2705", "\u274e", "\u274c", "\u2b55",
			"\u2795", "\u2796", "\u2716", "\u2797", "\u2668", "\u26a0",
			"\ud83d\udd30", "\u267b", "\ud83d\udd31", "\ud83d\udd17",
			"\ud83c\udfbc", "\u303d", "\u27b0", "\u3030",
			"\ud83d\udcca", "\ud83d\udcc8", "\ud83d\udcc9",
			"\ud83c\udd70", "\ud83c\udd71", "\ud83c\udd8e", "\ud83c\udd7e",
			"\u2648", "\u2649", "\u264a", "\u264b", "\u264c", "\u264d", "\u264e", "\u264f",
			"\u2650", "\u2651", "\u2652", "\u2653", "\u26ce",
			"\ud83d\udd2f", "\ud83d\udd22",
			"\ud83d\udd23", "\ud83d\udd20", "\ud83d\udd21", "\ud83d\udd24",
			"\u00a9", "\u00ae", "\u2122", "\u2734", "\u2747", "\u2733",
			"\ud83d\udca0", "\ud83d\udc9f", "\ud83d\udd32", "\ud83d\udd33",
			"\u2b1b", "\u2b1c", "\u25fc", "\u25fb", "\u25fe", "\u25fd", "\u25aa",
			"\u25ab",
			"\ud83d\udd34", "\ud83d\udd35", "\u26ab", "\u26aa", "\ud83d\udd18", "\ud83d\udd36",
			"\ud83d\udd37", "\ud83d\udd38", "\ud83d\udd39" };

	/**
	 * The first ten entries are four-char sequences that also fill FLAG_EMOJI_SET. Each later
	 * entry is two chars long, and matchPictogramLength covers those through its two-char path.
	 */
	private static final String[] flagEmojiList =
	{ "\uD83C\uDDEF\uD83C\uDDF5", "\uD83C\uDDFA\uD83C\uDDF8", "\uD83C\uDDEB\uD83C\uDDF7",
			"\uD83C\uDDE9\uD83C\uDDEA", "\uD83C\uDDEE\uD83C\uDDF9", "\uD83C\uDDEC\uD83C\uDDE7",
			"\uD83C\uDDEA\uD83C\uDDF8", "\uD83C\uDDF7\uD83C\uDDFA", "\uD83C\uDDE8\uD83C\uDDF3",
			"\uD83C\uDDF0\uD83C\uDDF7",

			"\uD83C\uDDE6", "\uD83C\uDDE7", "\uD83C\uDDE8", "\uD83C\uDDE9", "\uD83C\uDDEA",
			"\uD83C\uDDEB", "\uD83C\uDDEC", "\uD83C\uDDED", "\uD83C\uDDEE", "\uD83C\uDDEF",

			"\uD83C\uDDF0", "\uD83C\uDDF1", "\uD83C\uDDF2", "\uD83C\uDDF3", "\uD83C\uDDF4",
			"\uD83C\uDDF5", "\uD83C\uDDF6", "\uD83C\uDDF7", "\uD83C\uDDF8", "\uD83C\uDDF9",

			"\uD83C\uDDFA", "\uD83C\uDDFB", "\uD83C\uDDFC", "\uD83C\uDDFD", "\uD83C\uDDFE",
			"\uD83C\uDDFF", "#\u20E3",

			"1\u20E3", "2\u20E3", "3\u20E3", "4\u20E3", "5\u20E3", "6\u20E3", "7\u20E3",
			"8\u20E3", "9\u20E3", "0\u20E3", "\uD83D\uDD1F", };

	/**
	 * Holds exactly the ten four-char entries at the head of flagEmojiList. matchPictogramLength
	 * consults it to decide whether a high surrogate starts a four-char key. The set is public and
	 * mutable.
	 */
	public static final HashSet<String> FLAG_EMOJI_SET;
	static {
		FLAG_EMOJI_SET = new HashSet<String>();
		FLAG_EMOJI_SET.add("\uD83C\uDDEF\uD83C\uDDF5");
		FLAG_EMOJI_SET.add("\uD83C\uDDFA\uD83C\uDDF8");
		FLAG_EMOJI_SET.add("\uD83C\uDDEB\uD83C\uDDF7");
		FLAG_EMOJI_SET.add("\uD83C\uDDE9\uD83C\uDDEA");
		FLAG_EMOJI_SET.add("\uD83C\uDDEE\uD83C\uDDF9");
		FLAG_EMOJI_SET.add("\uD83C\uDDEC\uD83C\uDDE7");
		FLAG_EMOJI_SET.add("\uD83C\uDDEA\uD83C\uDDF8");
		FLAG_EMOJI_SET.add("\uD83C\uDDF7\uD83C\uDDFA");
		FLAG_EMOJI_SET.add("\uD83C\uDDE8\uD83C\uDDF3");
		FLAG_EMOJI_SET.add("\uD83C\uDDF0\uD83C\uDDF7");

	}
	/**
	 * Symbol and flag emoji
	 */
	private static final String[] symbolAndFlagEmojis = new String[symbolEmojiList.length
			+ flagEmojiList.length];
	static {
		// i is declared before the loop, so it ends at symbolEmojiList.length, and the flag copy
		// below starts writing at that index.
		int i = 0;
		for (; i < symbolEmojiList.length; i++) {
			symbolAndFlagEmojis[i] = symbolEmojiList[i];
		}

		// j walks flagEmojiList while i keeps counting on. With n symbol entries, flagEmojiList[0]
		// lands at index n.
		for (int j = 0; j < flagEmojiList.length; i++, j++) {
			symbolAndFlagEmojis[i] = flagEmojiList[j];
		}

	}

	/**
	 * Picker lists for group 0, indexed by carrier index. The symbol slot has no flags, so it is
	 * shorter than iconGroup9. getPictogramItems loops over the text length, so the flag drawables
	 * at the tail of iconGroup9 are not reached from here.
	 */
	private static final String[][] categoryEmojis = { new String[0],
			faceEmojiList,
			feelingEmojiList,
			natureEmojiList,
			peopleEmojiList,
			foodEmojiList,
			placeEmojiList,
			objectEmojiList,
			fashionEmojiList,
			symbolEmojiList,
	};

	/**
	 * The same lists with the flags appended to the last slot. This order defines a position in
	 * allEmojis, and the carrier, icon and code tables must follow it group for group.
	 */
	private static final String[][] categoryEmojisAll = { new String[0],
			faceEmojiList,
			feelingEmojiList,
			natureEmojiList,
			peopleEmojiList,
			foodEmojiList,
			placeEmojiList,
			objectEmojiList,
			fashionEmojiList,
			symbolAndFlagEmojis,
	};

	/**
	 * All Unicode emoji, in category order
	 */
	public static final String[] allEmojis;
	static {
		// Sized as the sum of the nine lists. faceEmojiList has 57 entries, so positions 0 to 56
		// hold face emoji and feelingEmojiList starts at position 57.
		allEmojis = new String[faceEmojiList.length + feelingEmojiList.length
				+ natureEmojiList.length + peopleEmojiList.length + foodEmojiList.length
				+ placeEmojiList.length + objectEmojiList.length + fashionEmojiList.length
				+ symbolAndFlagEmojis.length];

		// Row 0 of categoryEmojisAll is empty and adds nothing, so position 0 is the first face
		// emoji.
		int i = 0;
		for (String[] list : categoryEmojisAll) {
			for (String emoji : list) {
				allEmojis[i++] = emoji;
			}
		}
	}

	// Carrier private-use characters matching the Unicode lists by position; " " marks no counterpart
	private static final String[] carrierGroup1 = { "\ue414", "\ue056", "\ue057", "\ue415", " ", " ", "\ue404",
			"\ue412", "\ue40a", "\ue417", "\ue418", "\ue106", "\ue405", "\ue105", "\ue409", " ", "\ue413", "\ue411",
			"\ue108", "\ue401", "\ue40f", "\ue058", "\ue406", "\ue407", " ", " ", " ", "\ue410", "\ue40b", "\ue107",
			"\ue059", "\ue416", " ", "\ue403", "\ue402", "\ue40e", "\ue408", "\ue40c", "\ue40d", "\ue423", "\ue424",
			" ", " ", " ", "\ue426", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " " };

	/**
	 * Each carrier group must have as many entries as the Unicode list at the same category index,
	 * because pairing is purely positional. One missing entry shifts every later mapping.
	 */
	private static final String[] carrierGroup2 =
		{ "\ue03e", "\ue326", "\ue021", "\ue337", " ", "\ue020", "\ue336", " ", "\ue022", "\ue327",
			"\ue023", " ", " ", "\ue328", "\ue329", " ", "\ue32a", "\ue32b", "\ue32c", "\ue32d", "\ue335", "\ue32f",
			" ", "\ue32e", " ", "\ue419", "\ue41b", "\ue41a", "\ue41c", "\ue003", " ", "\ue010", "\ue011", "\ue012",
			"\ue00d", "\ue00e", "\ue421", "\ue00f", "\ue41e", "\ue420", "\ue41f", "\ue422", "\ue427", "\ue41d",
			"\ue14c", "\ue115", "\ue201", "\ue536", "\ue330", "\ue331", " ", " ", "\ue334", "\ue13c", "\ue10f",
			"\ue425", "\ue111" };

	private static final String[] carrierGroup3 =
		{ "\ue04a", "\ue049", " ", "\ue04b", "\ue048", " ", "\ue44c", "\ue13d", "\ue443", " ", "\ue04d",
			"\ue449", "\ue146", "\ue44a", "\ue44b", " ", "\ue43e", " ", " ", " ", "\ue03b", " ", " ", " ", "\ue04c",
			" ", " ", "\ue110", " ", " ", "\ue304", "\ue032", "\ue303", "\ue305", "\ue307", "\ue308", "\ue447",
			"\ue119", "\ue118", "\ue444", "\ue34b", "\ue112", "\ue306", "\ue312", " ", "\ue310", "\ue10e", "\ue325",
			"\ue131", "\ue143", "\ue436", "\ue437", "\ue438", "\ue439", "\ue030", "\ue43a", "\ue43b", " ", " ",
			"\ue117", "\ue440", "\ue442", "\ue446", " ", "\ue445", "\ue033", "\ue448" };

	private static final String[] carrierGroup4 =
		{ "\ue001", "\ue002", "\ue004", "\ue005", "\ue518", "\ue519", "\ue51a", "\ue428", " ", "\ue515",
			"\ue516", "\ue517", "\ue51e", "\ue152", "\ue51b", " ", "\ue51c", "\ue253", "\ue51f", "\ue429", " ", " ",
			" ", "\ue11b", "\ue11a", "\ue04e", " ", "\ue10c", "\ue12b", "\ue11c", "\ue05a", " ", "\ue51d", "\ue052",
			"\ue52a", " ", " ", "\ue04f", "\ue053", "\ue524", "\ue52c", "\ue527", " ", "\ue051", "\ue050", "\ue10b",
			" ", "\ue52b", "\ue529", "\ue01a", "\ue134", "\ue109", "\ue528", "\ue526", "\ue52f", "\ue530", "\ue055",
			"\ue521", " ", "\ue523", " ", "\ue52e", "\ue52d", " ", " ", "\ue531", "\ue054", "\ue520", "\ue019", " ",
			"\ue522", "\ue10a", "\ue441", " ", " ", " ", " ", "\ue525" };

	private static final String[] carrierGroup5 =
		{ "\ue043", "\ue047", "\ue30c", "\ue30b", " ", "\ue044", " ", "\ue338", "\ue045", "\ue046",
			"\ue33a", " ", "\ue43f", " ", " ", " ", " ", " ", " ", " ", "\ue33c", "\ue33d", "\ue342", "\ue33e",
			"\ue339", "\ue120", "\ue33b", " ", "\ue341", "\ue33f", "\ue340", " ", "\ue344", "\ue34c", "\ue34d",
			"\ue343", " ", " ", " ", "\ue147", "\ue345", " ", " ", "\ue347", "\ue346", " ", " ", " ", " ", "\ue348",
			" ", "\ue349", " ", "\ue34a", " ", " ", " " };

	private static final String[] carrierGroup6 =
		{ "\ue036", " ", "\ue038", "\ue157", "\ue155", "\ue153", "\ue154", "\ue14d", "\ue504", "\ue156",
			"\ue037", "\ue43d", "\ue158", "\ue501", "\ue509", "\ue508", "\ue505", "\ue506", "\ue136", "\ue01b",
			"\ue42e", "\ue159", "\ue01e", "\ue039", "\ue434", "\ue150", "\ue15a", "\ue42f", "\ue430", "\ue431",
			"\ue432", " ", "\ue03a", "\ue14e", "\ue435", "\ue01f", "\ue202", "\ue01c", " ", "\ue01d", "\ue10d",
			"\ue122", " ", "\ue124", "\ue433", " ", "\ue121", "\ue137", " ", "\ue13f", "\ue140", "\ue13b", "\ue30f",
			" ", "\ue101", "\ue102", " " };

	private static final String[] carrierGroup7 =
		{ "\ue00a", "\ue104", " ", " ", " ", "\ue103", " ", "\ue009", " ", "\ue00b", " ", "\ue00c",
			"\ue12a", "\ue128", "\ue126", "\ue127", "\ue316", "\ue129", " ", " ", " ", "\ue14b", "\ue141", "\ue142",
			"\ue317", " ", "\ue114", " ", " ", " ", " ", " ", "\ue03f", "\ue144", "\ue145", " ", " ", " ", " ",
			"\ue313", " ", " ", " ", " ", " ", " ", " ", " ", " ", "\ue148", " ", " ", " ", " ", " ", "\ue301", " ",
			" ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", "\ue116", "\ue113",
			"\ue311", "\ue11d", " ", " ", "\ue12f", "\ue14a", "\ue149", " ", " ", " ", " ", " ", "\ue125", "\ue11f",
			"\ue02f", "\ue024", "\ue025", "\ue026", "\ue027", "\ue028", "\ue029", "\ue02a", "\ue02b", "\ue02c",
			"\ue02d", "\ue02e" };

	private static final String[] carrierGroup8 =
		{ "\ue503", "\ue318", "\ue007", " ", "\ue31a", "\ue13e", "\ue31b", "\ue006", "\ue302", " ",
			"\ue319", " ", " ", "\ue321", "\ue322", "\ue11e", "\ue323", " ", " ", "\ue43c", " ", "\ue314", "\ue31c",
			"\ue31d", " ", "\ue31f", "\ue320", "\ue31e", "\ue034", "\ue035", "\ue30a", "\ue03c", " ", "\ue041", " ",
			"\ue042", "\ue040", "\ue507", "\ue324", "\ue03d", " ", "\ue008", " ", "\ue130", "\ue133", " ", "\ue12d",
			" ", " ", "\ue42c", " ", "\ue502", " ", "\ue42b", "\ue42a", "\ue018", "\ue016", "\ue015", "\ue014",
			"\ue013", " ", "\ue42d", "\ue017", " ", "\ue135", "\ue132" };

	private static final String[] carrierGroup9 =
		{ " ", " ", "\ue22e", "\ue22f", "\ue230", "\ue231", "\ue237", "\ue236", "\ue238", "\ue239", " ",
			" ", " ", " ", " ", "\ue232", "\ue233", "\ue234", "\ue235", "\ue23b", "\ue23a", " ", " ", " ", " ",
			"\ue23d", "\ue23c", " ", " ", "\ue24c", " ", " ", " ", " ", "\ue24d", " ", "\ue212", "\ue213", "\ue214",
			" ", " ", " ", "\ue12e", "\ue229", "\ue203", "\ue22c", "\ue22b", "\ue22a", " ", " ", "\ue226", "\ue227",
			"\ue22d", "\ue215", "\ue216", "\ue217", "\ue218", "\ue228", " ", "\ue315", "\ue30d", " ", " ", "\ue14f",
			"\ue151", "\ue138", "\ue139", "\ue13a", "\ue309", "\ue20a", "\ue30e", "\ue208", " ", "\ue207", " ", " ",
			" ", "\ue20e", "\ue20c", "\ue20f", "\ue20d", "\ue20b", "\ue250", "\ue251", "\ue211", " ", " ", " ", " ",
			"\ue333", "\ue332", " ", " ", " ", " ", "\ue123", "\ue252", "\ue209", " ", "\ue031", " ", " ", "\ue12c",
			" ", " ", " ", " ", " ", "\ue532", "\ue533", "\ue534", "\ue535", "\ue23f", "\ue240", "\ue241", "\ue242",
			"\ue243", "\ue244", "\ue245", "\ue246", "\ue247", "\ue248", "\ue249", "\ue24a", "\ue24b", "\ue23e", " ",
			" ", " ", " ", " ", "\ue24e", "\ue24f", "\ue537", "\ue205", " ", "\ue206", " ", "\ue204", "\ue21a",
			"\ue21b", " ", " ", " ", " ", " ", " ", " ", " ", "\ue219", " ", " ", " ", " ", " ", " ", " ", " ",
			"\ue50b", "\ue50c", "\ue50d", "\ue50e", "\ue50f", "\ue510", "\ue511", "\ue512", "\ue513", "\ue514", " ",
			" ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ",
			" ", " ", " ", " ", "\ue210", "\ue21c", "\ue21d", "\ue21e", "\ue21f", "\ue220", "\ue221", "\ue222",
			"\ue223", "\ue224", "\ue225", " " };

	/**
	 * Index 0 is empty, matching categoryEmojisAll, so the flattening loop below lines up group
	 * for group.
	 */
	private static final String[][] carrierGroups =
		{ new String[0], carrierGroup1, carrierGroup2, carrierGroup3,
			carrierGroup4, carrierGroup5, carrierGroup6, carrierGroup7,
			carrierGroup8, carrierGroup9 };

	/**
	 * All carrier private-use characters, in the order of {@link #allEmojis}
	 */
	public static final String[] allCarrierTexts;
	static {
		// If this sum differs from allEmojis.length, the map builders below quietly leave
		// unicodeToCarrier and carrierToUnicode empty.
		allCarrierTexts = new String[carrierGroup1.length + carrierGroup2.length
				+ carrierGroup3.length + carrierGroup4.length + carrierGroup5.length
				+ carrierGroup6.length + carrierGroup7.length + carrierGroup8.length
				+ carrierGroup9.length];

		// This is the same walk as for allEmojis, so allCarrierTexts[i] pairs with allEmojis[i]
		// when every group has the matching length.
		int i = 0;
		for (String[] list : carrierGroups) {
			for (String text : list) {
				allCarrierTexts[i++] = text;
			}
		}
	}

	/**
	 * Drawable ids in the same order as faceEmojiList. Each iconGroupN lines up with the Nth
	 * category list, and iconGroup9 also carries the flag drawables, so it matches
	 * symbolAndFlagEmojis.
	 */
	private static final int[] iconGroup1 = { R.drawable.u263a, R.drawable.u1f60a, R.drawable.u1f603,
			R.drawable.u1f604, R.drawable.u1f606, R.drawable.u1f605, R.drawable.u1f601, R.drawable.u1f602,
			R.drawable.u1f60c, R.drawable.u1f61a, R.drawable.u1f618, R.drawable.u1f60d, R.drawable.u1f609,
			R.drawable.u1f61c, R.drawable.u1f61d, R.drawable.u1f60b, R.drawable.u1f622, R.drawable.u1f62d,
			R.drawable.u1f613, R.drawable.u1f625, R.drawable.u1f630, R.drawable.u1f61e, R.drawable.u1f623,
			R.drawable.u1f616, R.drawable.u1f629, R.drawable.u1f62b, R.drawable.u1f635, R.drawable.u1f632,
			R.drawable.u1f628, R.drawable.u1f631, R.drawable.u1f620, R.drawable.u1f621, R.drawable.u1f624,
			R.drawable.u1f614, R.drawable.u1f60f, R.drawable.u1f612, R.drawable.u1f62a, R.drawable.u1f637,
			R.drawable.u1f633, R.drawable.u1f645, R.drawable.u1f646, R.drawable.u1f64b, R.drawable.u1f64e,
			R.drawable.u1f64d, R.drawable.u1f647, R.drawable.u1f63a, R.drawable.u1f638, R.drawable.u1f639,
			R.drawable.u1f63d, R.drawable.u1f63b, R.drawable.u1f63f, R.drawable.u1f63e, R.drawable.u1f63c,
			R.drawable.u1f640, R.drawable.u1f648, R.drawable.u1f64a, R.drawable.u1f649
	};

	private static final int[] iconGroup2 =
		{ R.drawable.u1f3b5, R.drawable.u1f3b6, R.drawable.u2757, R.drawable.u2755, R.drawable.u203c,
			R.drawable.u2753, R.drawable.u2754, R.drawable.u2049, R.drawable.u2764, R.drawable.u1f493,
			R.drawable.u1f494, R.drawable.u1f495, R.drawable.u1f496, R.drawable.u1f497, R.drawable.u1f498,
			R.drawable.u1f49e, R.drawable.u1f499, R.drawable.u1f49a, R.drawable.u1f49b, R.drawable.u1f49c,
			R.drawable.u1f31f, R.drawable.u2b50, R.drawable.u1f320, R.drawable.u2728, R.drawable.u1f4ab,
			R.drawable.u1f440, R.drawable.u1f442, R.drawable.u1f443, R.drawable.u1f444, R.drawable.u1f48b,
			R.drawable.u1f445, R.drawable.u270a, R.drawable.u270c, R.drawable.u270b, R.drawable.u1f44a,
			R.drawable.u1f44d, R.drawable.u1f44e, R.drawable.u261d, R.drawable.u1f44b, R.drawable.u1f44c,
			R.drawable.u1f44f, R.drawable.u1f450, R.drawable.u1f64c, R.drawable.u1f64f, R.drawable.u1f4aa,
			R.drawable.u1f3c3, R.drawable.u1f6b6, R.drawable.u1f463, R.drawable.u1f4a8, R.drawable.u1f4a6,
			R.drawable.u1f4a7, R.drawable.u1f4a5, R.drawable.u1f4a2, R.drawable.u1f4a4, R.drawable.u1f4a1,
			R.drawable.u1f491, R.drawable.u1f48f
	};

	private static final int[] iconGroup3 =
		{ R.drawable.u2600, R.drawable.u2601, R.drawable.u26c5, R.drawable.u2614, R.drawable.u26c4,
			R.drawable.u2744, R.drawable.u1f308, R.drawable.u26a1, R.drawable.u1f300, R.drawable.u1f301,
			R.drawable.u1f304, R.drawable.u1f305, R.drawable.u1f306, R.drawable.u1f307, R.drawable.u1f303,
			R.drawable.u1f309, R.drawable.u1f30a, R.drawable.u1f30b, R.drawable.u1f30f, R.drawable.u1f5fe,
			R.drawable.u1f5fb, R.drawable.u1f311, R.drawable.u1f314, R.drawable.u1f313, R.drawable.u1f319,
			R.drawable.u1f315, R.drawable.u1f331, R.drawable.u1f340, R.drawable.u1f33f, R.drawable.u1f33c,
			R.drawable.u1f337, R.drawable.u1f339, R.drawable.u1f33a, R.drawable.u1f33b, R.drawable.u1f334,
			R.drawable.u1f335, R.drawable.u1f343, R.drawable.u1f342, R.drawable.u1f341, R.drawable.u1f33e,
			R.drawable.u1f382, R.drawable.u1f381, R.drawable.u1f490, R.drawable.u1f389, R.drawable.u1f38a,
			R.drawable.u1f388, R.drawable.u1f451, R.drawable.u1f514, R.drawable.u1f3c6, R.drawable.u1f38c,
			R.drawable.u1f38d, R.drawable.u1f49d, R.drawable.u1f38e, R.drawable.u1f393, R.drawable.u1f338,
			R.drawable.u1f392, R.drawable.u1f38f, R.drawable.u1f38b, R.drawable.u1f30c, R.drawable.u1f386,
			R.drawable.u1f387, R.drawable.u1f390, R.drawable.u1f391, R.drawable.u1f3ee, R.drawable.u1f383,
			R.drawable.u1f384, R.drawable.u1f385
	};

	private static final int[] iconGroup4 =
		{ R.drawable.u1f466, R.drawable.u1f467, R.drawable.u1f468, R.drawable.u1f469, R.drawable.u1f474,
			R.drawable.u1f475, R.drawable.u1f476, R.drawable.u1f46b, R.drawable.u1f46a, R.drawable.u1f471,
			R.drawable.u1f472, R.drawable.u1f473, R.drawable.u1f482, R.drawable.u1f46e, R.drawable.u1f477,
			R.drawable.u1f470, R.drawable.u1f478, R.drawable.u1f481, R.drawable.u1f483, R.drawable.u1f46f,
			R.drawable.u1f464, R.drawable.u1f479, R.drawable.u1f47a, R.drawable.u1f47b, R.drawable.u1f47f,
			R.drawable.u1f47c, R.drawable.u1f31b, R.drawable.u1f47d, R.drawable.u1f47e, R.drawable.u1f480,
			R.drawable.u1f4a9, R.drawable.u1f5ff, R.drawable.u1f5fd, R.drawable.u1f436, R.drawable.u1f43a,
			R.drawable.u1f429, R.drawable.u1f43e, R.drawable.u1f431, R.drawable.u1f42d, R.drawable.u1f439,
			R.drawable.u1f430, R.drawable.u1f428, R.drawable.u1f43c, R.drawable.u1f43b, R.drawable.u1f42f,
			R.drawable.u1f437, R.drawable.u1f43d, R.drawable.u1f42e, R.drawable.u1f411, R.drawable.u1f434,
			R.drawable.u1f40e, R.drawable.u1f435, R.drawable.u1f412, R.drawable.u1f418, R.drawable.u1f417,
			R.drawable.u1f42b, R.drawable.u1f427, R.drawable.u1f426, R.drawable.u1f423, R.drawable.u1f424,
			R.drawable.u1f425, R.drawable.u1f414, R.drawable.u1f40d, R.drawable.u1f432, R.drawable.u1f422,
			R.drawable.u1f438, R.drawable.u1f433, R.drawable.u1f42c, R.drawable.u1f41f, R.drawable.u1f421,
			R.drawable.u1f420, R.drawable.u1f419, R.drawable.u1f41a, R.drawable.u1f40c, R.drawable.u1f41d,
			R.drawable.u1f41e, R.drawable.u1f41c, R.drawable.u1f41b
	};

	private static final int[] iconGroup5 = { R.drawable.u1f374, R.drawable.u1f37a, R.drawable.u1f37b,
			R.drawable.u1f376, R.drawable.u1f377, R.drawable.u1f378, R.drawable.u1f379, R.drawable.u1f375,
			R.drawable.u2615, R.drawable.u1f370, R.drawable.u1f366, R.drawable.u1f368, R.drawable.u1f367,
			R.drawable.u1f369, R.drawable.u1f36a, R.drawable.u1f36b, R.drawable.u1f36c, R.drawable.u1f36d,
			R.drawable.u1f36e, R.drawable.u1f36f, R.drawable.u1f361, R.drawable.u1f358, R.drawable.u1f359,
			R.drawable.u1f35a, R.drawable.u1f35e, R.drawable.u1f354, R.drawable.u1f35f, R.drawable.u1f355,
			R.drawable.u1f35b, R.drawable.u1f35d, R.drawable.u1f35c, R.drawable.u1f365, R.drawable.u1f363,
			R.drawable.u1f371, R.drawable.u1f372, R.drawable.u1f362, R.drawable.u1f356, R.drawable.u1f357,
			R.drawable.u1f364, R.drawable.u1f373, R.drawable.u1f34e, R.drawable.u1f34f, R.drawable.u1f34c,
			R.drawable.u1f353, R.drawable.u1f34a, R.drawable.u1f352, R.drawable.u1f347, R.drawable.u1f351,
			R.drawable.u1f348, R.drawable.u1f349, R.drawable.u1f34d, R.drawable.u1f345, R.drawable.u1f33d,
			R.drawable.u1f346, R.drawable.u1f344, R.drawable.u1f330, R.drawable.u1f360
	};

	private static final int[] iconGroup6 =
		{ R.drawable.u1f3e0, R.drawable.u1f3e1, R.drawable.u1f3e2, R.drawable.u1f3eb, R.drawable.u1f3e5,
			R.drawable.u1f3e3, R.drawable.u1f3e7, R.drawable.u1f3e6, R.drawable.u1f3ec, R.drawable.u1f3ea,
			R.drawable.u26ea, R.drawable.u1f492, R.drawable.u1f3e8, R.drawable.u1f3e9, R.drawable.u1f5fc,
			R.drawable.u1f3ed, R.drawable.u1f3ef, R.drawable.u1f3f0, R.drawable.u1f6b2, R.drawable.u1f697,
			R.drawable.u1f699, R.drawable.u1f68c, R.drawable.u1f683, R.drawable.u1f689, R.drawable.u1f687,
			R.drawable.u1f68f, R.drawable.u1f695, R.drawable.u1f69a, R.drawable.u1f692, R.drawable.u1f691,
			R.drawable.u1f693, R.drawable.u1f6a8, R.drawable.u26fd, R.drawable.u1f6a5, R.drawable.u1f684,
			R.drawable.u1f685, R.drawable.u1f6a2, R.drawable.u26f5, R.drawable.u2693, R.drawable.u2708,
			R.drawable.u1f680, R.drawable.u26fa, R.drawable.u1f3a0, R.drawable.u1f3a1, R.drawable.u1f3a2,
			R.drawable.u1f3aa, R.drawable.u26f2, R.drawable.u1f6a7, R.drawable.u1f6aa, R.drawable.u1f6c0,
			R.drawable.u1f6bd, R.drawable.u1f489, R.drawable.u1f48a, R.drawable.u1f4ea, R.drawable.u1f4eb,
			R.drawable.u1f4ee, R.drawable.u1f4f0
	};

	private static final int[] iconGroup7 =
		{ R.drawable.u1f4f1, R.drawable.u1f4f2, R.drawable.u2709, R.drawable.u1f4e7, R.drawable.u1f4e8,
			R.drawable.u1f4e9, R.drawable.u1f48c, R.drawable.u260e, R.drawable.u1f4de, R.drawable.u1f4e0,
			R.drawable.u1f4df, R.drawable.u1f4bb, R.drawable.u1f4fa, R.drawable.u1f4fb, R.drawable.u1f4bf,
			R.drawable.u1f4c0, R.drawable.u1f4bd, R.drawable.u1f4fc, R.drawable.u1f4be, R.drawable.u1f50b,
			R.drawable.u1f50c, R.drawable.u1f4e1, R.drawable.u1f50a, R.drawable.u1f4e2, R.drawable.u1f4e3,
			R.drawable.u1f526, R.drawable.u1f50d, R.drawable.u1f50e, R.drawable.u231a, R.drawable.u23f0,
			R.drawable.u23f3, R.drawable.u231b, R.drawable.u1f511, R.drawable.u1f512, R.drawable.u1f513,
			R.drawable.u1f510, R.drawable.u1f50f, R.drawable.u2712, R.drawable.u270f, R.drawable.u2702,
			R.drawable.u1f4ce, R.drawable.u1f4cd, R.drawable.u1f4cc, R.drawable.u1f4cf, R.drawable.u1f4d0,
			R.drawable.u1f4c7, R.drawable.u1f4d1, R.drawable.u1f516, R.drawable.u1f4db, R.drawable.u1f4d6,
			R.drawable.u1f4d7, R.drawable.u1f4d8, R.drawable.u1f4d9, R.drawable.u1f4d5, R.drawable.u1f4da,
			R.drawable.u1f4dd, R.drawable.u1f4d3, R.drawable.u1f4d4, R.drawable.u1f4d2, R.drawable.u1f4c3,
			R.drawable.u1f4c4, R.drawable.u1f4dc, R.drawable.u1f4ac, R.drawable.u1f4c5, R.drawable.u1f4c6,
			R.drawable.u1f4cb, R.drawable.u1f4c2, R.drawable.u1f4c1, R.drawable.u1f4e5, R.drawable.u1f4e4,
			R.drawable.u1f4e6, R.drawable.u1f527, R.drawable.u1f529, R.drawable.u1f528, R.drawable.u1f52b,
			R.drawable.u1f4a3, R.drawable.u1f525, R.drawable.u1f52a, R.drawable.u1f6a9, R.drawable.u1f4b0,
			R.drawable.u1f4b9, R.drawable.u1f4b1, R.drawable.u1f4b2, R.drawable.u1f4b3, R.drawable.u1f4b4,
			R.drawable.u1f4b5, R.drawable.u1f4b8, R.drawable.u1f3ab, R.drawable.u1f4ba, R.drawable.u1f55b,
			R.drawable.u1f550, R.drawable.u1f551, R.drawable.u1f552, R.drawable.u1f553, R.drawable.u1f554,
			R.drawable.u1f555, R.drawable.u1f556, R.drawable.u1f557, R.drawable.u1f558, R.drawable.u1f559,
			R.drawable.u1f55a
	};

	private static final int[] iconGroup8 =
		{ R.drawable.u1f3a9, R.drawable.u1f452, R.drawable.u1f45f, R.drawable.u1f45e, R.drawable.u1f461,
			R.drawable.u1f460, R.drawable.u1f462, R.drawable.u1f455, R.drawable.u1f454, R.drawable.u1f45a,
			R.drawable.u1f457, R.drawable.u1f3bd, R.drawable.u1f456, R.drawable.u1f458, R.drawable.u1f459,
			R.drawable.u1f4bc, R.drawable.u1f45c, R.drawable.u1f45b, R.drawable.u1f45d, R.drawable.u1f302,
			R.drawable.u1f453, R.drawable.u1f380, R.drawable.u1f484, R.drawable.u1f485, R.drawable.u1f52e,
			R.drawable.u1f487, R.drawable.u1f488, R.drawable.u1f486, R.drawable.u1f48d, R.drawable.u1f48e,
			R.drawable.u1f3a7, R.drawable.u1f3a4, R.drawable.u1f3b9, R.drawable.u1f3b8, R.drawable.u1f3bb,
			R.drawable.u1f3ba, R.drawable.u1f3b7, R.drawable.u1f3a6, R.drawable.u1f3ac, R.drawable.u1f3a5,
			R.drawable.u1f4f9, R.drawable.u1f4f7, R.drawable.u1f3ae, R.drawable.u1f3af, R.drawable.u1f3b0,
			R.drawable.u1f3b2, R.drawable.u1f004, R.drawable.u1f0cf, R.drawable.u1f3b4, R.drawable.u1f3b1,
			R.drawable.u1f3b3, R.drawable.u1f3a8, R.drawable.u1f3ad, R.drawable.u1f3c8, R.drawable.u1f3c0,
			R.drawable.u26bd, R.drawable.u26be, R.drawable.u1f3be, R.drawable.u26f3, R.drawable.u1f3bf,
			R.drawable.u1f3c2, R.drawable.u1f3ca, R.drawable.u1f3c4, R.drawable.u1f3a3, R.drawable.u1f6a4,
			R.drawable.u1f3c1
	};

	private static final int[] iconGroup9 =
		{ R.drawable.u2934, R.drawable.u2935, R.drawable.u1f446, R.drawable.u1f447, R.drawable.u1f448,
			R.drawable.u1f449, R.drawable.u2196, R.drawable.u2197, R.drawable.u2198, R.drawable.u2199,
			R.drawable.u2194, R.drawable.u2195, R.drawable.u21a9, R.drawable.u21aa, R.drawable.u1f503,
			R.drawable.u2b06, R.drawable.u2b07, R.drawable.u27a1, R.drawable.u2b05, R.drawable.u25c0,
			R.drawable.u25b6, R.drawable.u1f53a, R.drawable.u1f53b, R.drawable.u1f53c, R.drawable.u1f53d,
			R.drawable.u23ea, R.drawable.u23e9, R.drawable.u23eb, R.drawable.u23ec, R.drawable.u1f51d,
			R.drawable.u1f51a, R.drawable.u1f519, R.drawable.u1f51b, R.drawable.u1f51c, R.drawable.u1f197,
			R.drawable.u1f196, R.drawable.u1f195, R.drawable.u1f199, R.drawable.u1f192, R.drawable.u1f193,
			R.drawable.u1f191, R.drawable.u1f198, R.drawable.u1f19a, R.drawable.u1f194, R.drawable.u1f201,
			R.drawable.u1f22f, R.drawable.u1f233, R.drawable.u1f235, R.drawable.u1f234, R.drawable.u1f232,
			R.drawable.u1f250, R.drawable.u1f239, R.drawable.u1f23a, R.drawable.u1f236, R.drawable.u1f21a,
			R.drawable.u1f237, R.drawable.u1f238, R.drawable.u1f202, R.drawable.u1f251, R.drawable.u3299,
			R.drawable.u3297, R.drawable.u24c2, R.drawable.u2139, R.drawable.u1f17f, R.drawable.u1f6bb,
			R.drawable.u1f6b9, R.drawable.u1f6ba, R.drawable.u1f6bc, R.drawable.u1f6be, R.drawable.u267f,
			R.drawable.u1f6ac, R.drawable.u1f6ad, R.drawable.u1f6ab, R.drawable.u1f51e, R.drawable.u26d4,
			R.drawable.u1f4ae, R.drawable.u1f4af, R.drawable.u2660, R.drawable.u2665, R.drawable.u2663,
			R.drawable.u2666, R.drawable.u1f4f6, R.drawable.u1f4f3, R.drawable.u1f4f4, R.drawable.u27bf,
			R.drawable.u2611, R.drawable.u2714, R.drawable.u2705, R.drawable.u274e, R.drawable.u274c,
			R.drawable.u2b55, R.drawable.u2795, R.drawable.u2796, R.drawable.u2716, R.drawable.u2797,
			R.drawable.u2668, R.drawable.u26a0, R.drawable.u1f530, R.drawable.u267b, R.drawable.u1f531,
			R.drawable.u1f517, R.drawable.u1f3bc, R.drawable.u303d, R.drawable.u27b0, R.drawable.u3030,
			R.drawable.u1f4ca, R.drawable.u1f4c8, R.drawable.u1f4c9, R.drawable.u1f170, R.drawable.u1f171,
			R.drawable.u1f18e, R.drawable.u1f17e, R.drawable.u2648, R.drawable.u2649, R.drawable.u264a,
			R.drawable.u264b, R.drawable.u264c, R.drawable.u264d, R.drawable.u264e, R.drawable.u264f,
			R.drawable.u2650, R.drawable.u2651, R.drawable.u2652, R.drawable.u2653, R.drawable.u26ce,
			R.drawable.u1f52f, R.drawable.u1f522, R.drawable.u1f523, R.drawable.u1f520, R.drawable.u1f521,
			R.drawable.u1f524, R.drawable.u00a9, R.drawable.u00ae, R.drawable.u2122, R.drawable.u2734,
			R.drawable.u2747, R.drawable.u2733, R.drawable.u1f4a0, R.drawable.u1f49f, R.drawable.u1f532,
			R.drawable.u1f533, R.drawable.u2b1b, R.drawable.u2b1c, R.drawable.u25fc, R.drawable.u25fb,
			R.drawable.u25fe, R.drawable.u25fd, R.drawable.u25aa, R.drawable.u25ab, R.drawable.u1f534,
			R.drawable.u1f535, R.drawable.u26ab, R.drawable.u26aa, R.drawable.u1f518, R.drawable.u1f536,
			R.drawable.u1f537, R.drawable.u1f538, R.drawable.u1f539,
			R.drawable.u1f1ef_u1f1f5, R.drawable.u1f1fa_u1f1f8, R.drawable.u1f1eb_u1f1f7,
			R.drawable.u1f1e9_u1f1ea, R.drawable.u1f1ee_u1f1f9, R.drawable.u1f1ec_u1f1e7,
			R.drawable.u1f1ea_u1f1f8, R.drawable.u1f1f7_u1f1fa, R.drawable.u1f1e8_u1f1f3,
			R.drawable.u1f1f0_u1f1f7,
			R.drawable.u1f1e6, R.drawable.u1f1e7, R.drawable.u1f1e8, R.drawable.u1f1e9, R.drawable.u1f1ea,
			R.drawable.u1f1eb, R.drawable.u1f1ec, R.drawable.u1f1ed, R.drawable.u1f1ee, R.drawable.u1f1ef,
			R.drawable.u1f1f0, R.drawable.u1f1f1, R.drawable.u1f1f2, R.drawable.u1f1f3, R.drawable.u1f1f4,
			R.drawable.u1f1f5, R.drawable.u1f1f6, R.drawable.u1f1f7, R.drawable.u1f1f8, R.drawable.u1f1f9,
			R.drawable.u1f1fa, R.drawable.u1f1fb, R.drawable.u1f1fc, R.drawable.u1f1fd, R.drawable.u1f1fe,
			R.drawable.u1f1ff,
			R.drawable.u0023_u20e3, R.drawable.u0031_u20e3, R.drawable.u0032_u20e3, R.drawable.u0033_u20e3,
			R.drawable.u0034_u20e3, R.drawable.u0035_u20e3, R.drawable.u0036_u20e3, R.drawable.u0037_u20e3,
			R.drawable.u0038_u20e3, R.drawable.u0039_u20e3, R.drawable.u0030_u20e3, R.drawable.u1f51f
	};

	/**
	 * Index 0 is the empty slot. For group 0, getCarrierIconIds returns these rows directly as
	 * picker drawables.
	 */
	private static final int[][] iconGroups =
		{ new int[0], iconGroup1, iconGroup2, iconGroup3, iconGroup4, iconGroup5,
			iconGroup6, iconGroup7, iconGroup8, iconGroup9 };

	/**
	 * Drawable ids, in the order of {@link #allEmojis}
	 */
	private static final int[] allIconIds;
	static {
		// emojiIconIds is filled only if this total equals allEmojis.length.
		allIconIds = new int[iconGroup1.length + iconGroup2.length + iconGroup3.length
				+ iconGroup4.length + iconGroup5.length + iconGroup6.length
				+ iconGroup7.length + iconGroup8.length + iconGroup9.length];

		int i = 0;
		for (int[] list : iconGroups) {
			for (int text : list) {
				allIconIds[i++] = text;
			}
		}
	}

	// Google PUA code points matching the Unicode lists by position; 0xF0000 marks no counterpart
	private static final int[] carrierCodeGroup1 =
		{ 1041206, 1041205, 1041200, 1041208, 1041202, 1041201, 1041203, 1041204, 1041214, 1041197,
			1041196, 1041191, 1041223, 1041193, 1041194, 1041195, 1041209, 1041210, 1041220, 1041221, 1041189,
			1041187, 1041212, 1041215, 1041185, 1041222, 1041188, 1041186, 1041211, 1041217, 1041184, 1041213,
			1041192, 1041216, 1041219, 1041190, 1041218, 1041198, 1041199, 1041233, 1041234, 1041239, 1041242,
			1041241, 1041235, 1041224, 1041225, 1041226, 1041227, 1041228, 1041229, 1041230, 1041231, 1041232,
			1041236, 1041237, 1041238 };

	/**
	 * Decimal code points for the second category. As in the first group, position i belongs to
	 * the emoji at the same position of feelingEmojiList.
	 */
	private static final int[] carrierCodeGroup2 =
		{ 1042451, 1042452, 1043204, 1043211, 1043206, 1043209, 1043210, 1043205, 1043212, 1043213,
			1043214, 1043215, 1043216, 1043217, 1043218, 1043224, 1043219, 1043220, 1043221, 1043222, 1043305,
			1043304, 1043306, 1043296, 1043295, 1040784, 1040785, 1040786, 1040787, 1042467, 1040788, 1043347,
			1043348, 1043349, 1043350, 1043351, 1043360, 1043352, 1043357, 1043359, 1043358, 1043361, 1041240,
			1041243, 1043294, 1042393, 1042416, 1041747, 1043293, 1043291, 1043292, 1043290, 1043287, 1043289,
			1043286, 1042473, 1042471 };

	private static final int[] carrierCodeGroup3 =
		{ 1040384, 1040385, 1040399, 1040386, 1040387, 1040398, 1040397, 1040388, 1040389, 1040390,
			1040393, 1040394, 1040395, 1040396, 1040392, 1040400, 1040440, 1040442, 1040441, 1041607, 1041603,
			1040401, 1040402, 1040403, 1040404, 1040405, 1040446, 1040444, 1040462, 1040461, 1040445, 1040449,
			1040453, 1040454, 1040455, 1040456, 1040451, 1040450, 1040447, 1040457, 1041681, 1041680, 1042472,
			1041687, 1041696, 1041686, 1041617, 1041650, 1042395, 1041684, 1041688, 1043223, 1041689, 1041690,
			1040448, 1041691, 1041692, 1041697, 1040443, 1041685, 1041693, 1041694, 1040407, 1041602, 1041695,
			1041682, 1041683 };

	private static final int[] carrierCodeGroup4 =
		{ 1040795, 1040796, 1040797, 1040798, 1040807, 1040808, 1040809, 1040800, 1040799, 1040804,
			1040805, 1040806, 1040821, 1040801, 1040810, 1040803, 1040811, 1040820, 1040822, 1040802, 1040794,
			1040812, 1040813, 1040814, 1040818, 1040815, 1040406, 1040816, 1040817, 1040819, 1041652, 1041608,
			1041606, 1040823, 1040848, 1040856, 1040859, 1040824, 1040834, 1040842, 1040850, 1040845, 1040863,
			1040833, 1040832, 1040831, 1040864, 1040849, 1040847, 1040830, 1042396, 1040836, 1040846, 1040844,
			1040853, 1040854, 1040828, 1040840, 1040861, 1040826, 1040827, 1040852, 1040851, 1040862, 1040860,
			1040855, 1040835, 1040839, 1040829, 1040857, 1040841, 1040837, 1040838, 1040825, 1040865, 1040866,
			1040858, 1040843 };

	private static final int[] carrierCodeGroup5 =
		{ 1042816, 1042819, 1042823, 1042821, 1042822, 1042818, 1042824, 1042820, 1042817, 1042786,
			1042790, 1042807, 1042801, 1042808, 1042809, 1042810, 1042811, 1042812, 1042813, 1042814, 1042792,
			1042793, 1042785, 1042794, 1042788, 1042784, 1042791, 1042805, 1042796, 1042795, 1042787, 1042803,
			1042798, 1042799, 1042800, 1042797, 1042802, 1042806, 1042815, 1042789, 1040465, 1040475, 1040464,
			1040467, 1040466, 1040463, 1040473, 1040474, 1040471, 1040468, 1040472, 1040469, 1040458, 1040470,
			1040459, 1040460, 1042804 };

	private static final int[] carrierCodeGroup6 =
		{ 1041584, 1041585, 1041586, 1041594, 1041588, 1041587, 1041590, 1041589, 1041597, 1041593,
			1041595, 1042474, 1041591, 1041592, 1041604, 1041600, 1041598, 1041599, 1042411, 1042404, 1042405,
			1042406, 1042399, 1042412, 1042400, 1042407, 1042415, 1042417, 1042418, 1042419, 1042420, 1042425,
			1042421, 1042423, 1042402, 1042403, 1042408, 1042410, 1041601, 1042409, 1042413, 1042427, 1042428,
			1042429, 1042430, 1042438, 1041596, 1042424, 1041651, 1041669, 1041671, 1041673, 1041674, 1041708,
			1041709, 1041710, 1042466 };

	private static final int[] carrierCodeGroup7 =
		{ 1041701, 1041702, 1041705, 1043346, 1041706, 1041707, 1042468, 1041699, 1041700, 1041704,
			1041698, 1041720, 1042460, 1042463, 1042461, 1042462, 1041724, 1042464, 1041725, 1041660, 1041662,
			1041713, 1042465, 1041711, 1041712, 1041659, 1043333, 1043341, 1040413, 1040426, 1040411, 1040412,
			1043330, 1043334, 1043335, 1043338, 1043344, 1041718, 1041721, 1041726, 1041722, 1041727, 1041742,
			1041744, 1041745, 1041741, 1041746, 1043343, 1041668, 1041734, 1041663, 1041664, 1041665, 1041666,
			1041667, 1041703, 1041733, 1041735, 1041743, 1041728, 1041729, 1041661, 1041714, 1041730, 1041737,
			1041736, 1041732, 1041731, 1041716, 1041715, 1041717, 1041609, 1041611, 1041610, 1041653, 1043288,
			1041654, 1041658, 1043234, 1041629, 1041631, 1041630, 1041632, 1041633, 1041634, 1041635, 1041636,
			1042439, 1041719, 1040425, 1040414, 1040415, 1040416, 1040417, 1040418, 1040419, 1040420, 1040421,
			1040422, 1040423, 1040424 };

	private static final int[] carrierCodeGroup8 =
		{ 1042437, 1041620, 1041613, 1041612, 1041623, 1041622, 1041624, 1041615, 1041619, 1041627,
			1041621, 1042384, 1041616, 1041625, 1041626, 1041723, 1041648, 1041628, 1041649, 1040391, 1041614,
			1041679, 1040789, 1040790, 1041655, 1040792, 1040793, 1040791, 1042469, 1042470, 1042435, 1042432,
			1042455, 1042454, 1042457, 1042456, 1042453, 1042434, 1042440, 1042433, 1041657, 1041647, 1042442,
			1042444, 1042445, 1042447, 1042443, 1042450, 1042449, 1042446, 1042448, 1042436, 1042441, 1042397,
			1042390, 1042388, 1042385, 1042387, 1042386, 1042389, 1042392, 1042398, 1042394, 1042431, 1042414,
			1042391 };

	/**
	 * Each 983040 entry equals 0xF0000, the no-counterpart marker, so those positions add nothing
	 * to codeToEmoji.
	 */
	private static final int[] carrierCodeGroup9 =
		{ 1043188, 1043189, 1043353, 1043354, 1043355, 1043356, 1043186, 1043184, 1043185, 1043187,
			1043190, 1043191, 1043331, 1043336, 1043345, 1043192, 1043193, 1043194, 1043195, 1043197, 1043196,
			1043320, 1043321, 1043201, 1043200, 1043199, 1043198, 1043203, 1043202, 1043266, 1040410, 1043342,
			1040409, 1040408, 1043239, 1043240, 1043254, 1043255, 1043256, 1043233, 1043332, 1043279, 1043250,
			1043329, 1043236, 1043264, 1043247, 1043249, 1043248, 1043246, 1043261, 1043262, 1043265, 1043257,
			1043258, 1043259, 1043260, 1043263, 1043280, 1043243, 1043267, 1042401, 1043271, 1042422, 1041670,
			1043251, 1043252, 1043253, 1041672, 1043232, 1043230, 1043231, 1043272, 1043237, 1043238, 1043322,
			1043323, 1043227, 1043226, 1043229, 1043228, 1042488, 1042489, 1042490, 1042475, 1043339, 1043273,
			1043274, 1043270, 1043269, 1043268, 1043281, 1043282, 1043283, 1043284, 1042426, 1043235, 1040452,
			1043244, 1041618, 1043275, 1042458, 1042459, 1043208, 1043207, 1041738, 1041739, 1041740, 1041675,
			1041676, 1041677, 1041678, 1040427, 1040428, 1040429, 1040430, 1040431, 1040432, 1040433, 1040434,
			1040435, 1040436, 1040437, 1040438, 1040439, 1041656, 1043326, 1043327, 1043324, 1043325, 1043328,
			1043241, 1043245, 1043242, 1043297, 1043319, 1043298, 1043285, 1043225, 1043300, 1043303, 1043308,
			1043307, 1043314, 1043313, 1043312, 1043311, 1043310, 1043309, 1043299, 1043300, 1043302, 1043301,
			1043340, 1043315, 1043316, 1043317, 1043318, 1041637, 1041638, 1041639, 1041640, 1041641, 1041642,
			1041643, 1041644, 1041645, 1041646, 983040, 983040, 983040, 983040, 983040, 983040, 983040, 983040,
			983040, 983040, 983040, 983040, 983040, 983040, 983040, 983040, 983040, 983040, 983040, 983040, 983040,
			983040, 983040, 983040, 983040, 983040, 1042476, 1042478, 1042479, 1042480, 1042481, 1042482, 1042483,
			1042484, 1042485, 1042486, 1042487, 1042491 };

	private static final int[][] carrierCodeGroups =
		{ new int[0], carrierCodeGroup1, carrierCodeGroup2, carrierCodeGroup3,
			carrierCodeGroup4, carrierCodeGroup5, carrierCodeGroup6, carrierCodeGroup7,
			carrierCodeGroup8, carrierCodeGroup9 };

	/**
	 * Flattened code points in allEmojis order; only the codeToEmoji builder reads them.
	 */
	private static final int[] allCarrierCodes;
	static {
		allCarrierCodes = new int[carrierCodeGroup1.length + carrierCodeGroup2.length
				+ carrierCodeGroup3.length + carrierCodeGroup4.length
				+ carrierCodeGroup5.length + carrierCodeGroup6.length
				+ carrierCodeGroup7.length + carrierCodeGroup8.length
				+ carrierCodeGroup9.length];

		int i = 0;
		for (int[] list : carrierCodeGroups) {
			for (int text : list) {
				allCarrierCodes[i++] = text;
			}
		}
	}

	/**
	 * Maps a Unicode emoji to its carrier char. Positions whose carrier text is a single space map
	 * to a space, so encodeCarrierText turns such an emoji into a blank. For a Unicode key listed
	 * twice, HashMap.put keeps the later position.
	 */
	private static final HashMap<String, String> unicodeToCarrier;
	static {
		unicodeToCarrier = new HashMap<String, String>();
		// A length mismatch leaves the map empty rather than pairing the wrong entries, and
		// encodeCarrierText then maps nothing.
		if (allEmojis.length == allCarrierTexts.length) {
			for (int i = 0; i < allEmojis.length; i++) {
				unicodeToCarrier.put(allEmojis[i], allCarrierTexts[i]);
			}
		}
	}

	private static final HashMap<String, String> carrierToUnicode;
	static {
		carrierToUnicode = new HashMap<String, String>();
		if (allEmojis.length == allCarrierTexts.length) {
			for (int i = 0; i < allEmojis.length; i++) {
				// Blank placeholders are skipped because replacePictogramText looks up every
				// single char. A space key would turn every ordinary space of decoded text into an
				// emoji.
				if (!TextUtils.equals(" ", allCarrierTexts[i])) {
					carrierToUnicode.put(allCarrierTexts[i], allEmojis[i]);
				}
			}
		}
	}

	/**
	 * KEY: Unicode emoji
	 * 
	 * VALUE: drawable id of its icon
	 */
	public static final HashMap<String, Integer> emojiIconIds;
	static {
		// Public, and the same object that getCarrierMap returns. getPictogramItems and
		// refreshGroupCache look up drawable ids here by Unicode text.
		emojiIconIds = new HashMap<String, Integer>();
		if (allEmojis.length == allIconIds.length) {
			for (int i = 0; i < allEmojis.length; i++) {
				emojiIconIds.put(allEmojis[i], allIconIds[i]);
			}
		}
	}

	/**
	 * Maps a Google code point to a Unicode emoji; surrogatePairToPictogram reads it.
	 * SparseArray.put overwrites, so a code listed twice resolves to its later position, and the
	 * puts after the loop replace whatever the loop stored.
	 */
	private static final SparseArray<String> codeToEmoji;
	static {
		codeToEmoji = new SparseArray<String>();
		// Same length guard as the other maps. On a mismatch no table code is mapped, but the
		// extra codes below are still put.
		if (allCarrierCodes.length == allEmojis.length) {
			for (int i = 0; i < allCarrierCodes.length; i++) {
				int code = allCarrierCodes[i];
				// 0xF0000 is the no-counterpart marker of the code tables.
				if (0xF0000 != code) {
					codeToEmoji.put(code, allEmojis[i]);
				}
			}
		}
		// Adds one code that has no slot in the tables, mapped to the same string as
		// faceEmojiList[0]. It is put after the loop, so it wins over any table entry.
		codeToEmoji.put(1041207, "\u263a");
		// On these two models seven codes are remapped. Being put last, they replace the values
		// from the table loop.
		if (MessageUtil.isModel101F() || MessageUtil.isModel301F()) {
			codeToEmoji.put(1041192, "\ud83d\ude01");
			codeToEmoji.put(1041186, "\ud83d\ude35");
			codeToEmoji.put(1043217, "\ud83d\udc93");
			codeToEmoji.put(1043213, "\ud83d\udc97");
			codeToEmoji.put(1041708, "\ud83d\udceb");
			codeToEmoji.put(1041709, "\ud83d\udcea");
			codeToEmoji.put(1043300, "\ud83d\udd32");
		}
	}

	/**
	 * Bytes kept free under the attachment size limit when isSmallGifFile accepts a deco picture.
	 */
	public static int gifSizeReserve = 159;
	/**
	 * Largest size in bytes, 30 KiB, for a GIF pictogram. Files are checked by length, assets by
	 * InputStream.available().
	 */
	private static int maxGifBytes = 30720;
	/**
	 * Required width and height in pixels of a GIF pictogram; isGifAssetWithinLimit demands an
	 * exact match on both.
	 */
	public static int gifDimension = 20;
	/**
	 * Most frames a GIF pictogram may have.
	 */
	private static int maxGifFrames = 20;

	// Characters that may start a sequence longer than one char
	private static final Character[] triggerChars =
		{ '\ud83d', '\ud83c', '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '#' };
	/**
	 * First char of every emoji. For surrogate-pair emoji this is the high surrogate, so one
	 * lookup cheaply rejects most ordinary text.
	 */
	private static final HashSet<Character> emojiFirstChars;
	/**
	 * Chars at which an emoji key may run past one char. Any other emoji first char stands alone
	 * as a one-char key.
	 */
	private static final HashSet<Character> triggerCharSet;
	static {
		emojiFirstChars = new HashSet<Character>();
		triggerCharSet = new HashSet<Character>();
		// Every allEmojis entry is a non-empty literal, so charAt(0) cannot throw here.
		for (int i = 0; i < allEmojis.length; i++) {
			emojiFirstChars.add(allEmojis[i].charAt(0));
		}
		for (int i = 0; i < triggerChars.length; i++) {
			triggerCharSet.add(triggerChars[i]);
		}
	}

	/**
	 * Converts a surrogate pair in the Google private use area to a Unicode emoji.
	 * 
	 * @param high High surrogate
	 * @param low Low surrogate
	 * @return The emoji if the code point is known, else null.
	 */
	public static String surrogatePairToPictogram(char high, char low) {
		// Only the first char is tested. A non-surrogate first char returns null, which lets
		// toPictogramSpans probe every position of a text.
		if (Character.isHighSurrogate(high)) {
			String emoji = null;
			// Standard surrogate decoding takes ten bits from each half and adds 0x10000. For
			// example, high 0xDB80 and low 0xDC00 give 0x380 << 10 = 0xE0000, plus 0, plus 0x10000
			// = 0xF0000. That is the no-counterpart marker, which is never a key, so null comes
			// back.
			int code = (char) (high - Character.MIN_HIGH_SURROGATE) & 0x3ff;
			code <<= 10;
			code += ((char) (low - Character.MIN_LOW_SURROGATE) & 0x3ff);
			code += 0x10000;

			emoji = codeToEmoji.get(code);
			// Debug trace only; the result is the same whether or not logging is on.
			if (Log.isLoggable("Pictograms", Log.DEBUG)) {
				if (!TextUtils.isEmpty(emoji)) {
					Log.d("Pictograms", "Input Google PUA code is: " + Integer.toHexString(code));

					// Integer.toHexString of a negative byte gives eight digits, so only the last
					// two are kept, and a one-digit value gets a leading zero. Byte 0x0a prints as
					// 0a; byte 0xf0, which is -16, gives fffffff0 and prints as f0.
					byte[] utf8Bytes = emoji.getBytes();
					StringBuilder sb = new StringBuilder();
					String byteStr;
					for (byte b : utf8Bytes) {
						byteStr = Integer.toHexString(b);
						if (!TextUtils.isEmpty(byteStr)) {
							sb.append((1 == byteStr.length()) ? "0" + byteStr : byteStr.substring(
									byteStr.length() - 2));
						}
					}
					Log.d("Pictograms", "Convert to unicode is: " + sb.toString());
				}
			}

			return emoji;
		} else {
			return null;
		}
	}

	/**
	 * Returns 0 when the history table already has rows for the group. Otherwise it returns 1,
	 * except for groups 2 and 3, which give 1 only when curSize is positive. A null cursor counts
	 * as no rows. For example, group 2 with no rows and curSize 0 gives 0, and group 5 with no
	 * rows gives 1.
	 */
	public static int countGroupRecords(Context context, int groupId, int curSize) {
		String selection = "group_id=" + groupId;
		Cursor cursor = ContentHelper.query(context, context.getContentResolver(),
				RecentPictograms.contentUri, new String[] {
					"icon_id"
				}, selection, null, null);
		if (null != cursor) {
			try {
				int existCount = cursor.getCount();
				if (existCount > 0) {
					return 0;
				}
			} finally {
				// Closed in finally, so the early return of 0 still releases the cursor.
				cursor.close();
			}
		}

		// Deco and MyPic
		if (2 == groupId || 3 == groupId) {
			return (curSize > 0) ? 1 : 0;
		}

		// Pictogram
		return 1;
	}

	/**
	 * Runs on the shared thread pool, not the serial executor, so several loads may run at once;
	 * they share the caches, which are read and written under myPictogramLock. The caller can use
	 * the returned task to cancel it or to request a refresh.
	 */
	public static AsyncTask<Void, Void, Void> startMyPictogramLoad(Context context, int groupId,
			PictogramLoadListener listener) {
		MyPictogramLoadTask task = new MyPictogramLoadTask(context, listener, groupId);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return task;
	}

	/**
	 * Same as startMyPictogramLoad, for deco pictures under decoLock.
	 */
	public static AsyncTask<Void, Void, Void> startDecoLoad(Context context, int groupId,
			DecoLoadListener listener) {
		DecoLoadTask task = new DecoLoadTask(context, listener, groupId);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return task;
	}

	/**
	 * Silent variant: the category cache is dropped first, and the listener gets one list when the
	 * load ends.
	 */
	public static AsyncTask<Void, Void, Void> startSilentDecoLoad(Context context, int groupId,
			DecoLoadListener listener) {
		SilentDecoLoadTask task = new SilentDecoLoadTask(context, listener, groupId);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return task;
	}

	/**
	 * Silent variant of the pictogram load; category loads rescan from disk and publish once at
	 * the end.
	 */
	public static AsyncTask<Void, Void, Void> startSilentMyPictogramLoad(Context context,
			int groupId, PictogramLoadListener listener) {
		SilentMyPictogramLoadTask task = new SilentMyPictogramLoadTask(context, listener, groupId);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return task;
	}

	/**
	 * For carrierIndex 0 the items come from history through refreshGroupCache; otherwise they
	 * come from the fixed tables for that index. Each item is a map with keys icon and text. In
	 * group 1 the icon is looked up from the text in emojiIconIds and can be null for an unknown
	 * text; other groups take iconIds[i] at the same index.
	 */
	public static List<Map<String, ?>> getPictogramItems(Context context, int groupId,
			int carrierIndex) {
		int length;
		final int[] iconIds;
		final String[] texts;
		if (carrierIndex == 0) {
			// Writes the shared currentIconIds and currentTexts, which are copied into locals
			// right after so the loop uses one consistent pair.
			refreshGroupCache(context, groupId);
			iconIds = currentIconIds;
			texts = currentTexts;
			length = texts.length;
		} else {
			iconIds = getCarrierIconIds(groupId, carrierIndex);
			texts = getCarrierTexts(context, groupId, carrierIndex);
			length = texts.length;
		}
		List<Map<String, ?>> pictograms = new ArrayList<Map<String, ?>>();
		// The loop runs over texts.length, so extra entries in iconIds are ignored.
		for (int i = 0; i < length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("icon",
					(groupId == 1) ? emojiIconIds.get(texts[i]) : (iconIds != null ? iconIds[i]
							: null));
			map.put("text", texts[i]);
			pictograms.add(map);
		}

		return pictograms;
	}

	/**
	 * Group 0 gets the drawables of the picker category; every other group gets an empty array.
	 */
	private static int[] getCarrierIconIds(int groupId, int carrierIndex) {
		if (groupId == 0) {
			return iconGroups[carrierIndex];
		} else {
			return EMPTY_INT_ARRAY;
		}
	}

	/**
	 * Group 0 uses the full picker lists and any other group the smaller emojiGroups lists.
	 * carrierIndex must lie between 0 and 9, or the array access throws.
	 */
	private static String[] getCarrierTexts(Context context, int groupId, int carrierIndex) {
		if (groupId == 0) {
			return categoryEmojis[carrierIndex];
		} else {
			return emojiGroups[carrierIndex];
		}
	}
	
    /**
     * The selection is built by concatenating the integer, and rows come newest first by
     * last_used_time. For group 0, rows of group 1 are included, and a GROUP BY on icon_text is
     * carried inside the selection string, so one row per icon_text comes back.
     */
    private static Cursor queryGroupCursor(Context context, int groupId) {
        String selection = "group_id=" + groupId;
		if (groupId == 0) {
			selection = selection + " OR group_id=1 GROUP BY icon_text";
		}

		return ContentHelper.query(context, context.getContentResolver(),
				RecentPictograms.contentUri, DB_PROJECTION, selection, null,
				"last_used_time DESC");
    }
    
    /**
     * Loads picture pictograms for one group. Group 0 reads the recent-use history stored as group
     * 2 rows; any other value is a category index into DecoreImageManager. Partial lists reach the
     * listener through publishProgress. A refresh request ends the current pass by throwing
     * CancelledException, and a new pass then starts.
     */
    public static class MyPictogramLoadTask extends AsyncTask<Void, Void, Void> {
        private int group;
        private Context context;
        private DecoreImageManager manager;
        /**
         * Latest list to hand out. It is set on the worker thread and read in onProgressUpdate on
         * the main thread.
         */
        private List<Map<String, ?>> results;
        /**
         * Lower-cased file names already accepted, so a same-named file in a later directory is
         * skipped.
         */
        private HashSet<String> seenNames;
        PictogramLoadListener listener;
        /**
         * Written by setRefreshRequested from another thread and checked between files; volatile
         * makes the change visible to the worker.
         */
        public volatile boolean refreshRequested;
        /**
         * Set when the pass loop decides that no further pass is needed.
         */
        public boolean finished;
        /**
         * False in SilentMyPictogramLoadTask: category loads then drop their cache first and
         * publish only once, at the end.
         */
        protected boolean publishEnabled;

        public MyPictogramLoadTask(Context context, PictogramLoadListener listener, int groupId) {
            this.context = context;
            this.listener = listener;
            this.group = groupId;
            this.manager = DecoreImageManager.getInstance(context);
            this.seenNames = new HashSet<String>();
            this.publishEnabled = true;
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            // Each pass reruns the whole load. The finally decides under the listener's monitor
            // whether another pass starts. A caller that holds the same monitor while it reads
            // finished and calls setRefreshRequested therefore cannot slip a request in after the
            // decision to stop.
            do {
                try {
                    if (group == 0) {
                        loadMyPictograms();
                    } else {
                        loadGroup(group);
                    }
                } catch (DecoreImageManager2.CancelledException e) {
                    // Need to refresh
                    MailLog.logDebug("DecoreImageManager", "Need refresh my pic again");
                } finally {
                    synchronized (listener) {
                        if (refreshRequested) {
                            MailLog.logDebug("DecoreImageManager", "Refresh my pic again");
                            refreshRequested = false;
                        } else {
                            finished = true;
                        }
                    }                        
                }
            } while (!finished);
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after the last pass. AsyncTask does not call it for a
            // cancelled task, so onPictogramLoadFailed does not fire then.
            listener.onPictogramLoadFailed(group);
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
			// Nothing is delivered after cancel. The listener also gets this task, so it can tell
			// which load a list came from.
			if (!isCancelled()) {
				listener.onPictogramListLoaded(results, group, this);
			}
        }
        
        public void setRefreshRequested(boolean requested) {
            this.refreshRequested = requested;
        }

        /**
         * Loads the recent history. A cached recent list is taken out of the cache, pruned of
         * missing files and published at once, even in silent mode. Without a cached list, the
         * group 2 rows are read and turned into one item per valid file, capped at 100 items.
         */
        private void loadMyPictograms() {
            List<Map<String, ?>> mypicItems = null;
            synchronized (PictogramManager.myPictogramLock) {
                // remove rather than get: the list leaves the cache, so this task owns it and
                // removeMissingFiles may change it without the lock.
                mypicItems = myPictogramCache.remove(PictogramManager.RECENTLY_USED_MY_PICTOGRAMS_KEY);
            }
            if (null != mypicItems) {
                PictogramManager.removeMissingFiles(mypicItems, null);
                // Published as a copy, so the listener never holds the list itself.
                results = new ArrayList<Map<String, ?>>(mypicItems);

                if (refreshRequested) {
                    throw new DecoreImageManager2.CancelledException();
                }

                publishProgress();
            } else {
                mypicItems = new ArrayList<Map<String, ?>>();
                results = mypicItems;
                if (refreshRequested) {
                    throw new DecoreImageManager2.CancelledException();
                }

				// Group 2 rows hold the recent picture pictograms, with the file path in icon_text
				// at column 2.
				Cursor c = PictogramManager.queryGroupCursor(context, 2);
                try {
                    StringBuilder unsavedFileIds = new StringBuilder();

                    while ((null != c) && c.moveToNext()) {
                        if (refreshRequested) {
                            throw new DecoreImageManager2.CancelledException();
                        }

                        // Returns null for a missing, invalid or already seen file. The row id is
                        // then queued for deletion, so a duplicate path also loses its history
                        // row.
                        Map<String, Object> item = loadPictogramEntry(c.getString(2));
                        if (null == item) {
                            unsavedFileIds.append(", ").append(c.getLong(0));
                        } else {
                            mypicItems.add(item);
                            // Publishes each time the count reaches a multiple of 20. For example,
                            // 45 items publish at 20 and 40, and the step after the loop publishes
                            // 45.
                            if (mypicItems.size() % 20 == 0) {
                                if (publishEnabled) {
                                    publishProgress();
                                }
                            }
                            // Rows beyond the 100th valid item are neither shown nor checked for
                            // deletion.
                            if (mypicItems.size() == 100) {
                                break;
                            }
                        }
                    }

                    // The final publish is skipped only when the last count was a nonzero multiple
                    // of 20, since the loop already published that count. An empty result still
                    // publishes once.
                    if (publishEnabled) {
                        // Call publishProgress first time
                        if (mypicItems.size() == 0
                                || mypicItems.size() % 20 != 0) {
                            publishProgress();
                        }
                    } else {
                        // All Refresh ->ends
                        publishProgress();                        
                    }

                    // The key was absent when this branch began, so it is present here only if
                    // setRecentMyPictograms ran in the meantime. That list is then replaced by the
                    // one just built; an empty list is not stored at all.
                    synchronized (PictogramManager.myPictogramLock) {
                        if (PictogramManager.myPictogramCache.containsKey(PictogramManager.RECENTLY_USED_MY_PICTOGRAMS_KEY)) {
                            PictogramManager.setRecentMyPictograms(mypicItems);
                        }
                    }

                    if (unsavedFileIds.length() > 0) {
                        if (refreshRequested) {
                            throw new DecoreImageManager2.CancelledException();
                        }
                        
                        // Ids are appended as ", 12, 15". Removing the first char leaves " 12,
                        // 15", and the selection becomes _id IN ( 12, 15 ).
                        unsavedFileIds.deleteCharAt(0);
                        String selection = "_id IN (" + unsavedFileIds.toString() + " )";
                        PictogramManager.deleteRecordsByCondition(context, selection);
                    }
                } finally {
                    // Closed in finally, so a CancelledException thrown mid-loop still releases
                    // the cursor.
                    if (null != c) {
                        c.close();
                    }
                }
            }
        }

        /**
         * Forgets the seen names and drops the cached list and pending paths for every directory
         * that loadGroup reads for this entry. It uses the same path strings the cache uses as
         * keys, so the next scan starts from disk. Runs under myPictogramLock because other tasks
         * share these maps.
         */
        private void clearCacheForEntry(DecoreImageManager2.Category entry) {
            synchronized (PictogramManager.myPictogramLock) {
                seenNames = new HashSet<String>();
                String p1 = manager.getCategoryFilePath(entry);
                PictogramManager.myPictogramPending.remove(p1);
                PictogramManager.myPictogramCache.remove(p1);

                if (!entry.fromStore) {
                    p1 = manager.getCategoryPath(entry);
                    if (!TextUtils.isEmpty(p1)) {
                        PictogramManager.myPictogramPending.remove(p1);
                        PictogramManager.myPictogramCache.remove(p1);
                    }

                    // Only the entry named *?Others?* also reads the download and picture
                    // directories, so only that entry clears them.
                    if (TextUtils.equals("*?Others?*", entry.name)) {
                        p1 = manager.getDownloadDir();
                        if (!TextUtils.isEmpty(p1)) {
                            PictogramManager.myPictogramPending.remove(p1);
                            PictogramManager.myPictogramCache.remove(p1);
                        }

                        p1 = manager.getCmPictureDir();
                        if (!TextUtils.isEmpty(p1)) {
                            PictogramManager.myPictogramPending.remove(p1);
                            PictogramManager.myPictogramCache.remove(p1);
                        }

                        p1 = manager.getAlternateDownloadDir();
                        if (!TextUtils.isEmpty(p1)) {
                            PictogramManager.myPictogramPending.remove(p1);
                            PictogramManager.myPictogramCache.remove(p1);
                        }

                        p1 = manager.getAlternateCmPictureDir();
                        if (!TextUtils.isEmpty(p1)) {
                            PictogramManager.myPictogramPending.remove(p1);
                            PictogramManager.myPictogramCache.remove(p1);
                        }
                    }
                }
            }
        }

        /**
         * Reads the category file path first. For entries not from the store it then reads the
         * category path, and for *?Others?* four more directories. Each later call passes results
         * as prefix, so the published list grows across directories: 3 items from the first and 2
         * from the second give a list of 5, with the first three in front.
         */
        private void loadGroup(int groupId) {
            DecoreImageManager2.Category entry = manager.getCategoryAt(groupId);
            // Clear cache data
            if (!publishEnabled) {
                // Silent mode drops cached data first, so every directory is rescanned.
                clearCacheForEntry(entry);
            }

            if (isCancelled()) return;
            
            // fromStore is passed as userAdd, so only store categories get their file list sorted.
            loadFilesCached(manager.getCategoryFilePath(entry), null, entry.fromStore, 0, null);

            if (!entry.fromStore) {
                if (!isCancelled()) {
                    String p = manager.getCategoryPath(entry);
                    if (!TextUtils.isEmpty(p)) {
                        loadFilesCached(p, null, entry.fromStore, 0, results);                    
                    }
                }

                if (!isCancelled() && TextUtils.equals("*?Others?*", entry.name)) {
                    // Load from download
                    loadFilesCached(manager.getDownloadDir(), manager.getDefaultDirSet(), entry.fromStore, 3, results);
                    // Add CMPicture
                    if (!isCancelled()) {
                        loadFilesCached(manager.getCmPictureDir(), null, entry.fromStore, 3, results);
                    }

                    // Load from download
                    if (!isCancelled()) {
                        String p = manager.getAlternateDownloadDir();
                        Set<String> exp = manager.getAlternateDirSet();
                        if (!TextUtils.isEmpty(p)) {
                            loadFilesCached(p, exp, entry.fromStore, 3, results);
                        }
                    }
                    // Add CMPicture
                    if (!isCancelled()) {
                        String p = manager.getAlternateCmPictureDir();
                        if (!TextUtils.isEmpty(p)) {
                            loadFilesCached(p, null, entry.fromStore, 3, results);
                        }
                    }
                }
            }

            // Refresh-all
            if (!publishEnabled) {
                // Silent mode publishes only here, once the whole chain of directories is done.
                publishProgress();
            }
        }

        /**
         * Deduplicates by lower-cased file name, so a.gif and A.gif count once. A name is recorded
         * only when the file passes isGifFileValid, so an invalid file does not block a later
         * valid file of the same name. Valid items carry icon 3 and the path as text.
         */
        private Map<String, Object> loadPictogramEntry(String path) {
            if (null == path) return null;

            final String di = new File(path).getName().toLowerCase();
            if (seenNames.contains(di)) return null;

            Map<String, Object> result = null;
            if (PictogramManager.isGifFileValid(path)) {
                seenNames.add(di);
                
                result = new HashMap<String, Object>();
                result.put("icon", 3);
                result.put("text", path);
            }

            return result;
        }

        /**
         * Loads one directory, resuming where an earlier scan stopped. A cached list is pruned and
         * republished; if no pending paths remain, the scan already finished and the cached list
         * is returned. Otherwise each pending path is checked, valid items are appended, and
         * results is updated to prefix plus this directory's items.
         */
        private List<Map<String, ?>> loadFilesCached(String dir, Set<String> blackSet, boolean userAdd, int flag, List<Map<String, ?>> prefix) {
            List<Map<String, ?>> internal = null;
            List<String> pending = null;

            synchronized (PictogramManager.myPictogramLock) {
                // get leaves the list in the cache for other tasks, while remove takes the pending
                // paths, so one task works through them.
                internal = PictogramManager.myPictogramCache.get(dir);
                pending = PictogramManager.myPictogramPending.remove(dir);
            }
            
            if (null != internal) {
                synchronized (PictogramManager.myPictogramLock) {
                    // The cached list is shared, so pruning happens under the lock. Surviving
                    // names go into seenNames, so later directories do not add them again.
                    PictogramManager.removeMissingFiles(internal, seenNames);
                    results = PictogramManager.concatLists(prefix, internal);
                }
                if (publishEnabled) {
                    publishProgress();
                }

                // No pending paths means a full scan of this directory already finished.
                if (null == pending)
                    return internal;
            } else {
                internal = new ArrayList<Map<String, ?>>();
                results = PictogramManager.concatLists(prefix, internal);
            }

            // On the first scan the file paths are gathered, through collectFilesExcluding when
            // blackSet is given, and sorted as strings only when userAdd is true.
            if (null == pending) {
                pending = new ArrayList<String>();                    
                List<String> temp = new ArrayList<String>();
                
                if (null == blackSet) {
                    MessageUtil.collectFiles(dir, flag, temp);
                } else {
                    MessageUtil.collectFilesExcluding(dir, blackSet, flag, temp);
                }

                if (userAdd) {
                    Collections.sort(temp);
                }

                pending.addAll(new ArrayList<String>());
                pending.addAll(temp);
            }

			// A cancel stops the loop quietly and keeps the unread paths for the next call. A
			// refresh instead throws, and the pass loop in doInBackground catches the exception.
			while (!isCancelled() && pending.size() > 0) {
				if (refreshRequested) {
					throw new DecoreImageManager2.CancelledException();
				}

				Map<String, Object> item = loadPictogramEntry(pending.remove(0));
				if (null != item) {
					// The list may already be in the cache, so it is changed only under the lock;
					// results gets a fresh copy each time.
					synchronized (PictogramManager.myPictogramLock) {
						internal.add(item);

						results = PictogramManager.concatLists(prefix, internal);
					}
					// Counts include the prefix. With a prefix of 10 and 45 new items, publishes
					// come at totals 20 and 40, and the step after the loop publishes 55.
					if (results.size() % 20 == 0) {
						if (publishEnabled) {
							publishProgress();
						}
					}
				}
            }

			if (publishEnabled && (results.size() == 0 || results.size() % 20 != 0)) {
                publishProgress();
            }

            // A first scan stores its new list in the cache. Paths left over by a cancel are
            // stored, so the next call continues from them.
            synchronized (PictogramManager.myPictogramLock) {
                if (!PictogramManager.myPictogramCache.containsKey(dir)) {
                    PictogramManager.myPictogramCache.put(dir, internal);
                }

                if (pending.size() > 0) {
                    PictogramManager.myPictogramPending.put(dir, pending);
                }
            }

            return internal;
        }
    }

    /**
     * Silent variant: with publishEnabled false, category loads clear their cache first and
     * publish once, and the history load publishes once at the end.
     */
    public static class SilentMyPictogramLoadTask extends MyPictogramLoadTask {
        public SilentMyPictogramLoadTask(Context context, PictogramLoadListener listener, int groupId) {
            super(context, listener, groupId);
            super.publishEnabled = false;
        }
    }

    /**
     * Same silent mode for deco pictures.
     */
    public static class SilentDecoLoadTask extends DecoLoadTask {
        public SilentDecoLoadTask(Context context, DecoLoadListener listener, int groupId) {
            super(context, listener, groupId);
            super.publishEnabled = false;
        }
    }
    
    /**
     * Counterpart of MyPictogramLoadTask for deco pictures, with the same pass loop, caching and
     * publishing. It uses decoCache and decoLock, accepts files through isSmallGifFile with icon
     * value 4, reads group 3 for history, and leaves out the two picture directories of
     * *?Others?*.
     */
    static class DecoLoadTask extends AsyncTask<Void, Void, Void> {
        private int group;
        private Context context;
        private DecoPictureManager manager;
        private List<Map<String, ?>> results;
        private HashSet<String> seenNames;
        DecoLoadListener listener;
        public volatile boolean refreshRequested;
        public boolean finished;
        protected boolean publishEnabled;
        
        public DecoLoadTask(Context context, DecoLoadListener listener, int groupId) {
            this.context = context;
            this.listener = listener;
            this.group = groupId;
            this.manager = DecoPictureManager.getInstance(context);
            this.seenNames = new HashSet<String>();
            this.publishEnabled = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Same restart rule as the pictogram loader, synchronized on this task's listener.
            do {
                try {
                    if (group == 0) {
                        loadDecoPictures();
                    } else {
                        loadGroup(group);
                    }
                } catch (DecoreImageManager2.CancelledException e) {
                    // Need to refresh
                    MailLog.logDebug("DecoreImageManager", "Need refresh deco again");
                } finally {
                    synchronized (listener) {
                        if (refreshRequested) {
                            MailLog.logDebug("DecoreImageManager", "Refresh deco again");
                            refreshRequested = false;
                        } else {
                            finished = true;
                        }
                    }
                }
            } while (!finished);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Called on the main thread once the pass loop ends; AsyncTask does not call it for a
            // cancelled task.
            listener.onDecoLoadFailed(group);
        }
        
        @Override
        protected void onProgressUpdate(Void... progress) {
            // A cancelled task delivers nothing, and the listener receives this task alongside the
            // list.
            if (!isCancelled()) {
                listener.onDecoListLoaded(results, group, this);
            }
        }

        public void setRefreshRequested(boolean requested) {
            this.refreshRequested = requested;
        }

        /**
         * Mirror of the pictogram version over decoCache and decoPending. For *?Others?* it clears
         * only the two download directories, matching what loadGroup reads.
         */
        private void clearCacheForEntry(DecoreImageManager2.Category entry) {
            synchronized (PictogramManager.decoLock) {
                seenNames = new HashSet<String>();
                String p1 = manager.getCategoryFilePath(entry);
                PictogramManager.decoPending.remove(p1);
                PictogramManager.decoCache.remove(p1);

                if (!entry.fromStore) {
                    p1 = manager.getCategoryPath(entry);
                    if (!TextUtils.isEmpty(p1)) {
                        PictogramManager.decoPending.remove(p1);
                        PictogramManager.decoCache.remove(p1);
                    }

                    if (TextUtils.equals("*?Others?*", entry.name)) {
                        p1 = manager.getDownloadDir();
                        if (!TextUtils.isEmpty(p1)) {
                            PictogramManager.decoPending.remove(p1);
                            PictogramManager.decoCache.remove(p1);
                        }

                        p1 = manager.getAlternateDownloadDir();
                        if (!TextUtils.isEmpty(p1)) {
                            PictogramManager.decoPending.remove(p1);
                            PictogramManager.decoCache.remove(p1);
                        }
                    }
                }
            }
        }

        /**
         * Same directory chain as the pictogram loader, without the picture directories. Each
         * later call uses results as prefix, so the list accumulates.
         */
        private void loadGroup(int groupId) {
            DecoreImageManager2.Category entry = manager.getCategoryAt(groupId);
            // Clear cache data
            if (!publishEnabled) {
                // Silent mode drops the cached lists, so the whole category is read from disk
                // again.
                clearCacheForEntry(entry);
            }

            if (isCancelled()) return;
            
            loadFilesCached(manager.getCategoryFilePath(entry), null, entry.fromStore, 0, null);

            if (!entry.fromStore) {
                if (!isCancelled()) {
                    String p = manager.getCategoryPath(entry);
                    if (!TextUtils.isEmpty(p)) {
                        loadFilesCached(p, null, entry.fromStore, 0, results);
                    }
                }
                
                if (!isCancelled() && TextUtils.equals("*?Others?*", entry.name)) {
                    // Load from download
                    loadFilesCached(manager.getDownloadDir(), manager.getDefaultDirSet(), entry.fromStore, 3, results);
                    // Load from download
                    if (!isCancelled()) {
                        String p = manager.getAlternateDownloadDir();
                        Set<String> exp = manager.getAlternateDirSet();
                        if (!TextUtils.isEmpty(p)) {
                            loadFilesCached(p, exp, entry.fromStore, 3, results);
                        }
                    }
                }
            }

            // Refresh-all
            if (!publishEnabled) {
                // The only publish in silent mode, after all directories are read.
                publishProgress();
            }
        }

        /**
         * Accepts a file only through isSmallGifFile, which rejects anything isGifFileValid
         * accepts, so no file is both a pictogram and a deco picture. Deduplication by lower-cased
         * name works as in loadPictogramEntry, and accepted items carry icon 4.
         */
        private Map<String, Object> loadDecoEntry(String path) {
            if (null == path) return null;

            final String di = new File(path).getName().toLowerCase();
            if (seenNames.contains(di)) return null;

            Map<String, Object> result = null;
            if (PictogramManager.isSmallGifFile(path)) {
                seenNames.add(di);
                
                result = new HashMap<String, Object>();
                result.put("icon", 4);
                result.put("text", path);
            }
            
            return result;
        }

        /**
         * Same resume logic as the pictogram version, under decoLock, with loadDecoEntry as the
         * file check.
         */
        private List<Map<String, ?>> loadFilesCached(String dir, Set<String> blackSet, boolean userAdd, int flag, List<Map<String, ?>> prefix) {
            List<Map<String, ?>> internal = null;
            List<String> pending = null;

            synchronized (PictogramManager.decoLock) {
                internal = PictogramManager.decoCache.get(dir);
                // The pending list leaves the map, so only this call works through those paths.
                pending = PictogramManager.decoPending.remove(dir);
            }
            
            if (null != internal) {
                synchronized (PictogramManager.decoLock) {
                    // Pruning the shared cached list is done under the lock; surviving names are
                    // added to seenNames.
                    PictogramManager.removeMissingFiles(internal, seenNames);
                    results = PictogramManager.concatLists(prefix, internal);
                }
                if (publishEnabled) {
                    publishProgress();
                }

                if (null == pending)
                    return internal;
            } else {
                internal = new ArrayList<Map<String, ?>>();
                results = PictogramManager.concatLists(prefix, internal);
            }

            if (null == pending) {
                pending = new ArrayList<String>();                    
                List<String> temp = new ArrayList<String>();
                
                if (null == blackSet) {
                    MessageUtil.collectFiles(dir, flag, temp);
                } else {
                    MessageUtil.collectFilesExcluding(dir, blackSet, flag, temp);
                }

                if (userAdd) {
                    Collections.sort(temp);
                }

                pending.addAll(new ArrayList<String>());
                pending.addAll(temp);
            }

			// A cancel keeps the unread paths for the next call; a refresh throws, and
			// doInBackground catches it.
			while (!isCancelled() && pending.size() > 0) {
				if (refreshRequested) {
					throw new DecoreImageManager2.CancelledException();
				}

				Map<String, Object> item = loadDecoEntry(pending.remove(0));
				if (null != item) {
					synchronized (PictogramManager.decoLock) {
						internal.add(item);

						results = PictogramManager.concatLists(prefix, internal);
					}
					// Publishes when the total, prefix included, reaches a multiple of 20.
					if (results.size() % 20 == 0) {
						if (publishEnabled) {
							publishProgress();
						}
					}
				}
            }

			// A final publish unless the loop already published this nonzero multiple of 20.
			if (publishEnabled && (results.size() == 0 || results.size() % 20 != 0)) {
				publishProgress();
            }

            // Caches the list on a first scan and keeps unread paths left by a cancel.
            synchronized (PictogramManager.decoLock) {
                if (!PictogramManager.decoCache.containsKey(dir)) {
                    PictogramManager.decoCache.put(dir, internal);
                }

                if (pending.size() > 0) {
                    PictogramManager.decoPending.put(dir, pending);
                }
            }

            return internal;
        }

		/**
		 * Same flow as loadMyPictograms over the group 3 history.
		 */
		private void loadDecoPictures() {
            List<Map<String, ?>> decopicItems = null;
            synchronized (PictogramManager.decoLock) {
                // Taking the list out of the cache gives this task sole use of it, so it is pruned
                // without the lock.
                decopicItems = decoCache.remove(PictogramManager.RECENTLY_USED_DECO_PICTURES_KEY);
            }
            if (null != decopicItems) {
                PictogramManager.removeMissingFiles(decopicItems, null);
                results = new ArrayList<Map<String, ?>>(decopicItems);

                if (refreshRequested) {
                    throw new DecoreImageManager2.CancelledException();
                }

                // Publishes even in silent mode, because the cached list is already complete.
                publishProgress();
            } else {
                decopicItems = new ArrayList<Map<String, ?>>();
                results = decopicItems;
                if (refreshRequested) {
                    throw new DecoreImageManager2.CancelledException();
                }

				// Group 3 rows hold the paths of recent deco pictures in icon_text at column 2.
				Cursor c = PictogramManager.queryGroupCursor(context, 3);
                try {
                    StringBuilder unsavedFileIds = new StringBuilder();

                    while ((null != c) && c.moveToNext()) {
                        if (refreshRequested) {
                            throw new DecoreImageManager2.CancelledException();
                        }

                        // A null item, for a missing, invalid or repeated file, queues the row id
                        // for deletion.
                        Map<String, Object> item = loadDecoEntry(c.getString(2));
                        if (null == item) {
                            unsavedFileIds.append(", ").append(c.getLong(0));
                        } else {
                            decopicItems.add(item);

							// Like the my-pictogram loader, this publishes every 20 entries only
							// when publishing is on.
							if (decopicItems.size() % 20 == 0) {
								if (publishEnabled) {
									publishProgress();
								}
                            }
							// Reading stops at 100 valid items; later rows are left untouched.
							if (decopicItems.size() == 100) {
                                break;
                            }
                        }
                    }

                    // Same rule as the pictogram loader: a final publish unless the count is a
                    // nonzero multiple of 20, and exactly one publish in silent mode.
                    if (publishEnabled) {
                        // Call publishProgress first time
						if (decopicItems.size() == 0
								|| decopicItems.size() % 20 != 0) {
                            publishProgress();
                        }
                    } else {
                        // All Refresh -> ends
                        publishProgress();
                    }

                    synchronized (PictogramManager.decoLock) {
                        // Replaces the cached list only if another caller stored one while this
                        // pass ran.
                        if (PictogramManager.decoCache.containsKey(PictogramManager.RECENTLY_USED_DECO_PICTURES_KEY)) {
                            PictogramManager.setRecentDecoPictures(decopicItems);
                        }
                    }

                    if (unsavedFileIds.length() > 0) {
                        if (refreshRequested) {
                            throw new DecoreImageManager2.CancelledException();
                        }
                        
                        // Same id handling as loadMyPictograms: the leading comma is dropped and
                        // the ids go into an IN selection.
                        unsavedFileIds.deleteCharAt(0);
                        String selection = "_id IN (" + unsavedFileIds.toString() + " )";
                        PictogramManager.deleteRecordsByCondition(context, selection);
                    }
                } finally {
                    // Closed in finally, so a refresh thrown mid-loop still releases the cursor.
                    if (null != c) {
                        c.close();
                    }
                }
            }
        }
    }

	/**
	 * Receives results from MyPictogramLoadTask. onPictogramListLoaded runs on the main thread at
	 * each publish; onPictogramLoadFailed runs from onPostExecute after the last pass. The
	 * listener's monitor is also the lock for the restart decision.
	 */
	public interface PictogramLoadListener {
		public void onPictogramLoadFailed(int group);

		public void onPictogramListLoaded(List<Map<String, ?>> items, int group, AsyncTask<Void, Void, Void> task);
	}

	/**
	 * Deco counterpart of PictogramLoadListener. Its methods are called the same way, and its
	 * monitor guards DecoLoadTask's restart decision.
	 */
	public interface DecoLoadListener {
		public void onDecoLoadFailed(int group);

		public void onDecoListLoaded(List<Map<String, ?>> items, int group, AsyncTask<Void, Void, Void> task);
	}
    
    /**
     * Returns the public emojiIconIds map itself, so changes to it are seen by every lookup.
     */
    public static HashMap<String, Integer> getCarrierMap() {
        return emojiIconIds;
    }

    /**
     * Always returns a new list, never null. Null parts are skipped, so the first directory can
     * pass a null prefix. The maps inside are shared, not copied.
     */
    private static List<Map<String, ?>> concatLists(List<Map<String, ?>> prefix, List<Map<String, ?>> items) {
        List<Map<String, ?>> itemList = new ArrayList<Map<String, ?>>();
        if (null != prefix) {
            itemList.addAll(prefix);
        }
        if (null != items) {
            itemList.addAll(items);
        }

        return itemList;
    }

    /**
     * The selection is passed as is, with no arguments; the callers build it from numeric row ids.
     */
    private static void deleteRecordsByCondition(Context context, String unsavedFileIds) {
        ContentHelper.delete(context, context.getContentResolver(),
                RecentPictograms.contentUri, unsavedFileIds, null);
    }

	/**
	 * Loads up to 100 history rows for the group into currentTexts and currentIconIds, keeping
	 * texts that decode to an emoji with a drawable. An empty result sets both to empty arrays. A
	 * row whose text has no drawable is deleted by _id, and the whole method runs again on a fresh
	 * query, so recursion depth is at most the number of such rows.
	 */
	private static void refreshGroupCache(Context context, int groupId) {
		Cursor c = queryGroupCursor(context, groupId);
		if (c != null) {
			try {
				int size = c.getCount();
				if (size == 0) {
					currentIconIds = EMPTY_INT_ARRAY;
					currentTexts = EMPTY_STRING_ARRAY;
					return;
				}

				// Group 2 rows are file paths, read by MyPictogramLoadTask; for group 2 neither
				// field is written here.
				if (groupId != 2) {
                    // With 130 rows the arrays hold 100, and only the newest 100 rows by
                    // last_used_time are read.
                    size = (size < 100) ? size : 100;
                    
                    int[] iconIds = new int[size];
                    String[] texts = new String[size];
                    int index = 0;
                    while (index < size && c.moveToNext()) {
						// History text may hold carrier chars; decoding turns them into the
						// Unicode keys of emojiIconIds.
						String text = decodeCarrierString(c.getString(2));
						Integer iconId = emojiIconIds.get(text);
                        if (iconId != null) {
                            texts[index] = text;
                            iconIds[index] = iconId;
                            index++;
                        }
						else {
							// Unknown emoji: drop its records and reload
							String compareSelection = "_id=" + c.getLong(0);
							String[] selectionArgs = null;
							// Deletes this row by its _id, then rebuilds from a new query. This
							// cursor is closed by the finally
							// only after the nested call returns.
							ContentHelper.delete(context,
									context.getContentResolver(),
									RecentPictograms.contentUri,
									compareSelection, selectionArgs);
                            // Example: rows A, B and C with B unknown. The first pass stores A,
                            // deletes B and recurses; the second pass finds A and C and writes
                            // arrays of size 2.
                            refreshGroupCache(context, groupId);
                            return;
                        }
                    }

					currentIconIds = iconIds;
					currentTexts = texts;
                    return;
                }
			} finally {
				c.close();
			}
		}
    }

    /**
     * Drops entries whose text path no longer exists, in place through the iterator; entries with
     * a null text are kept. Survivors' lower-cased names go into seenNames when a set is given.
     * Callers either hold the matching cache lock or own the list.
     */
    private static void removeMissingFiles(List<Map<String, ?>> data, HashSet<String> seenNames) {
        if (null != data) {
            Iterator<Map<String, ?>> iter = data.iterator();
            while (iter.hasNext()) {
                final Map<String, ?> entry = iter.next();
                if (null == entry.get("text")) continue;
                final File file = new File(entry.get("text").toString());
                if (!file.exists()) {
                    iter.remove();
                    continue;
                }
                
                if (null != seenNames) {
                    seenNames.add(file.getName().toLowerCase());
                }
            }
        }
    }

    /**
     * Keys under which the recent lists sit in the same maps that hold per-directory lists.
     */
    private static final String RECENTLY_USED_MY_PICTOGRAMS_KEY = "recently_used_my_pictograms_key";
    private static final String RECENTLY_USED_DECO_PICTURES_KEY = "recently_used_deco_pictures_key";    
    /**
     * Maps a directory path, or the recent key, to its loaded items. The lists are shared between
     * tasks and changed only under myPictogramLock.
     */
    private static final Map<String, List<Map<String, ?>>> myPictogramCache = new HashMap<String, List<Map<String, ?>>>();
    /**
     * Maps a directory path to the paths not yet checked after a cancelled scan. A task removes
     * the entry when it starts on that directory.
     */
    private static final Map<String, List<String>> myPictogramPending = new HashMap<String, List<String>>();
    /**
     * Guards myPictogramCache, myPictogramPending and the lists stored in them.
     */
    private static final Object myPictogramLock = new Object();
    /**
     * Deco counterparts of the two maps above, guarded by decoLock.
     */
    private static final Map<String, List<Map<String, ?>>> decoCache = new HashMap<String, List<Map<String, ?>>>();
    private static final Map<String, List<String>> decoPending = new HashMap<String, List<String>>();    
    private static final Object decoLock = new Object();

	/**
	 * Ignores null and empty lists, so an empty list never replaces a cached one, and the loader
	 * then falls back to the history table.
	 */
	public static void setRecentMyPictograms(List<Map<String, ?>> data) {
        synchronized (PictogramManager.myPictogramLock) {
            if (null != data && data.size() > 0) {
                PictogramManager.myPictogramCache.put(RECENTLY_USED_MY_PICTOGRAMS_KEY, data);
            }
        }
    }

    /**
     * Same rule as setRecentMyPictograms, under decoLock.
     */
    public static void setRecentDecoPictures(List<Map<String, ?>> data) {
        synchronized (PictogramManager.decoLock) {
            if (null != data && data.size() > 0) {
                PictogramManager.decoCache.put(RECENTLY_USED_DECO_PICTURES_KEY, data);
            }
        }
    }

    /**
     * Drops every cached list and pending path, so the next load rescans all directories and the
     * history.
     */
    public static void clearMyPictogramCache() {
        synchronized (PictogramManager.myPictogramLock) {
            PictogramManager.myPictogramCache.clear();
            PictogramManager.myPictogramPending.clear();
        }
    }

    /**
     * Deco counterpart: the next deco load starts from disk and the history table.
     */
    public static void clearDecoCache() {
        synchronized (PictogramManager.decoLock) {
            PictogramManager.decoCache.clear();
            PictogramManager.decoPending.clear();
        }
    }

    /**
     * File-system form of the test: a null AssetManager makes isGifAssetWithinLimit treat filePath
     * as a file.
     */
    public static boolean isGifFileValid (String filePath) {
        return PictogramManager.isGifAssetWithinLimit(null, filePath);
    }

	/**
	 * Accepts a pictogram GIF: a name ending in .gif, not an icon file, at most maxGifBytes,
	 * decodable, exactly gifDimension pixels wide and high, and at most maxGifFrames frames. Any
	 * read failure or OutOfMemoryError leaves gif null, which gives false. A 20 by 20 GIF of 25
	 * frames is refused, and so is a 16 by 16 one.
	 */
	public static boolean isGifAssetWithinLimit(AssetManager assets, String filePath) {
		if (null == filePath || DecoreImageManager2.isIconFile(filePath))
			return false;

		if (isGifName(filePath)) {
			InputStream input = null;
			GifDecoder gif = null;
			try {
				if (null == assets) {
					File file = new File(filePath);
					// Size is checked before the file is opened, so large files are never decoded;
					// 30720 bytes is 30 KiB.
					if (!file.exists() || file.length() > PictogramManager.maxGifBytes) {
						return false;
					}

					input = new FileInputStream(file);
				} else {
					input = assets.open(filePath);
					// For assets the size comes from available(), an estimate of the readable
					// bytes rather than a file length.
					if (input.available() > PictogramManager.maxGifBytes) {
						return false;
					}
				}

				gif = GifDecoder.decodeLazy(input);
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} catch (OutOfMemoryError e) {
			} finally {
				// The finally also runs on the early return above, so an opened asset stream is
				// closed there too.
				if (null != input) {
                    try {
                        input.close();
                    } catch (IOException e) {
                    }
                }
            }

			return (null != gif && gif.getWidth() == PictogramManager.gifDimension
					&& gif.getHeight() == PictogramManager.gifDimension && gif.getFrameCount() <= PictogramManager.maxGifFrames);
        }

        return false;
    }

	/**
	 * Deco test: an existing regular .gif file no larger than the attachment limit minus
	 * gifSizeReserve, not an icon file, and not a pictogram GIF. With a limit of L bytes, a file
	 * of L - 159 bytes passes the size test and one of L - 158 fails. The checks short-circuit
	 * left to right, so the decode inside isGifFileValid runs last and only for files that pass
	 * the cheap tests.
	 */
	public static boolean isSmallGifFile(String filePath) {
		if (null == filePath)
			return false;

		File file = new File(filePath);
		return file.exists() && file.isFile() && PictogramManager.isGifName(filePath)
				&& file.length() <= AttachmentSizeLimit.getLimit() - PictogramManager.gifSizeReserve
				&& !DecoreImageManager2.isIconFile(filePath) && !PictogramManager.isGifFileValid(filePath);
    }

	/**
	 * Case-sensitive: photo.GIF does not match.
	 */
	private static boolean isGifName(String filePath) {
		return filePath.endsWith(".gif");
    }

	/**
	 * Turns Google private-use surrogate pairs into Unicode emoji and returns the new text with
	 * its spans kept. It returns null when the text is shorter than 2 chars or nothing was
	 * converted, so callers keep the original text on null.
	 */
	public static CharSequence toPictogramSpans(CharSequence text) {
		final int textLength = text.length();
		if (textLength < 2)
			return null;

		// Check pictogram
		SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		// The SpannableStringBuilder constructor skips NoCopySpan instances, so these are
		// collected from the source and attached again below at shifted offsets.
		NoCopySpan[] spans = null;
		if (text instanceof Spanned) {
			spans = ((Spanned) text).getSpans(0, textLength, NoCopySpan.class);
		}

		ArrayList<Integer> positions = new ArrayList<Integer>();
		ArrayList<Integer> lengths = new ArrayList<Integer>();
		// dp is the running difference between an index in the source and the same point in ssb.
		// Each pair replaced by a one-char emoji lowers it by one.
		int dp = 0;
		CharSequence ee;
		for (int p = 0; p < textLength; ++p) {
			ee = null;
			if (p + 2 <= textLength) {
				ee = surrogatePairToPictogram(text.charAt(p), text.charAt(p + 1));
			}

			if (null != ee) {
				// Example: the text x followed by a mapped pair that yields a one-char emoji. At
				// p=1, ssb[1,3) is replaced, position 1 and length 1 are recorded, dp becomes -1,
				// and p then skips the low surrogate.
				ssb.replace(p + dp, p + dp + 2, ee);
				positions.add(p);
				lengths.add(ee.length());
				dp += (ee.length() - 2);
				++p;
			}
		}

		if (positions.size() > 0) {
			// Spans whose adjusted range runs backwards or past the end of ssb are dropped.
			if (null != spans && spans.length > 0) {
				for (NoCopySpan span : spans) {
					final int st = ((Spanned) text).getSpanStart(span);
					final int et = ((Spanned) text).getSpanEnd(span);

					int newStart = adjustOffset(st, positions, lengths);
					int newEnd = adjustOffset(et, positions, lengths);
					if (newStart >= 0) {
						if (newEnd >= newStart && newEnd <= ssb.length()) {
							ssb.setSpan(span, newStart, newEnd, ((Spanned) text).getSpanFlags(span));
						}
					}
				}
			}

			return ssb;
		} else {
			return null;
		}
	}

    /**
     * Maps a source offset into the converted text by adding the length change of every
     * replacement that starts before it. With positions [1, 5] and lengths [1, 2], offset 0 stays
     * 0, 3 becomes 2 and 7 becomes 6. An offset inside a replaced pair, such as 2, becomes 1, the
     * end of the replacement.
     */
    private static int adjustOffset(int offset, ArrayList<Integer> positions,
            ArrayList<Integer> lengths) {
        int sum = 0;
        for (int j = 0; j < positions.size(); ++j) {
            if (offset <= positions.get(j)) {
                return offset + sum;
            }
            sum += (lengths.get(j) - 2);
        }

        return offset + sum;
    }

	// Removes UTF-8 encoded U+FE0F variation selectors
	private static CharSequence stripVariationSelector(CharSequence text) {
		// Works on the bytes of the default charset, which is UTF-8 on Android, and rebuilds the
		// string from the kept bytes with the same charset.
		final byte[] buffer = text.toString().getBytes();
		int p = 0;
		final List<Byte> bytes = new ArrayList<Byte>();
		while (p < buffer.length) {
			// In UTF-8 the byte 0xEF only ever starts a three-byte sequence, so EF B8 8F matches a
			// whole U+FE0F and never part of another char.
			if (buffer[p] == (byte) 0xEF) {
				if (p + 1 < buffer.length && buffer[p + 1] == (byte) 0xB8) {
					if (p + 2 < buffer.length && buffer[p + 2] == (byte) 0x8F) {
                        p += 3;
                        continue;
                    }
                }
            }

			bytes.add(buffer[p]);
			++p;
		}

		final byte[] newbuf = new byte[bytes.size()];
		for (int i = 0; i < bytes.size(); i++) {
			newbuf[i] = bytes.get(i);
		}

		return new String(newbuf);
	}

	/**
	 * Returns how many chars at offset may form one emoji key: 0 when the char starts no emoji, 4
	 * for a listed flag pair, 2 for any other trigger char, and otherwise 1. A result of 2 or 4
	 * never exceeds the chars left, because one char left returns 1 and the four-char test needs
	 * four.
	 */
	private static int matchPictogramLength(int offset, int len, CharSequence text) {
		final char ee = text.charAt(offset);
		if (!emojiFirstChars.contains(ee))
			return 0;

		int left = len - offset;
		if (left == 1)
			return 1;

		if (!triggerCharSet.contains(ee)) {
			return 1;
		}

		switch (ee) {
			// No break: when the four chars are not a listed pair, control falls into default and
			// returns 2. The first FLAG_EMOJI_SET entry gives 4, and a single regional letter
			// gives 2.
			case '\uD83C':
				if (left >= 4) {
					final CharSequence subseq = text.subSequence(offset, offset + 4);
					if (FLAG_EMOJI_SET.contains(subseq.toString()))
						return 4;
				}
			default:
				return 2;
		}
    }

	/**
	 * Greedy scan: at each position it tries the one length that matchPictogramLength gives and
	 * copies a single char when that key is absent. For a digit followed by a plain letter the
	 * two-char key is not in the map, so the digit is copied and the letter is checked next. Spans
	 * are lost, since a String comes back.
	 */
	private static String replaceMappedKeys(CharSequence text, HashMap<String, String> map) {
		if (text == null)
			return null;

		final int len = text.length();
		final StringBuffer buffer = new StringBuffer(len);
		int p = 0;
		while (p < len) {
			final int ee = matchPictogramLength(p, len, text);
			if (ee > 0) {
				final CharSequence subseq = text.subSequence(p, p + ee);
				final String key = subseq.toString();
				if (map.containsKey(key)) {
					buffer.append(map.get(key));
					p += ee;
					continue;
				}
			}

			buffer.append(text.charAt(p));
			++p;
		}

		return buffer.toString();
    }

	/**
	 * Replaces single chars found in map and checks the task for cancel before each char. p moves
	 * past the inserted text, so a two-char emoji is not examined again. On cancel the partly
	 * converted builder is returned. The builder keeps the input's spans, and empty or null text
	 * comes back unchanged.
	 */
	private static CharSequence replacePictogramText(CharSequence text, HashMap<String, String> map, AsyncTask<?, ?, ?> task) {
        if (TextUtils.isEmpty(text))
            return text;

		final SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		int p = 0;
		while (p < ssb.length()) {
			if (null != task && task.isCancelled())
				break;

			CharSequence single = ssb.subSequence(p, p + 1);
			if (map.containsKey(single.toString())) {
				single = map.get(single.toString());
				ssb.replace(p, p + 1, single);
				p += single.length();
				continue;
			}

			++p;
        }

        return ssb;
    }

	/**
	 * U+FE0F is stripped first because the keys of unicodeToCarrier carry no selector; otherwise a
	 * selector after an emoji would stay beside the carrier char. An emoji whose carrier entry is
	 * a space comes out as a space, and an emoji missing from the map stays as it is.
	 */
	public static String encodeCarrierText(CharSequence text) {
		final CharSequence sanitized = PictogramManager.stripVariationSelector(text);
		return PictogramManager.replaceMappedKeys(sanitized, PictogramManager.unicodeToCarrier);
    }

    /**
     * Converts carrier chars to Unicode. A cancelled task stops the work early and yields partly
     * converted text.
     */
    public static CharSequence decodeCarrierText(CharSequence text, AsyncTask<?, ?, ?> task) {
        return replacePictogramText(text, carrierToUnicode, task);
    }

	/**
	 * Null in gives null out; otherwise the decoded text comes back as a String without spans.
	 * refreshGroupCache calls it before each drawable lookup.
	 */
	public static String decodeCarrierString(CharSequence text) {
		return (null != text) ? PictogramManager.replacePictogramText(text, PictogramManager.carrierToUnicode, null).toString() : null;
    }
}
