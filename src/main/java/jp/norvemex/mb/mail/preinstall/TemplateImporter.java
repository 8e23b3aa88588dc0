package jp.norvemex.mb.mail.preinstall;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import auth.AuthException;

import app.mail.template.Template;

import app.database.ContentHelper;

import mail.util.LogUtil;
import mail.util.OperatorManager;
import mail.util.PreinstallUtil;
import mail.util.StorageUtil;
import mail.util.TemplateUtil;
import mail.util.MessageUtil;

import jp.norvemex.mb.mail.provider.MailContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the template table in step with the template files on disk. Rows whose file is gone are
 * deleted, changed files are refreshed and new files are inserted.
 */
public class TemplateImporter {

    private static final String TAG = "a";

    /**
     * Fixed at class load. isDebug always returns false, so debug logging is off.
     */
    private static final boolean DEBUG = PreinstallService.isDebug();

    /**
     * If the template cannot be read, this throws and leaves values partly filled, so callers
     * clear values afterwards. A last_used_time of 0 or less leaves that column unset.
     */
    private static void fillContentValues(Context context, File file, long create_time,
            long last_used_time, ContentValues values) throws AuthException, IOException {
        LogUtil.flowOut(TAG, "fillTemplateContentValues()");
        Template template = new Template(context, file);

        values.put("title", template.getTitle());
        values.put("file_path", file.getAbsolutePath());
        values.put("size", file.length());
        values.put("create_time", create_time);
        if (last_used_time > 0) {
            values.put("last_used_time", last_used_time);
        }

        // Only a file whose path ends with exactly this name gets the default thumbnail handling.
        boolean isDefault = file.getAbsolutePath().endsWith("078_gratitude_Mickey.hmt");
        String thumbnail = TemplateUtil.generateThumbnail(context.getApplicationContext(),
                template, isDefault);
        values.put("thumbnail_path", thumbnail);

        LogUtil.flowIn(TAG, "fillTemplateContentValues()");
    }

    static int detectTemplates(Context context) {
        LogUtil.traceOut(TAG, "handleTemplateDetector()");
        int newTemplatesCount = 0;
        // Without storage, the table is left untouched and 0 is returned.
        if (StorageUtil.isStorageAvailable()) {
            List<File> downloadFiles = new ArrayList<File>();

            OperatorManager om = OperatorManager.getInstance(context.getApplicationContext());
            // The download directory depends on the model and operator checks.
            String downloadPath = MessageUtil.isDm015kModel() || om.isDisney()
                    ? PreinstallUtil.disneyTemplateDir : PreinstallUtil.downloadDir;
            TemplateUtil.collectTemplateFiles(new File(downloadPath), 3, downloadFiles);

            ArrayList<File> emptyDirFiles = new ArrayList<File>();
            String templateDirPath = PreinstallUtil.templateDir;
            List<File> templateDirFiles = new ArrayList<File>();
            TemplateUtil.collectTemplateFiles(new File(templateDirPath), 3, templateDirFiles);
            newTemplatesCount = updateTemplates(context, downloadFiles, templateDirFiles, emptyDirFiles);
        }

        LogUtil.traceIn(TAG, "handleTemplateDetector() - newTemplatesCount: " + newTemplatesCount);
        return newTemplatesCount;
    }

