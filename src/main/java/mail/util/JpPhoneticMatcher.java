/*
 * Converts Japanese reading text into a canonical key and uses that key to match the start of
 * addresses or cursor columns. getInstance builds a set of static lookup tables once, from string
 * and integer array resources and from the pair arrays in this class. The matching and lookup
 * methods read those tables, so getInstance must run before them. toPhoneticKey first runs
 * normalize, which turns full-width ASCII into half-width and half-width kana into full-width. It
 * then runs toReading, which joins a character with a following combining sound mark, folds
 * characters onto a canonical one and expands two special characters. matchesWord and
 * matchCursorDetailed compare the resulting key, ignoring case.
 */
package mail.util;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.HashMap;

import app.device.SecretManager;
import jp.norvemex.mb.mail.R;

/**
 * 読み仮名の正規化と照合
 */

public class JpPhoneticMatcher {

    /**
     * Created on the first getInstance call; its constructor fills the static tables below.
     */
    private static JpPhoneticMatcher instance;

    // 半角カナ to 全角カナ
    private static HashMap<Character, Character> halfWidthKanaMap;

    /**
     * Flat list of (half-width, full-width) pairs that initMaps reads two at a time into
     * halfWidthKanaMap. It has an entry for every code point from U+FF65 to U+FF9F, the range
     * isHalfWidthKana accepts, so mapHalfWidthKana always finds a value there. The last two pairs
     * turn the half-width sound marks into the combining marks that toReading looks for.
     */
    private static final Character[] halfWidthKanaPairs = {
            '\uFF65', '\u30FB', '\uFF66', '\u30F2', '\uFF67', '\u30A1',
            '\uFF68', '\u30A3', '\uFF69', '\u30A5', '\uFF6A', '\u30A7',
            '\uFF6B', '\u30A9', '\uFF6C', '\u30E3', '\uFF6D', '\u30E5',
            '\uFF6E', '\u30E7', '\uFF6F', '\u30C3', '\uFF70', '\u30FC',
            '\uFF71', '\u30A2', '\uFF72', '\u30A4', '\uFF73', '\u30A6',
            '\uFF74', '\u30A8', '\uFF75', '\u30AA', '\uFF76', '\u30AB',
            '\uFF77', '\u30AD', '\uFF78', '\u30AF', '\uFF79', '\u30B1',
            '\uFF7A', '\u30B3', '\uFF7B', '\u30B5', '\uFF7C', '\u30B7',
            '\uFF7D', '\u30B9', '\uFF7E', '\u30BB', '\uFF7F', '\u30BD',
            '\uFF80', '\u30BF', '\uFF81', '\u30C1', '\uFF82', '\u30C4',
            '\uFF83', '\u30C6', '\uFF84', '\u30C8', '\uFF85', '\u30CA',
            '\uFF86', '\u30CB', '\uFF87', '\u30CC', '\uFF88', '\u30CD',
            '\uFF89', '\u30CE', '\uFF8A', '\u30CF', '\uFF8B', '\u30D2',
            '\uFF8C', '\u30D5', '\uFF8D', '\u30D8', '\uFF8E', '\u30DB',
            '\uFF8F', '\u30DE', '\uFF90', '\u30DF', '\uFF91', '\u30E0',
            '\uFF92', '\u30E1', '\uFF93', '\u30E2', '\uFF94', '\u30E4',
            '\uFF95', '\u30E6', '\uFF96', '\u30E8', '\uFF97', '\u30E9',
            '\uFF98', '\u30EA', '\uFF99', '\u30EB', '\uFF9A', '\u30EC',
            '\uFF9B', '\u30ED', '\uFF9C', '\u30EF', '\uFF9D', '\u30F3',
            '\uFF9E', '\u3099', '\uFF9F', '\u309A'
    };

    // 結合形式の濁点に対応する読み仮名
    private static HashMap<Character, Character> dakutenMap;

    /**
     * Combining mark that toReading looks for after a base character; normalize also produces it
     * from U+309B and from U+FF9E.
     */
    private static final Character voicedSoundMark = '\u3099';

