/*
 * Shows one referenced message in a ViewPager of MessageFragments and acts as their MessageHost;
 * the message id comes from the intent's data URI. Across configuration changes, the id list,
 * position, id and current fragment are carried in a NonConfigurationState. Across process death,
 * a Serializable SavedState travels in the Bundle. Both are written only while restoredFromState
 * is true, and only a restore from one of them sets it. Before super.onCreate,
 * removeStaleFragments uses reflection on framework internals to prune retained fragments that
 * lack saved state. The adapter retains fragments from onPause or onSaveInstanceState until
 * onResume.
 */
package jp.norvemex.mb.mail.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import app.mail.compose.ContactCache;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.norvemex.mb.mail.DecoreMailApp;
import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.db.MessageDbWrapper;
import mail.util.PermissionUtil;

public class ViewReferenceMessageActivity extends CustomTitleActivity implements MessageFragment.MessageHost {

    private ViewPager pager;
    private MessagePagerAdapter pagerAdapter;
    private List<Long> messageIds;
    /**
     * Read from the Bundle in onCreate and written back unchanged in onSaveInstanceState.
     */
    private ArrayList<Object> savedAttachmentsState;

    private long messageId;
    private MessageFragment currentFragment;
    /**
     * Taken from the "message_type" extra, 0 when absent, and handed to the pager adapter.
     */
    private int messageType = 0;
    private boolean restoredFromState;
    private CharSequence titleText;
    /**
     * Assigned in this class only from restored state; it starts at 0.
     */
    private int currentPosition;
    private Uri messageUri;

    /**
     * Held in memory by the framework across a configuration change, so it can keep a live
     * fragment reference.
     */
    private static class NonConfigurationState {

        long messageId;
        int position;
        List<Long> messageIds;
        MessageFragment fragment;
    }

    /**
     * Bundle-safe subset of NonConfigurationState without the fragment. messageIds must hold a
     * serializable list such as ArrayList.
     */
    private static class SavedState implements Serializable {

        long messageId;
        int position;
        List<Long> messageIds;
    }

