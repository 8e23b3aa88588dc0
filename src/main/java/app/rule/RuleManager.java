/*
 * Keeps one process-wide, in-memory list of rules loaded from the rules provider and applies them
 * to messages. Adding or removing a single rule updates both the provider and the list, and access
 * to the list is synchronized on it. applyRules walks a message cursor and calls matchRules with
 * the folders to search. It writes folder, read or thread changes back through the provider, then
 * notifies the widget and info-sign services.
 */
package app.rule;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import app.database.MessageAddress;
import app.prefs.ProfileSettingManager;
import jp.norvemex.mb.mail.appwidget.AppWidgetUpdateService;
import jp.norvemex.mb.mail.db.MessageDbWrapper;
import jp.norvemex.mb.mail.infosign.InfoSignService;
import jp.norvemex.mb.mail.provider.MailContract;
import jp.norvemex.mb.mail.rule.AbstractRule;
import jp.norvemex.mb.mail.rule.AdvertisementRule;
import jp.norvemex.mb.mail.rule.DomainRule;
import jp.norvemex.mb.mail.rule.RecipientRule;
import jp.norvemex.mb.mail.rule.SenderRule;
import jp.norvemex.mb.mail.rule.SubjectRule;
import mail.util.AdFolderUtil;
import mail.util.FolderCache;
import mail.util.MessageUtil;
import mail.util.ServiceStarter;

import java.util.ArrayList;
import java.util.Iterator;

public class RuleManager {
	private static RuleManager instance;
	private Context context;
	private ArrayList<RuleItem> rules = new ArrayList<RuleItem>();
	
	/**
	 * createRule reads these by position: 0 id, 1 target folder, 2 address or domain, 3 subject, 4
	 * rule type.
	 */
	public static final String[] RULE_PROJECTION = {
		"_id",
		"ruler_folderId",
		"rule_recipients_address",
		"ruler_subject",
		"ruler_type"
	};
	
	private RuleManager(Context context) {
		this.context = context;
		loadRules();
	}
	
	/**
	 * Only the first caller's context is kept and later arguments are ignored; the first call also
	 * runs loadRules on the calling thread.
	 */
	public static synchronized RuleManager getInstance(Context context){
		if(instance == null){
			instance = new RuleManager(context);
		}
		return instance;
	}
	
	private int getRuleType(Cursor cursor){
		return cursor.getInt(4);
	}
	
	/**
	 * Returns the ids of folders of one type in sortOrder. For type 1, folder -6 is dropped unless
	 * isAdBuild, in which case it is appended at the end if the query did not return it.
	 */
	private ArrayList<Long> getFolderIdsByType(int folderType){
	    ArrayList<Long> folderIds = new ArrayList<Long>();
	    
	    Cursor c = context.getContentResolver().query(MailContract.Folder.contentUri, new String[] {"_id"}, "folderType = " + folderType, null, "sortOrder asc");
	    if(c != null){
	        try {
	            while(c.moveToNext()){
	                folderIds.add(c.getLong(0));
	            }
	        } finally {
	            c.close();
	        }
	    }
	
	    if(folderType == 1){
		    if(!AdFolderUtil.isAdBuild()){
		    	// The boxed Long makes this remove(Object), comparing by value, rather than
		    	// remove(int index).
		    	folderIds.remove(Long.valueOf(-6L));
		    } else {
                if(!folderIds.contains(-6L)){
                    folderIds.add(-6L);
                }
		    }
	    }
	    
	    return folderIds;
	}
	
	private void notifyAppWidgetUpdate(){
		Intent i = new Intent(context, AppWidgetUpdateService.class);
		i.setAction(AppWidgetUpdateService.j);
		
		ServiceStarter.startService2(context, i);
	}
	
	private void notifyInfoSignService(){
	    if( !InfoSignService.isInfoSignExists( context ) ){
	        return;
	    }
	    
	    Intent i = new Intent(context, InfoSignService.class);
	    i.setAction(InfoSignService.updateInfoSignAction);
	    
		ServiceStarter.startService2(context, i);
	}
	