    /**
     * Pairs of (base reading, voiced reading) loaded into dakutenMap; toReading looks up the base
     * that combiningMarkMap returned, not the input character itself.
     */
    private static final Character[] dakutenPairs = {
            '\u30FD', '\u30FE',
            '\u304B', '\u304C',
            '\u304D', '\u304E',
            '\u304F', '\u3050',
            '\u3051', '\u3052',
            '\u3053', '\u3054',
            '\u3055', '\u3056',
            '\u3057', '\u3058',
            '\u3059', '\u305A',
            '\u305B', '\u305C',
            '\u305D', '\u305E',
            '\u305F', '\u3060',
            '\u3061', '\u3062',
            '\u3064', '\u3065',
            '\u3066', '\u3067',
            '\u3068', '\u3069',
            '\u306F', '\u3070',
            '\u3072', '\u3073',
            '\u3075', '\u3076',
            '\u3078', '\u3079',
            '\u307B', '\u307C',
            '\u308F', '\u30F7',
            '\u3090', '\u30F8',
            '\u3046', '\u3094',
            '\u3091', '\u30F9',
            '\u3092', '\u30FA'
    };

    // 結合形式の半濁点に対応する読み仮名
    private static HashMap<Character, Character> handakutenMap;

    /**
     * Combining semi-voiced mark; normalize produces it from U+309C and from U+FF9F.
     */
    private static final Character handakutenMark = '\u309A';

    /**
     * Only these five bases have a semi-voiced form, so any other base followed by handakutenMark
     * is left uncombined.
     */
    private static final Character[] handakutenPairs = {
            '\u306F', '\u3071',
            '\u3072', '\u3074',
            '\u3075', '\u3077',
            '\u3078', '\u307A',
            '\u307B', '\u307D'
    };

    // 濁点・半濁点を結合できる文字から基準の読み仮名へのマップ
    private static HashMap<Character, Character> combiningMarkMap;

    // 正規読み仮名への変換マップ
    private static HashMap<Character, Character> baseKanaMap;

    // 意味をなす読み
    private static HashMap<String, Boolean> validWords;

    // 意味をなす読みリスト
    private static HashMap<String, String[]> rowsByKey;

    // AからZまでのキー
    private static String alphabetKey = "A";
    // 上記AからZまでのキーでの読みリスト
    private static String[] alphabetRow;

    // 全ての読みを合わせたリストのキー
    private static String otherRowKey;

    // 合併リストかなと英字
    private static String[] allRows;

    // 特殊読みマップ
    private static HashMap<Character, String> specialReadings;

    /**
     * Private, so instances come only from getInstance.
     */
    private JpPhoneticMatcher(Context context) {
        // Although this is an instance method, initMaps replaces every static table, and it is
        // reached only through the first getInstance call.
        initMaps(context);
    }

    /**
     * Reads baseIndexMap as (start, count) pairs. The first character of each of source[start+1]
     * through source[start+count] maps to the first character of source[start]; for example, the
     * pair (4, 2) maps source[5] and source[6] to source[4]. A later pair that maps the same
     * character overwrites the earlier entry, and an index past the end of source throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void putMappings(HashMap<Character, Character> destMap,
                                    String[] source, int[] baseIndexMap) {
        for (int i = 0; i < baseIndexMap.length; i += 2) {
            for (int j = 1; j <= baseIndexMap[i + 1]; j++) {
                Character kanaChar = source[baseIndexMap[i]+j].charAt(0);
                destMap.put(kanaChar, source[baseIndexMap[i] + 0].charAt(0));
            }
        }
    }

    /**
     * Characters that isFullWidth rejects, including all kana, come back unchanged.
     */
    private static char toHalfWidth(final char c) {
        if (isFullWidth(c)) {
            switch (c) {
                case 0x3000:  //'　'
                    return '\u0020';  // ' '
                case 0xFFE0:
                    return '\u00A2';  // '¢'
                case 0xFFE1:
                    return '\u00A3';  // '£'
                case 0xFFE2:
                    return '\u00AC';  // '¬'
                case 0xFFE3:
                    return '\u00AF';  // '¯'
                case 0xFFE4:
                    return '\u00A6';  // '¦'
                case 0xFFE5:
                    return '\u00A5';  // '¥' Yen
                case 0xFFE6:
                    return '\u20A9';  // '₩' Won
                // The spacing sound marks become their combining forms, so toReading can join them
                // with the preceding character.
                case 0x309b:
                    return '\u3099';  // '゛' Voiced Sound Mark
                case 0x309c:
                    return '\u309A';  // '゜' Handakuten
                default:
                    // The full-width ASCII block sits 0xFEE0 above ASCII, so 0xFF21 - 0xFEE0 =
                    // 0x41 and 0xFF5E - 0xFEE0 = 0x7E.
                    return (char) (c - 0xfee0);
            }
        }
        return c;
    }

