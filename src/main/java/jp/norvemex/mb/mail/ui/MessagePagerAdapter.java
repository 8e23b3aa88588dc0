/*
 * Feeds a ViewPager with one MessageFragment per message id, and keys live fragments and saved
 * instance states by message id rather than by page position, so pages follow their message when
 * the id list is reordered. instantiateItem and destroyItem queue adds and removes on one shared
 * FragmentTransaction, which finishUpdate commits and runs. When a page is destroyed its state is
 * kept in savedStates and given to the next fragment created for the same id. saveState and
 * restoreState carry both maps across a recreation. setMessageIds replaces the list, and
 * getItemPosition then moves or drops the existing pages.
 */
package jp.norvemex.mb.mail.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.legacy.app.FragmentCompat;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MessagePagerAdapter extends PagerAdapter {
    /**
     * Read once when the class loads; it gates the verbose and debug logging so those strings are
     * built only when the MessageAdapter tag is enabled at level 3 (Log.DEBUG).
     */
    private static final boolean LOGGABLE;
    private int accountId;
    /**
     * Opened lazily by the first instantiateItem or destroyItem of an update pass, and shared
     * until finishUpdate commits it and resets it to null.
     */
    private FragmentTransaction currentTransaction;
    /**
     * Private copy of the caller's list that also serves as the lock for size and index reads.
     */
    private List<Long> messageIds;
    private boolean retainFragments;
    /**
     * A null value marks an id whose page was destroyed, so instantiateItem builds a new fragment
     * for it and saveState skips it.
     */
    private HashMap<Long, Fragment> fragments = null;
    private HashMap<Long, Fragment.SavedState> savedStates = null;
    private final FragmentManager fragmentManager;
    private Fragment currentPrimary = null;
    private boolean isPreview = false;

    static {
        LOGGABLE = Log.isLoggable("MessageAdapter", 3);
    }

    /**
     * The ids are copied, so later changes to the caller's list have no effect until setMessageIds
     * is called.
     */
    public MessagePagerAdapter(FragmentManager fm, List<Long> messageIds, int accountId, boolean isPreview) {
        this.currentTransaction = null;
        this.retainFragments = false;
        this.fragments = new HashMap<>();
        this.savedStates = new HashMap<>();
        this.fragmentManager = fm;
        this.messageIds = new ArrayList();
        this.messageIds.addAll(messageIds);
        this.accountId = accountId;
        this.isPreview = isPreview;
    }

    private Fragment createFragment(int position, long messageId) {
        return MessageFragment.newInstance(position, messageId, this.accountId, this.isPreview, !this.retainFragments);
    }

    /**
     * An out-of-range position is logged and answered with the first id instead of throwing.
     */
    private long getMessageId(int position) {
        synchronized (this.messageIds) {
            if (position < 0 || position >= this.messageIds.size()) {
                Log.w("MessageAdapter", "MessageIdsList = " + this.messageIds + " but position = " + position);
                return this.messageIds.get(0).longValue();
            }
            return this.messageIds.get(position).longValue();
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        MessageFragment f = (MessageFragment) object;
        // The id comes from the fragment's own arguments, not from position, so the right map
        // entries are updated even after the list was reordered.
        long messageId = f.getArguments().getLong("message_id");
        if (this.currentTransaction == null) {
            this.currentTransaction = this.fragmentManager.beginTransaction();
        }
        if (LOGGABLE) {
            Log.v("MessageAdapter", "Removing item #" + position + ": f=" + object + " v=" + ((Fragment) object).getView());
        }
        Fragment.SavedState fss = null;
        try {
            // Throws IllegalStateException when the fragment is not in this manager; the page is
            // then removed without keeping its state.
            fss = this.fragmentManager.saveFragmentInstanceState(f);
        } catch (IllegalStateException e) {
            Log.w("MessageAdapter", e.getMessage());
        }
        if (fss != null) {
            this.savedStates.put(Long.valueOf(messageId), fss);
        }
        this.fragments.put(Long.valueOf(messageId), null);
        this.currentTransaction.remove(f);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (this.currentTransaction != null) {
            // Allowing state loss keeps a pager update after onSaveInstanceState from throwing.
            // The pending transactions then run at once, so the queued adds and removes take
            // effect before the pager goes on.
            this.currentTransaction.commitAllowingStateLoss();
            this.currentTransaction = null;
            this.fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public int getCount() {
        int size;
        synchronized (this.messageIds) {
            size = this.messageIds.size();
        }
        return size;
    }

    @Override
    public int getItemPosition(Object object) {
        MessageFragment fragment = (MessageFragment) object;
        Bundle args = fragment.getArguments();
        int pos = args.getInt("message_position");
        long messageId = args.getLong("message_id");
        int newpos = this.messageIds.indexOf(Long.valueOf(messageId));
        if (newpos == pos) {
            return -1;
        }
        if (newpos < 0) {
            return -2;
        }
        if (LOGGABLE) {
            Log.d("MessageAdapter", "Update position of fragment:" + fragment + " from " + pos + " to " + newpos);
        }
        args.putInt("message_position", newpos);
        return newpos;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        long messageId = getMessageId(position);
        Fragment fragmentF = this.fragments.get(Long.valueOf(messageId));
        // A fragment that is still alive for this id is reused, so one message never gets two
        // fragments.
        if (fragmentF != null) {
            return fragmentF;
        }
        if (this.currentTransaction == null) {
            this.currentTransaction = this.fragmentManager.beginTransaction();
        }
        Fragment f = createFragment(position, messageId);
        if (LOGGABLE) {
            Log.v("MessageAdapter", "Adding item #" + position + ": f=" + f);
        }
        Fragment.SavedState fss = this.savedStates.get(Long.valueOf(messageId));
        if (fss != null) {
            // Restores the state that destroyItem captured, so a message scrolled away and back
            // keeps its saved state.
            f.setInitialSavedState(fss);
        }
        // New pages start with their menu hidden; setPrimaryItem shows the menu for the current
        // page only.
        FragmentCompat.setMenuVisibility(f, false);
        this.fragments.put(Long.valueOf(messageId), f);
        // Only queued here; the fragment is added to the container when finishUpdate commits.
        this.currentTransaction.add(container.getId(), f);
        return f;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public void restoreState(Parcelable parcelable, ClassLoader loader) {
        if (parcelable != null) {
            Bundle bundle = (Bundle) parcelable;
            bundle.setClassLoader(loader);
            Parcelable[] fss = bundle.getParcelableArray("states");
            long[] messageIds = bundle.getLongArray("saved_messageids");
            // Both maps are cleared first, so any entries from before the restore are dropped.
            this.savedStates.clear();
            this.fragments.clear();
            if (fss != null) {
                for (int i = 0; i < fss.length; i++) {
                    // Pairs entries by index, so the two arrays must have the same length and
                    // order, as saveState writes them.
                    this.savedStates.put(Long.valueOf(messageIds[i]), (Fragment.SavedState) fss[i]);
                }
            }
            for (String key : bundle.keySet()) {
                // Only fragment keys start with f; "states" and "saved_messageids" do not. For
                // example, key f42 restores the fragment for message 42.
                if (key.startsWith("f")) {
                    long messageId = Long.parseLong(key.substring(1));
                    Fragment f = this.fragmentManager.getFragment(bundle, key);
                    if (f != null) {
                        FragmentCompat.setMenuVisibility(f, false);
                        this.fragments.put(Long.valueOf(messageId), f);
                    } else {
                        Log.w("MessageAdapter", "Bad fragment at key " + key);
                    }
                }
            }
        }
    }

    @Override
    public Parcelable saveState() {
        // Returns null when there are no saved states and no live fragments.
        int N = this.savedStates.size();
        Bundle bundle = null;
        if (N > 0) {
            bundle = new Bundle();
            long[] messageIds = new long[N];
            int i = 0;
            for (Long l : this.savedStates.keySet()) {
                messageIds[i] = l.longValue();
                i++;
            }
            Fragment.SavedState[] fss = new Fragment.SavedState[N];
            int j = 0;
            while (j < N) {
                // Each state is looked up by the id already placed at the same index, so index j
                // of both arrays refers to the same message.
                fss[j] = this.savedStates.get(Long.valueOf(messageIds[j]));
                j++;
            }
            bundle.putLongArray("saved_messageids", messageIds);
            bundle.putParcelableArray("states", fss);
        }
        for (Long messageId : this.fragments.keySet()) {
            Fragment f = this.fragments.get(messageId);
            if (f != null) {
                if (bundle == null) {
                    bundle = new Bundle();
                }
                String key = "f" + messageId;
                try {
                    // If this throws IllegalStateException, that fragment is left out of the
                    // bundle and the rest are still saved.
                    this.fragmentManager.putFragment(bundle, key, f);
                } catch (IllegalStateException e) {
                    Log.w("MessageAdapter", e.getMessage());
                }
            }
        }
        return bundle;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // Only the newly primary fragment gets setMenuVisibility(fragment, true); the one it replaces gets false.
        if (fragment != this.currentPrimary) {
            if (this.currentPrimary != null) {
                FragmentCompat.setMenuVisibility(this.currentPrimary, false);
            }
            if (fragment != null) {
                FragmentCompat.setMenuVisibility(fragment, true);
            }
            this.currentPrimary = fragment;
        }
    }

    public void setMessageIds(List<Long> messageIds) {
        if (messageIds == null) {
            return;
        }
        // The equality check runs before taking the lock. notifyDataSetChanged makes the pager
        // call getItemPosition for each existing page.
        if (!this.messageIds.equals(messageIds)) {
            synchronized (this.messageIds) {
                this.messageIds.clear();
                this.messageIds.addAll(messageIds);
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public void startUpdate(ViewGroup container) {
    }

    /**
     * Acts only when the value changes. The flag is read in createFragment, so it applies to
     * fragments created afterwards.
     */
    public void setRetainFragments(boolean retainFragments) {
        if (this.retainFragments != retainFragments) {
            this.retainFragments = retainFragments;
            if (!retainFragments) {
                for (Long l : this.fragments.keySet()) {
                    Fragment f = this.fragments.get(l);
                    if (f != null) {
                        f.setRetainInstance(true);
                    }
                }
            }
        }
    }
}