    // Returns number of new templates.
    private static int updateTemplates(Context context, List<File> downFiles,
            List<File> templateFiles, List<File> emptyFiles) {
        LogUtil.flowOut(TAG, "updateTemplates()");
        // With no files found anywhere, every template row is deleted, so an empty directory
        // clears the table.
        boolean allEmpty = downFiles.isEmpty() && templateFiles.isEmpty() && emptyFiles.isEmpty();
        if (allEmpty) {
            ContentHelper.delete(context, context.getContentResolver(),
                    MailContract.Template.contentUri, null, null);
            LogUtil.flowIn(TAG, "updateTemplates() - 0");
            return 0;
        }

        // Insert order is downloads first, then template-directory files in reverse path order,
        // for example "b.hmt" before "a.hmt". Earlier files get the smaller last_used_time.
        Collections.sort(emptyFiles, Collections.reverseOrder());
        Collections.sort(templateFiles, Collections.reverseOrder());
        List<File> allTemplateFiles = new ArrayList<File>();
        allTemplateFiles.addAll(downFiles);
        allTemplateFiles.addAll(templateFiles);
        allTemplateFiles.addAll(emptyFiles);

        Map<String, File> existingFiles = new HashMap<String, File>();
        // Keyed by canonical path so differently written paths to one file still match a stored
        // row. If that fails, the absolute path is the key.
        for (File file : allTemplateFiles) {
            try {
                existingFiles.put(file.getCanonicalPath(), file);
            } catch (IOException e) {
                if (DEBUG) {
                    LogUtil.debug(TAG, "" + e);
                }
                existingFiles.put(file.getAbsolutePath(), file);
            }
        }

        Cursor cursor = ContentHelper.query(context, context.getContentResolver(),
                MailContract.Template.contentUri, PreinstallService.PROJECTION, null, null, null);
        List<Integer> oldTemplatesUpdateID = new ArrayList<Integer>();
        List<File> oldTemplatesUpdate = new ArrayList<File>();
        List<Integer> templatesToUpdateId = new ArrayList<Integer>();
        List<File> templatesToUpdate = new ArrayList<File>();
        List<Integer> oldTemplatesRemoveID = new ArrayList<Integer>();
        if (null != cursor) {
            try {
                if (DEBUG) {
                    LogUtil.debug(TAG, cursor.getCount() + " templates in db.");
                }
                while (cursor.moveToNext()) {
                    File file = null;
                    // The stored path is tried both canonicalized and as stored, since either form
                    // may be the key.
                    String canonicalPath = cursor.getString(1);
                    File fileToCheck = new File(canonicalPath);
                    try {
                        canonicalPath = fileToCheck.getCanonicalPath();
                    } catch (IOException e) {
                        if (DEBUG) {
                            LogUtil.debug(TAG, "" + e);
                        }
                    }

                    if (existingFiles.containsKey(canonicalPath) ||
                            existingFiles.containsKey(cursor.getString(1))) {
                        long create_time = cursor.getLong(2);
                        file = existingFiles.get(canonicalPath);
                        if (null != file) {
                            existingFiles.remove(canonicalPath);
                        } else {
                            file = existingFiles.get(cursor.getString(1));
                            existingFiles.remove(cursor.getString(1));
                        }

                        // A matched file leaves the insert list. Whatever is left in
                        // allTemplateFiles afterwards is inserted as new.
                        allTemplateFiles.remove(file);
                        // A file changed since its stored create_time is fully refreshed. For
                        // example, a create_time of 1000 and a lastModified of 2000 means the row
                        // is updated.
                        if (file.lastModified() > create_time) {
                            templatesToUpdateId.add(cursor.getInt(0));
                            templatesToUpdate.add(file);
                            continue;
                        } else {
                            String absolutePath = cursor.getString(1);
                            String externalStorageDirectory = Environment
                                    .getExternalStorageDirectory().getPath();

                            // An unchanged file on external storage keeps its row as is. Any other
                            // unchanged file only gets its file_path rewritten.
                            if (absolutePath.startsWith(externalStorageDirectory)) {
                                // 如果舊圖鑑位於SD Card上, 則不用更新.
                            } else {
                                oldTemplatesUpdateID.add(cursor.getInt(0));
                                oldTemplatesUpdate.add(file);
                            }
                        }
                    } else {
                        // No file exists for this row any more, so it is deleted.
                        oldTemplatesRemoveID.add(cursor.getInt(0));
                    }
                }
            } finally {
                cursor.close();
            }
        }

        if (!oldTemplatesRemoveID.isEmpty()) {
            // Builds, for example, "_id in (3,7,9)". The ids are ints, so only digits and commas
            // go in, and the trailing comma is removed.
            StringBuilder where = new StringBuilder("_id in (");
            for (int i: oldTemplatesRemoveID) {
                where.append(i);
                where.append(",");
            }
            where.deleteCharAt(where.length() - 1);
            where.append(")");
            ContentHelper.delete(context, context.getContentResolver(),
                    MailContract.Template.contentUri, where.toString(), null);
            if (DEBUG) {
                LogUtil.debug(TAG, "delete " + oldTemplatesRemoveID.size() + " not existed templates.");
            }
        }

        // One ContentValues is reused for every row. Between rows only file_path is carried over,
        // and fillContentValues overwrites it.
        ContentValues values = new ContentValues(6);
        Uri uri = null;
        // Update path only for old templates.
        if (!oldTemplatesUpdateID.isEmpty()) {
            for (int i = 0; i < oldTemplatesUpdateID.size(); ++i) {
                values.put("file_path", oldTemplatesUpdate.get(i).getAbsolutePath());
                uri = Uri.withAppendedPath(MailContract.Template.contentUri,
                        oldTemplatesUpdateID.get(i).toString());
                ContentHelper.update(context, context.getContentResolver(),
                        uri, values, null, null);
            }
        }

        int insertCount = 0;
        // One timestamp serves the whole pass.
        long insertTime = System.currentTimeMillis();
        if (!templatesToUpdateId.isEmpty()) {
            int updatedCount = 0;
            for (int i = 0; i < templatesToUpdateId.size(); ++i) {
                File updateFile = templatesToUpdate.get(i);
                long create_time = updateFile.lastModified();

                // For example, a lastModified of 5000 with an insertTime of 9000 stores 9000.
                if (create_time < insertTime) {
                    create_time = insertTime; //  如果更新圖鑑的建立時間比已存在的圖鑑還早, 則調整為最前.
                }

                try {
                    // Passing -1 leaves the stored last_used_time unchanged.
                    fillContentValues(context, updateFile, create_time, -1, values);
                    uri = Uri.withAppendedPath(MailContract.Template.contentUri,
                            templatesToUpdateId.get(i).toString());
                    ContentHelper.update(context, context.getContentResolver(),
                            uri, values, null, null);
                    ++updatedCount;
                    if (DEBUG) {
                        LogUtil.debug(TAG, "update template:" + updateFile);
                    }
                } catch (FileNotFoundException e) {
                    // A file that fails is logged and skipped and is not counted.
                    Log.e(TAG, "Template file not found.", e);
                } catch (IOException e) {
                    Log.e(TAG, "Template parse exception.", e);
                } catch (AuthException e) {
                    Log.e(TAG, "Template parse exception.", e);
                } finally {
                    values.clear();
                }
            }
            if (DEBUG) {
                LogUtil.debug(TAG, "update " + updatedCount + " templates.");
            }
        }

        // New templates share the creation time; the last used time grows by one per file.
        long lastUsedTime = insertTime;
        // With an insertTime of 9000, three files get last_used_time values of 9000, 9001 and
        // 9002. The counter also advances for a file that fails, so gaps are possible.
        for (File insertFile : allTemplateFiles) {
            try {
                fillContentValues(context, insertFile, insertTime, lastUsedTime, values);
                ContentHelper.insert(context, context.getContentResolver(),
                        MailContract.Template.contentUri, values);
                ++insertCount;
                if (DEBUG) {
                    LogUtil.debug(TAG, "insert new template:" + insertFile);
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Template file not found.", e);
            } catch (IOException e) {
                Log.e(TAG, "Template parse exception.", e);
            } catch (AuthException e) {
                Log.e(TAG, "Template parse exception.", e);
            } finally {
                values.clear();
            }

            ++lastUsedTime;
        }
        if (DEBUG) {
            LogUtil.debug(TAG, "insert " + insertCount + " new templates.");
        }

        LogUtil.flowIn(TAG, "updateTemplates() - " + insertCount);
        // Counts only successful inserts. Updated rows are not included.
        return insertCount;
    }
}