    private static char mapHalfWidthKana(char c) {
        // The range check keeps lookups inside the keys of halfWidthKanaPairs, so the unboxed
        // result is not null once initMaps has run.
        return isHalfWidthKana(c)
                ? halfWidthKanaMap.get(c)
                : c;
    }

    public static String[] getOtherRow() {
        // rowsByKey is null until getInstance has run; under otherRowKey it holds the ten reading
        // rows joined end to end.
        return rowsByKey.get(otherRowKey);
    }

    public static String[] getAllRows() {
        // Built on the first call and cached: the combined reading rows followed by the 104
        // alphabet entries. Later calls return the same array, so a change made by one caller is
        // seen by every caller.
        if (allRows == null) {
            allRows = new String[getOtherRow().length + getAlphabetRow().length];
            System.arraycopy(getOtherRow(), 0, allRows, 0, getOtherRow().length);
            System.arraycopy(getAlphabetRow(), 0, allRows, getOtherRow().length, getAlphabetRow().length);
        }
        return allRows;
    }

    public static String[] getAlphabetRow() {
        // Built on the first call with 26 * 2 + 26 * 2 = 104 slots, and each of the four loops
        // fills 26 of them. The order is a-z, A-Z, full-width a-z (U+FF41 to U+FF5A), then
        // full-width A-Z (U+FF21 to U+FF3A).
        if (alphabetRow == null) {
            alphabetRow = new String[26 * 2 + 26 * 2];

            int index = 0;

            char ch = 0x61;
            while (ch <= 0x7a) {
                alphabetRow[index] = String.valueOf(ch);
                ch++;
                index++;
            }

            ch = 0x41;
            while (ch <= 0x5a) {
                alphabetRow[index] = String.valueOf(ch);
                ch++;
                index++;
            }

            ch = 0xFF41;
            while (ch <= 0xFF5A) {
                alphabetRow[index] = String.valueOf(ch);
                ch++;
                index++;
            }

            ch = 0xFF21;
            while (ch <= 0xFF3A) {
                alphabetRow[index] = String.valueOf(ch);
                ch++;
                index++;
            }
        }

        return alphabetRow;
    }

    /**
     * Synchronized so that concurrent first calls build the tables only once; the context is used
     * only on that first call and is ignored afterwards.
     */
    public static synchronized JpPhoneticMatcher getInstance(Context context) {
        if(instance == null) {
            instance = new JpPhoneticMatcher(context);
        }
        return instance;
    }