	private int applyRules(Cursor c, ArrayList<Long> folderIds, boolean applyToAll){
        ArrayList<Long> sms_folders = null;
        ArrayList<Long> mail_folders = null;
        
        // With no explicit folders, both type lists are fetched once here instead of once per
        // message.
        if(folderIds == null || (folderIds != null && folderIds.isEmpty())){
            sms_folders = getFolderIdsByType(1);
            mail_folders = getFolderIdsByType(2);
        }
        
        ArrayList<Long> applyFolders = null;
        
        // One wrapper and one address object are reused for every row; the fields assigned below
        // are overwritten on each row.
        MessageDbWrapper msg = new MessageDbWrapper();
        MessageAddress addr = new MessageAddress();
        int matchCount = 0;

        ContentValues values = new ContentValues(3);
        
        ContentResolver cr = context.getContentResolver();
        ProfileSettingManager prof = new ProfileSettingManager(context);
        boolean isSpamApplied = prof.isSpamMailFolder();
        
        while(c.moveToNext()){
            // Cursor columns by position: 0 record id, 1 subject, 2 sender address, 3 folder, 4
            // thread, 5 read flag, 6 message type.
            msg.recordId = c.getLong(0);
            msg.folderId = c.getLong(3);
            msg.threadId = c.getLong(4);
            msg.flagRead = c.getInt(5) == 1;
            msg.subject = c.getString(1);
            addr.realAddress = c.getString(2);
            msg.primaryPart = addr;
            msg.msgType = c.getInt(6);
            
            // The values from before matching are kept so that only what the rules changed is
            // written back.
            long originalFolderId = msg.folderId;
            long originalThreadId = msg.threadId;
            boolean originalReadFlag = msg.flagRead;
            
            int folderType = FolderCache.getFolderType(context, msg.folderId);
            boolean isMail = folderType == 2;
            // Explicit folders apply to every message; otherwise a type 1 folder uses the type 1
            // list and any other type uses the type 2 list.
            if(folderIds != null && !folderIds.isEmpty()){
                applyFolders = folderIds;
            } else {
                if(folderType == 1){
                    applyFolders = sms_folders;
                } else {
                    applyFolders = mail_folders;
                }
            }
            
            if(isMail){
                // メールの場合はパーツを読み込んでからルールを適用する
                msg.loadParts(context);
            }
            matchRules(applyFolders, msg);
            
            // Only on a full pass with the profile's spam folder option on: a message still in
            // folder -1 after the rules, whose sender passes isValidSender, is moved to -5, marked
            // read and given a recomputed thread id.
            if(applyToAll && isSpamApplied){
            	if(msg.folderId == -1L){
            		String senderAddr = addr.realAddress;
            		if(MessageUtil.isValidSender(context, senderAddr, null)){
            			// 迷惑メールフォルダに移動させる
            			msg.loadParts(context);
            			msg.folderId = -5L;
            			msg.flagRead = true;
            			msg.updateThreadId(context);
            		}
            	}
            }
            
            boolean isLastCursor = c.isLast();
            
            boolean changeFolder = false;
            if(originalFolderId != msg.folderId){
                changeFolder = true;
            }
            
            // A row is written when its folder changed, or when it is the last row and an earlier
            // row moved. Example: with three rows where only the first moves, row 1 is written
            // with skip_refresh_all, row 2 is not written, and row 3 is written with
            // force_refresh_all. A read or thread change alone is not written on other rows.
            if(changeFolder || (isLastCursor && matchCount > 0)){
                if(changeFolder){
                    matchCount++;
                }

            	values.clear();
            	if(changeFolder){
            		values.put("folderId", msg.folderId);
            	}
            	if(msg.flagRead != originalReadFlag){
            		values.put("flagRead", msg.flagRead);
            	}
            	if(msg.threadId != originalThreadId){
            		values.put("threadId", msg.threadId);
            	}
            	Uri u = null;
            	// The last row goes through the collection URI with an _id selection so it can
            	// carry force_refresh_all; earlier rows use their own item URI with
            	// skip_refresh_all.
            	if(isLastCursor){
            		values.put("_id", msg.recordId);
            		u = MailContract.Message2.allMessageUri.buildUpon()
            			.appendQueryParameter("force_refresh_all", "true")
            			.build();
            	} else {
            		u = ContentUris
            			.withAppendedId(MailContract.Message2.allMessageUri, msg.recordId)
            			.buildUpon()
            			.appendQueryParameter("skip_refresh_all", "true")
            			.build();
            	}
            	cr.update(u, 
            		values, 
            		isLastCursor ? "_id=" + msg.recordId : null, 
            		null);
            }
        }
        
        // These are sent after every pass, even when no message moved.
        notifyAppWidgetUpdate();
        notifyInfoSignService();
        
        return matchCount;
	}
	