    /**
     * setAccessible allows private framework fields to be read. A missing field name throws
     * NoSuchFieldException, which the caller's catch logs.
     */
    private static Field getDeclaredField(Class clazz, String name) throws NoSuchFieldException {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    // Drops retained fragments whose state is missing from the saved fragment manager state.
    private void removeStaleFragments(Bundle savedInstanceState) {
        // A fresh launch has nothing to prune.
        if (savedInstanceState == null) {
            return;
        }
        // Key under which Activity stores its fragment manager state.
        Parcelable fm = savedInstanceState.getParcelable("android:fragments");
        if (fm == null) {
            return;
        }
        try {
            // Every reflective step below can throw; any exception is logged and pruning stops,
            // leaving the retained list as it is.
            Object lastNonConfig = getDeclaredField(Activity.class,
                    "mLastNonConfigurationInstances").get(this);
            if (lastNonConfig == null) {
                return;
            }
            ArrayList<Fragment> fragments = (ArrayList<Fragment>) getDeclaredField(
                    Class.forName("android.app.Activity$NonConfigurationInstances"),
                    "fragments").get(lastNonConfig);
            if (fragments == null) {
                return;
            }
            Object[] added = (Object[]) getDeclaredField(
                    Class.forName("android.app.FragmentManagerState"),
                    "mActive").get(fm);
            if (added == null) {
                return;
            }
            // A fragment's mIndex is its slot in the saved mActive array.
            Field f = getDeclaredField(Fragment.class, "mIndex");
            // Removing through the iterator changes the list during the walk without a
            // ConcurrentModificationException.
            for (Iterator<Fragment> i = fragments.iterator(); i.hasNext();) {
                Fragment fragment = i.next();
                int index = f.getInt(fragment);
                // A retained fragment whose mIndex lies outside the saved mActive array, or whose
                // slot there is empty, has no saved entry, so it is dropped from the retained list.
                if (index < 0 || index >= added.length || added[index] == null) {
                    Log.w("ViewReferenceMessageActivity",
                            "!!!!!!!! State of fragment:" + fragment + " is not saved, removed it.");
                    i.remove();
                }
            }
        } catch (Exception e) {
            Log.w("ViewReferenceMessageActivity", e.getLocalizedMessage(), e);
        }
    }

    private void refreshPager() {
        // The first call creates and attaches the adapter; later calls only hand it the new id
        // list.
        if (pagerAdapter == null) {
            pagerAdapter = new MessagePagerAdapter(getFragmentManager(), messageIds, messageType, isSimpleMode());
            pager.setAdapter(pagerAdapter);
        } else {
            pagerAdapter.setMessageIds(messageIds);
        }
    }

    @Override
    protected View createContentView() {
        // Installs the layout directly and returns null to the base class instead of a view.
        setContentView(R.layout.view_receive_message_activity);
        return null;
    }

    @Override
    protected void setupTitle() {
        super.setupTitle();
    }

    @Override
    protected void setupViews() {

    }

    @Override
    protected void setupListeners() {

    }
    
    @Override
    public void setLoading(boolean loading, long messageId) {
        
    }

    @Override
    public boolean isBodyReady() {
        // Always false for this host.
        return false;
    }
    
    @Override
    public boolean finishIfNotBusy() {
        // initFailed comes from the base class; a failed init finishes at once instead of asking
        // the base class.
        if (initFailed) {
            finish();
            return true;
        }
        return super.finishIfNotBusy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tracing runs only when the app flag is on and the tag logs at VERBOSE level; onStop
        // stops it under the same test.
        if (DecoreMailApp.enableLaunchTracing && Log.isLoggable("Mail:view_message", Log.VERBOSE)) {
            Debug.startMethodTracing("smail_view_message" + System.currentTimeMillis());
            Log.d("Mail", "start tracing smail_view_message");
        }
        // Must run before super.onCreate, because that call restores fragments from the retained
        // instances and the saved state.
        removeStaleFragments(savedInstanceState);
        super.onCreate(savedInstanceState);
        // On failure the rest is skipped and pagerAdapter stays null, which is why the later
        // lifecycle methods check initFailed too.
        if (initFailed) {
    		return;
    	}
        Intent intent = getIntent();
        Uri uri = intent.getData();
        messageUri = uri;
        // The URI must end in a numeric id; otherwise parseId throws.
        messageId = ContentUris.parseId(uri);
        messageType = getIntent().getIntExtra("message_type", 0);

        SavedState savedState = null;
        NonConfigurationState state = (NonConfigurationState) getLastNonConfigurationInstance();
        // State kept across a configuration change wins over the Bundle.
        if (state != null) {
            currentPosition = state.position;
            messageId = state.messageId;
            messageIds = state.messageIds;
            currentFragment = state.fragment;
            restoredFromState = true;
        } else {
            if (savedInstanceState != null) {
                savedState = (SavedState) savedInstanceState.getSerializable("saved_state");
                savedAttachmentsState = (ArrayList) savedInstanceState.getSerializable("saved_atts_state");
            }
            // Fresh start: the list holds only the intent's id, for example [42] for a URI ending
            // in 42.
            if (savedState == null) {
                messageIds = new ArrayList<Long>();
                messageIds.add(messageId);
            } else {
                currentPosition = savedState.position;
                messageId = savedState.messageId;
                messageIds = savedState.messageIds;
                restoredFromState = true;
            }
        }

        pager = (ViewPager) findViewById(R.id.pager);
        refreshPager();

        // The permission is asked for only on first creation, so a recreation does not prompt
        // again. The answer comes back with request code 21.
        if (!PermissionUtil.hasPermission(this, "android.permission.READ_CONTACTS")) {
            if (savedInstanceState == null) {
                PermissionUtil.requestPermission(this, "android.permission.READ_CONTACTS", 21);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri uri = intent.getData();
        // A repeat of the same URI is ignored. A new one resets the list to its single id and
        // clears restoredFromState.
        if (!initFailed && uri != null && !uri.equals(messageUri)) {
            messageUri = uri;
            messageId = ContentUris.parseId(uri);
            messageType = intent.getIntExtra("message_type", 0);
            // Locks the list object while it is cleared and refilled.
            synchronized (messageIds) {
                messageIds.clear();
                messageIds.add(messageId);
                restoredFromState = false;
            }
            refreshPager();
            setIntent(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (initFailed) {
    		return;
    	}
        // Fragments are retained while the activity is paused; onResume turns this off.
        pagerAdapter.setRetainFragments(true);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Handles only request code 21 from onCreate. Contacts are refreshed only when every
        // permission was granted.
        if(requestCode == 21){
            if (PermissionUtil.isAllGranted(grantResults)) {
                ContactCache.refresh(this);
                DecoreMailApp.registerContactObservers();
                PermissionUtil.onContactsGranted(this);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (initFailed) {
    		return;
    	}
        ((MessageViewPager) pager).setRecordCurItem(currentPosition);
        super.onRestoreInstanceState(savedInstanceState);
        // If restored view state left the pager elsewhere, it jumps to currentPosition without
        // animation.
        if (pager.getCurrentItem() != currentPosition) {
            Log.d("ViewReferenceMessageActivity", "retore to position: " + currentPosition);
            pager.setCurrentItem(currentPosition, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (initFailed) {
    		return;
    	}
        pagerAdapter.setRetainFragments(false);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        if (initFailed) {
    		return null;
    	}
        // Otherwise null is returned, so a configuration change after a fresh launch starts again
        // from the intent.
        if (restoredFromState) {
            NonConfigurationState state = new NonConfigurationState();
            state.messageIds = messageIds;
            state.position = currentPosition;
            state.messageId = messageId;
            state.fragment = currentFragment;
            return state;
        }
        return null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (initFailed) {
    		return;
    	}
        pagerAdapter.setRetainFragments(true);
        if (restoredFromState) {
            SavedState savedState = new SavedState();
            savedState.messageIds = messageIds;
            savedState.position = currentPosition;
            savedState.messageId = messageId;
            outState.putSerializable("saved_state", savedState);
        }
        // Written even when null.
        outState.putSerializable("saved_atts_state", savedAttachmentsState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (DecoreMailApp.enableLaunchTracing && Log.isLoggable("Mail:view_message", Log.VERBOSE)) {
            Log.d("Mail", "stop tracing smail_view_message");
            Debug.stopMethodTracing();
        }
    }

    @Override
    public boolean isMessageVisible(long messageId) {
        // Only the main message counts as visible; fragments for other ids get false.
        return messageId == this.messageId;
    }

    @Override
    public boolean onMessageLoaded(MessageDbWrapper messageDbWrapper) {
        // The title is set only for the main message, and false is returned in every case.
        if (messageDbWrapper.recordId == messageId) {
            titleText = getString(R.string.reference_message);
            setActionBarTitle("  " + titleText);
        }

        return false;
    }

    @Override
    public void onMessageChanged(MessageDbWrapper messageDbWrapper) {
    }

    @Override
    public void registerFragment(MessageFragment fragment) {
        // Keeps only the fragment for the main message id, so onRetainNonConfigurationInstance
        // carries that one.
        if (fragment != null && fragment.getMessageId() == messageId) {
            currentFragment = fragment;
        }
    }
}