    /**
     * Creates every table anew, then fills them. Entry i of jp_phonetic_prefix_keys must line up
     * with entry i of each of the three resource ID arrays below.
     */
    private void initMaps(Context context) {
        rowsByKey = new HashMap<>();
        baseKanaMap = new HashMap<>();
        validWords = new HashMap<>();
        halfWidthKanaMap = new HashMap<>();
        dakutenMap = new HashMap<>();
        handakutenMap = new HashMap<>();
        combiningMarkMap = new HashMap<>();
        specialReadings = new HashMap<>();

        // 最後のキーは全ての読みを合わせたリスト用
        String[] jpPhoneticKeys = context.getResources().getStringArray(R.array.jp_phonetic_prefix_keys);
        // The code below expects ten row keys plus one final key for the combined list; any other
        // count stops start-up with an AssertionError instead of pairing keys with the wrong rows.
        if (jpPhoneticKeys.length != 11) {
            throw new AssertionError("Have to modify initJpPhoneticMap() after change jp_phonetic_prefix_keys!");
        }
        // The last key names the combined list, which no row resource backs.
        otherRowKey = jpPhoneticKeys[jpPhoneticKeys.length - 1];

        // Array resource IDs
        int[] jpPhoneticPrefixes = {
                R.array.jp_phonetic_prefix_1,
                R.array.jp_phonetic_prefix_2,
                R.array.jp_phonetic_prefix_3,
                R.array.jp_phonetic_prefix_4,
                R.array.jp_phonetic_prefix_5,
                R.array.jp_phonetic_prefix_6,
                R.array.jp_phonetic_prefix_7,
                R.array.jp_phonetic_prefix_8,
                R.array.jp_phonetic_prefix_9,
                R.array.jp_phonetic_prefix_10,
        };
        // Index maps in the (start, count) layout that putMappings expects; they map other entries
        // of a row onto one entry for baseKanaMap.
        int[] jpPhoneticPrefixMaps = {
                R.array.jp_phonetic_prefix_map_1,
                R.array.jp_phonetic_prefix_map_2,
                R.array.jp_phonetic_prefix_map_3,
                R.array.jp_phonetic_prefix_map_4,
                R.array.jp_phonetic_prefix_map_5,
                R.array.jp_phonetic_prefix_map_6,
                R.array.jp_phonetic_prefix_map_7,
                R.array.jp_phonetic_prefix_map_8,
                R.array.jp_phonetic_prefix_map_9,
                R.array.jp_phonetic_prefix_map_10,
        };
        // Same layout, but these fill combiningMarkMap, which gives the base that a following
        // combining mark is applied to.
        int[] combiningVoicedSoundHiraganaMaps = {
                R.array.can_combine_voiced_sound_mark_hiragana_map_1,
                R.array.can_combine_voiced_sound_mark_hiragana_map_2,
                R.array.can_combine_voiced_sound_mark_hiragana_map_3,
                R.array.can_combine_voiced_sound_mark_hiragana_map_4,
                R.array.can_combine_voiced_sound_mark_hiragana_map_5,
                R.array.can_combine_voiced_sound_mark_hiragana_map_6,
                R.array.can_combine_voiced_sound_mark_hiragana_map_7,
                R.array.can_combine_voiced_sound_mark_hiragana_map_8,
                R.array.can_combine_voiced_sound_mark_hiragana_map_9,
                R.array.can_combine_voiced_sound_mark_hiragana_map_10,
        };
        // Summed after the row loop from the stored rows, so the combined array can be sized
        // exactly.
        int totalValidWords = 0;

        // The i-th key, the i-th reading row and that row's two index maps all share index i.
        for (int i = 0; i < jpPhoneticPrefixes.length; i++) {
            String[] jpValidWords = context.getResources().getStringArray(jpPhoneticPrefixes[i]);
            int[] jpWordIndexMap = context.getResources().getIntArray(jpPhoneticPrefixMaps[i]);
            rowsByKey.put(jpPhoneticKeys[i], jpValidWords);

            // 読みリストでを基準マッピング追加
            putMappings(baseKanaMap, jpValidWords, jpWordIndexMap);

            // 濁点
            int[] jpWordIndexMapVoicedSound = context.getResources().getIntArray(combiningVoicedSoundHiraganaMaps[i]);
            putMappings(combiningMarkMap, jpValidWords, jpWordIndexMapVoicedSound);
        }

        // This extra row feeds only baseKanaMap and combiningMarkMap; it gets no key in rowsByKey
        // and its words never reach validWords.
        String[] jpAncientValidWords = context.getResources().getStringArray(R.array.jp_phonetic_ancient);
        int[] jpAncientIndexMap = context.getResources().getIntArray(R.array.jp_phonetic_ancient_hiranaga_map);

        // 基準マッピング追加
        putMappings(baseKanaMap, jpAncientValidWords, jpAncientIndexMap);

        int[] jpAncientIndexMapVoicedSound = context.getResources().getIntArray(R.array.can_combine_voiced_sound_mark_ancient_hiragana_map);
        putMappings(combiningMarkMap, jpAncientValidWords, jpAncientIndexMapVoicedSound);

        // Stops before the last key because that key names the combined list itself.
        for (int i = 0; i < jpPhoneticKeys.length - 1; i++) {
            totalValidWords += rowsByKey.get(jpPhoneticKeys[i]).length;
        }
        String[] jpValidWordsForRomaji = new String[totalValidWords];
        // Copies the rows end to end in key order; pos is the next free slot.
        for (int i = 0, pos = 0; i < jpPhoneticKeys.length - 1; i++) {
            String[] currentValidWords = rowsByKey.get(jpPhoneticKeys[i]);
            System.arraycopy(currentValidWords, 0, jpValidWordsForRomaji, pos, currentValidWords.length);
            pos += currentValidWords.length;
        }
        // Each word of the ten rows becomes valid for isValidWord, and a word that repeats across
        // rows is stored once.
        for (String word : jpValidWordsForRomaji) {
            validWords.put(word, true);
        }

        rowsByKey.put(otherRowKey, jpValidWordsForRomaji);
        // getAlphabetRow returns its cached array, so getRow(alphabetKey) and getAllRows share the
        // same entries.
        rowsByKey.put(alphabetKey, getAlphabetRow());

        // 半角仮名
        for (int i = 0; i < halfWidthKanaPairs.length; i += 2) {
            // Even slots are keys and odd slots are values; each pair table has an even length, so
            // i + 1 stays in bounds.
            halfWidthKanaMap.put(halfWidthKanaPairs[i], halfWidthKanaPairs[i + 1]);
        }

        // 濁点
        for (int i = 0; i < dakutenPairs.length; i += 2) {
            dakutenMap.put(dakutenPairs[i], dakutenPairs[i + 1]);
        }

        // 半濁点
        for (int i = 0; i < handakutenPairs.length; i += 2) {
            handakutenMap.put(handakutenPairs[i], handakutenPairs[i + 1]);
        }

        // 合字の読み
        specialReadings.put('\u30FF', "こと");
        // These two entries make toReading expand one character into two, so a reading can be
        // longer than its input.
        specialReadings.put('\u309F', "より");
    }