	/**
	 * Deletes the provider row first, then drops the first in-memory rule with the same id.
	 */
	public void removeRule(RuleItem item){
		synchronized (rules) {
			Uri u = ContentUris.withAppendedId(MailContract.Rules.contentUri, item.getId());
			context.getContentResolver().delete(u, null, null);
			for(int i = 0; i < rules.size(); i++){
				RuleItem current = rules.get(i);
				if(current.getId() == item.getId()){
					rules.remove(i);
					break;
				}
			}
		}
	}
	
	public int getRuleCount(){
		synchronized (rules) {
			return rules.size();
		}
	}
	
	/**
	 * Returns a fresh list, empty if nothing matches, so callers can iterate it without holding
	 * the lock.
	 */
	public ArrayList<RuleItem> getRulesByFolder(long folderId){
		synchronized (rules) {
			ArrayList<RuleItem> result = new ArrayList<RuleItem>();
			for(RuleItem r : rules){
				if(r.getFolderId() == folderId){
					result.add(r);
				}
			}
			return result;
		}		
	}
	
	public void addRule(RuleItem item){
		synchronized (rules) {
			// The check uses the items' equals; a duplicate is neither inserted nor added.
			// Otherwise the new row id is parsed from the inserted URI and set on the item before
			// it joins the list.
			if(rules.contains(item)){
				return;
			}
			ContentValues val = item.toContentValues();
			ContentResolver cr = context.getContentResolver();
			long id = ContentUris.parseId(cr.insert(MailContract.Rules.contentUri, val));
			item.setId(id);
			rules.add(item);
		}		
	}
	
	/**
	 * Rebuilds the list under the lock, skipping rows whose type createRule does not know; if the
	 * query returns null, the current list is kept.
	 */
	public void loadRules(){
		Cursor c = context.getContentResolver().query(MailContract.Rules.contentUri, RULE_PROJECTION, null, null, null);
		if(c != null){
			try {
				synchronized (rules) {
			    	rules.clear();
					while(c.moveToNext()){
						RuleItem r = RuleManager.this.createRule(c);
						if(r != null){
							rules.add(r);
						}
					}
					// In an ad build, an advertisement rule for folder -6 with id -1 is added in
					// memory only, and only when no loaded rule targets -6.
					if(AdFolderUtil.isAdBuild()){
						boolean flag = false;
						for(RuleItem r : rules){
							if(r.getFolderId() == -6L){
								flag = true;
								break;
							}
						}
						if(!flag){
							rules.add(new AdvertisementRule(-1L, -6L));
						}
					}
				}
			} finally {
				c.close();
			}
		}
	}
	
	/**
	 * Changes only the in-memory list; the provider rows for the folder are left untouched.
	 */
	public void removeRulesByFolder(long folderId){
		synchronized (rules) {
			for(Iterator<RuleItem> it = rules.iterator(); it.hasNext();){
				RuleItem item = it.next();
				if(item.getFolderId() == folderId){
					it.remove();
				}
			}
		}		
	}
	