    public static boolean isFullWidth(char c) {
        // Covers the full-width ASCII block U+FF01 to U+FF5E, the full-width symbols U+FFE0 to
        // U+FFE6, the ideographic space and the two spacing sound marks, which are exactly the
        // inputs toHalfWidth changes.
        return ((c >= 0xff01) && (c <= 0xff5e))
                || ((c >= 0xffe0) && (c <= 0xffe6))
                || (c == 0x3000) || (c == 0x309b) || (c == 0x309c);
    }

    public static boolean isHalfWidthKana(char c) {
        // Same range as the keys in halfWidthKanaPairs.
        return (c >= 0xff65 && c <= 0xff9f);
    }

    private static boolean startsWithIgnoreCase(String original, String word) {
        // A null or empty original gives false; both sides are lowercased with the default locale.
        return !TextUtils.isEmpty(original)
                && original.toLowerCase().startsWith(word.toLowerCase());
    }

    public boolean hasRow(String key) {
        // Holds the ten row keys, otherRowKey and alphabetKey.
        return rowsByKey.containsKey(key);
    }

    public String toPhoneticKey(String word) {
        // Normalizing must come first, because toReading joins only combining marks, and normalize
        // produces those from the spacing and half-width forms.
        String normalized = normalize(word);
        return toReading(normalized);
    }

    public String normalize(String word) {
        // Works one char at a time, so the result has the same length as the input.
        char[] tmp = word.toCharArray();
        for (int i = 0; i < tmp.length; i++) {
            tmp[i] = toHalfWidth(tmp[i]);
            tmp[i] = mapHalfWidthKana(tmp[i]);
        }
        return  new String(tmp);
    }

    public String[] getRow(String key) {
        // Returns the stored array itself, or null for an unknown key.
        return rowsByKey.get(key);
    }

    public boolean isValidWord(String word) {
        // Exact lookup among the words of the ten rows; the argument is not normalized here.
        return validWords.get(word) != null;
    }

    public boolean isAlphabetKey(String key) {
        return alphabetKey.equals(key);
    }

    public boolean isOtherKey(String key) {
        return otherRowKey.equals(key);
    }

    /**
     * Check match keywords
     * @param word       Text to be compared
     * @param keywords   Keyword for matching
     * @return true      matched
     */
    public boolean matchesWord(String word, CharSequence keywords) {
        // Only words that AddressUtil accepts as e-mail addresses can match; with empty keywords,
        // any such word matches.
        if(!AddressUtil.isEmailAddress(word)) {
            return false;
        }

        if (!TextUtils.isEmpty(keywords)) {
            // Only the keywords become a reading key; word is compared as given, ignoring case.
            String keywords_normalized = toPhoneticKey(keywords.toString());
            if(!startsWithIgnoreCase(word, keywords_normalized.toString())) {
                return false;
            }
        }

        return true;
    }

    public boolean matchCursor(Cursor c, CharSequence keywords, int target, boolean isSecretCheck, boolean forwardNameSearchAcceptea) {
        // isIncludeSms is false, so the value from column 5 is never dropped.
        return matchCursorDetailed(c, keywords, target, isSecretCheck, forwardNameSearchAcceptea, false);
    }