	public int applyAll(Cursor c){
		// A null or empty cursor returns 0 without running rules or sending notifications.
		if(c == null || c.getCount() == 0){
			return 0;
		}
		
		int result = applyRules(c, null, true);
		return result;
	}
	
	public int applyToFolder(Cursor c, long folderId){
		if(c == null || c.getCount() == 0){
			return 0;
		}

		ArrayList<Long> fList = new ArrayList<Long>();
		fList.add( folderId );
		// Only the given folder's rules are matched, and the spam step is skipped.
		int result = applyRules(c, fList, false);
		
		return result;
	}
	
	/**
	 * 任意のフォルダに存在するルールを適用する。
	 * @param folderIds
	 * @param msg
	 */
	public void matchRules(ArrayList<Long> folderIds, MessageDbWrapper msg){
	    // Result -1 skips a rule, and -2 applies it at once and returns. Any other value is a
	    // priority: only a strictly higher one replaces the candidate, so the earliest of equal
	    // priorities wins and 0 never wins. Example: with folders A then -6 and a rule in A
	    // returning 3, the loop stops at -6 and the rule in A is applied.
	    RuleItem instantRule = null;
	    int ruleTypePriority = 0;	// ルールタイプの優先度
		for(long folderId : folderIds){
		    if(folderId == -6L && instantRule != null){
		        break;
		    }
			ArrayList<RuleItem> rules = getRulesByFolder(folderId);
			synchronized (rules) {
				for(RuleItem rule : rules){
					int result = rule.matchMessage(msg);
					if(result == -1){
						continue;
					} else if(result == -2){
						// 即座にルールを適用して終了
			            rule.getRule().apply(msg);
						return;
					} else {
						if(ruleTypePriority < result){
						    // ルールの優先度が高い
						    instantRule = rule;
						    ruleTypePriority = result;
						}
					}
				}
			}
		}
		if(instantRule != null){
	        instantRule.getRule().apply(msg);
	    }
	}
	
	/**
	 * メッセージのフォルダ種別に属するフォルダのルールをチェックし、ルールに該当する場合には所定のルール処理を行う。
	 * 
	 * @param msg
	 */
	public void applyToMessage(MessageDbWrapper msg){
	    // Searches every folder of the message's own type, in the order getFolderIdsByType
	    // returns.
	    int folderType = FolderCache.getFolderType(context, msg.folderId);
	    ArrayList<Long> folders = getFolderIdsByType(folderType);
	    
	    matchRules(folders, msg);
	}
	
	public RuleItem createRule(Cursor c){
		AbstractRule r = null;
		// Type 0 builds a sender rule, 1 a subject rule, 2 a domain rule, 3 a recipient rule and 4
		// an advertisement rule; any other type yields null, which loadRules skips. The target
		// folder is read as an int.
		if(getRuleType(c) == 1){
			String subject = c.getString(3);
			int moveFolderId = c.getInt(1);
			long id = c.getLong(0);
			r = new SubjectRule(id, 1, moveFolderId, subject);
		} else if (getRuleType(c) == 2){
			String senderDomain = c.getString(2);
			int moveFolderId = c.getInt(1);
			int folderType = FolderCache.getFolderType(context, moveFolderId);
			long id = c.getLong(0);
			r = new DomainRule(id, moveFolderId, senderDomain, folderType);
		} else if (getRuleType(c) == 0) {
			String senderAddr = c.getString(2);
			int moveFolderId = c.getInt(1);
			long id = c.getLong(0);
			r = new SenderRule(id, 0, moveFolderId, senderAddr);
		} else if (getRuleType(c) == 3){
			String recipientAddr = c.getString(2);
			int moveFolderId = c.getInt(1);
			long id = c.getLong(0);
			r = new RecipientRule(id, 3, moveFolderId, recipientAddr);
		} else if (getRuleType(c) == 4){
			int moveFolderId = c.getInt(1);
			long id = c.getLong(0);
			r = new AdvertisementRule(id, moveFolderId);
		}
		return r;
	}
}