    public boolean matchCursorDetailed(Cursor c, CharSequence keywords, int target, boolean isSecretCheck, boolean forwardNameSearchAcceptea, boolean isIncludeSms) {
        // Column 3 holds the address used for the acceptance check, the secret check and the
        // address prefix match.
        String address = c.getString(3);
        boolean isAddressOk = AddressUtil.isAcceptableNumber(address, target == 1);

        if(!isAddressOk) {
            return false;
        }

        // A secret address is excluded only when the caller asks for the check and SecretManager
        // reports blocking, and this happens before any keyword work.
        if(isSecretCheck && SecretManager.isSecretBlocked() && SecretManager.isSecretAddress(address)) {
            return  false;
        }

        // Without keywords, every acceptable row that is not excluded matches.
        if (!TextUtils.isEmpty(keywords)) {

            String keywords_normalized = toPhoneticKey(keywords.toString());

            String phone = c.getString(5);
            // With isIncludeSms, the column 5 value is dropped unless the int in column 8 equals
            // 40, so only those rows can match on it.
            if(isIncludeSms) {
                if(c.getInt(8) != 40)
                    phone = "";
            }
            // Null or empty values skip conversion, and startsWithIgnoreCase then returns false
            // for them.
            String phone_normalized =  TextUtils.isEmpty(phone) ? phone : toPhoneticKey(phone);

            String furigana = c.getString(7);
            String furigana_normalized =  TextUtils.isEmpty(furigana) ? furigana : toPhoneticKey(furigana);

            // When forward name search is off and the address is not an e-mail address, only the
            // column 5 and column 7 values count. Otherwise the raw, unconverted address may also
            // match the start of the key.
            if(!forwardNameSearchAcceptea && !AddressUtil.isEmailAddress(address)) {
                if (!startsWithIgnoreCase(phone_normalized, keywords_normalized.toString())
                        && !startsWithIgnoreCase(furigana_normalized, keywords_normalized.toString())) {
                    return false;
                }
            } else {
                if (!startsWithIgnoreCase(phone_normalized, keywords_normalized.toString())
                        && !startsWithIgnoreCase(furigana_normalized, keywords_normalized.toString())
                        && !startsWithIgnoreCase(address, keywords_normalized.toString())) {
                    return false;
                }
            }
        }

        // Always true here, because a false isAddressOk has already returned.
        return isAddressOk;
    }

    public String toReading(String base) {
        // Walks the text once; an empty string is returned as is, with no lookups.
        int len = base.length();
        if (len == 0) {
            return base;
        }

        Character currentChar, canonicalChar, combiningResult, voicedMarkReading;
        StringBuilder phoneticReading = new StringBuilder();
        for (int i = 0; i < len; i++) {
            currentChar = base.charAt(i);
            // The mark is checked only when another character follows the current one.
            combiningResult = combiningMarkMap.get(currentChar);
            if ((combiningResult != null) && (i+1 < len)) {
                voicedMarkReading = base.charAt(i + 1);
                // For example, if the current character maps to U+304B and the next one is
                // voicedSoundMark, dakutenPairs gives U+304C.
                if (voicedMarkReading.equals(voicedSoundMark)) {
                    combiningResult = dakutenMap.get(combiningResult);
                } else if (voicedMarkReading.equals(handakutenMark)) {
                    combiningResult = handakutenMap.get(combiningResult);
                } else {
                    combiningResult = null;
                }

                // On a hit, i skips past the mark so it is consumed. When the base has no form for
                // that mark, the character stays and the mark is handled as its own character on
                // the next pass.
                if (combiningResult != null) {
                    currentChar = combiningResult;
                    i += 1;
                }
            }

            // Folding runs after combining, so a combined character is also mapped to its
            // canonical reading.
            canonicalChar = baseKanaMap.get(currentChar);
            if (canonicalChar != null) {
                currentChar = canonicalChar;
            }

            // Expansion runs last, so a canonical form from baseKanaMap can also expand.
            String specialReadingValue = specialReadings.get(currentChar);
            if (specialReadingValue != null) {
                phoneticReading.append(specialReadingValue);
            } else {
                phoneticReading.append(currentChar);
            }
        }

        return phoneticReading.toString();
    }
}
