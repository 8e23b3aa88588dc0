/*
 * Drives multi-select mode for a ListView backed by a selection cursor adapter. Checked state
 * lives in the ListView; this class tracks the current ActionMode, puts a spinner in it showing
 * the selected count with a select-all or unselect-all entry, and reports counts to a listener.
 * Select all runs a CheckAllTask that scans positions in the background and checks them on the UI
 * thread in batches of up to 100, pausing 800 ms between batches behind a non-cancelable progress
 * dialog. An invalidated adapter finishes the mode.
 */
package mail.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import app.prefs.ProfileSettingManager;
import app.resources2.ResourceManager;
import jp.norvemex.mb.mail.R;

public abstract class ListMultiSelector implements android.widget.AbsListView.MultiChoiceModeListener
{
  protected Context context;
  protected boolean enabled;
  protected jp.norvemex.mb.mail.ui.BaseSelectionCursorAdapter adapter;
  protected ListView listView;
  /**
   * Non-null only between onActionModeStarted and onDestroyActionMode.
   */
  private ActionMode actionMode;
  private CheckAllTask checkAllTask;
  private boolean checkingAll;
  private Spinner selectAllSpinner;
  private OnSelectionChangedListener selectionListener;
  /**
   * Total used for the all-selected test when the mode starts; set from outside with setBaseline.
   */
  private int selectionBaseline;

  public ListMultiSelector(Context paramContext, ListView paramListView, jp.norvemex.mb.mail.ui.BaseSelectionCursorAdapter paramBaseSelectionCursorAdapter)
  {
    this.enabled = true;
    this.context = paramContext;
    this.listView = paramListView;
    this.adapter = paramBaseSelectionCursorAdapter;
    // When the adapter's data is invalidated the selection no longer matches it, so the action
    // mode is ended.
    this.adapter.registerDataSetObserver(new DataSetObserver()
    {
      @Override
      public void onInvalidated()
      {
        ListMultiSelector.this.finishActionMode();
      }
    });
    return;
  }

  private void setupSelectAllView(ActionMode paramActionMode, int paramInt)
  {
      if (paramActionMode == null)
          return;
      int i = this.listView.getCheckedItemCount();
      String str1 = null, str2 = null;
      // The spinner is created once and reused; only its adapter is replaced on each call.
      if (this.selectAllSpinner == null)
          this.selectAllSpinner = new SelectAllSpinner(this.context);
      // All selected when the checked count equals the given total; e.g. 5 of 5 shows all selected
      // plus unselect all, 3 of 5 shows the plural count plus select all.
      if (i == paramInt) {
          str1 = this.context.getString(R.string.all_item_selected);
          str2 = this.context.getString(R.string.unselect_all);
      } else {
          str1 = this.context.getResources().getQuantityString(R.plurals.x_item_selected, i, new Object[] { Integer.valueOf(i) });
          str2 = this.context.getString(R.string.select_all);
      }
      // Entry 0 is the title shown in the bar, entry 1 the action offered in the dropdown.
      SelectAllSpinnerAdapter localSelectAllSpinnerAdapter = new SelectAllSpinnerAdapter(this.context, new String[]{str1, str2});
      this.selectAllSpinner.setAdapter(localSelectAllSpinnerAdapter);
      paramActionMode.setCustomView(this.selectAllSpinner);
  }

  public void cancelCheckAll()
  {
    if (this.checkAllTask != null)
    {
      // cancel(true) interrupts the background thread, and checkingAll is reset here because
      // onPostExecute is not called for a cancelled AsyncTask.
      this.checkAllTask.cancel(true);
      this.checkAllTask.stop();
      this.checkingAll = false;
    }
  }

  public void startCheckAll()
  {
    // A new task each time, since an AsyncTask can be executed only once.
    this.checkAllTask = new CheckAllTask();
    this.checkAllTask.execute(new Void[0]);
  }

  public void finishActionMode()
  {
    if (this.actionMode != null)
    {
      this.actionMode.finish();
    }
  }

  public int getCheckedCount()
  {
    return this.listView.getCheckedItemCount();
  }

  public void invalidateActionMode()
  {
    if (this.actionMode != null)
      this.actionMode.invalidate();
  }

  public boolean isActionModeActive()
  {
    boolean bool = false;
    if (this.actionMode != null)
      bool = true;
    return bool;
  }

  public boolean isItemChecked(int paramInt)
  {
    return this.listView.isItemChecked(paramInt);
  }

  /**
   * True while a mode started by startActionMode is open, since that is where the tag is set.
   */
  public boolean needsRefresh()
  {
    return (this.actionMode != null) && ("need_refresh".equals(this.actionMode.getTag()));
  }

  public boolean isCheckingAll()
  {
    return this.checkingAll;
  }

  public void onActionModeStarted(ActionMode paramActionMode)
  {
    this.actionMode = paramActionMode;
    // The spinner is only set up once something is checked, using the baseline rather than the
    // current list count.
    if (this.listView.getCheckedItemCount() > 0)
      setupSelectAllView(paramActionMode, this.selectionBaseline);
  }

  public void refreshSelectAll()
  {
    setupSelectAllView(this.actionMode, this.listView.getCount());
  }

  /**
   * A null listener is ignored; use clearListener to remove one.
   */
  public void setSelectionListener(OnSelectionChangedListener paramOnSelectionChangedListener)
  {
    if (paramOnSelectionChangedListener != null)
      this.selectionListener = paramOnSelectionChangedListener;
  }

  @Override
  public void onDestroyActionMode(ActionMode paramActionMode)
  {
    // Modes started by startActionMode carry the tag, so closing them redraws a non-empty list.
    if (("need_refresh".equals(paramActionMode.getTag())) && (!this.adapter.isEmpty()))
      this.adapter.notifyDataSetChanged();
    this.actionMode = null;
    // The listener hears a final count of 0 and is then dropped, so it must be set again for the
    // next mode.
    if (this.selectionListener != null)
      this.selectionListener.onSelectionChanged(0);
    this.selectionListener = null;
  }

  @Override
  public void onItemCheckedStateChanged(ActionMode paramActionMode, int paramInt, long paramLong, boolean paramBoolean)
  {
    // Redraws rows and refreshes the mode when selection is disabled, something is still checked,
    // or the list is empty.
    if ((!this.enabled) || (this.listView.getCheckedItemCount() > 0) || (this.listView.getCount() == 0))
    {
      this.adapter.notifyDataSetChanged();
      if (paramActionMode != null)
        paramActionMode.invalidate();
    }
    if (this.selectionListener != null)
      this.selectionListener.onSelectionChanged(this.listView.getCheckedItemCount());
    // When the last checked item is unchecked in a non-empty list, a new mode is started.
    if ((this.listView.getCheckedItemCount() == 0) && (this.listView.getCount() > 0))
      startActionMode();
  }

  public void toggleSelection(int position)
  {
    this.listView.setItemChecked(position, !this.listView.isItemChecked(position));
  }

  /**
   * Sets the task's flag so the background scan, after its next batch, restarts from position 0
   * with the list's new size.
   */
  public void setWaitEnabled(boolean paramBoolean)
  {
    if (this.checkAllTask != null)
      this.checkAllTask.waitEnabled = paramBoolean;
  }

  public void setBaseline(int paramInt)
  {
    this.selectionBaseline = paramInt;
  }

  public void startActionMode()
  {
    if (this.enabled)
    {
      // The tag marks this mode for the refresh done in onDestroyActionMode and read by
      // needsRefresh.
      this.listView.startActionMode(this).setTag("need_refresh");
      this.adapter.notifyDataSetChanged();
    }
  }

  public void toggleItem(int paramInt)
  {
    this.listView.setItemChecked(paramInt, !this.listView.isItemChecked(paramInt));
  }

  public void clearListener()
  {
    this.selectionListener = null;
  }

  /**
   * Background scan for select all; only onProgressUpdate touches check state, on the UI thread.
   */
  class CheckAllTask extends AsyncTask<Void, Integer, Void>
  {
    private ProgressDialog progressDialog;
    private boolean waitEnabled;

    CheckAllTask()
    {
    }

    /**
     * Errors while dismissing are swallowed so ending the task never throws from here.
     */
    private void dismissDialog()
    {
        try {
            if ((this.progressDialog != null) && (this.progressDialog.isShowing())) {
                this.progressDialog.dismiss();
                return;
            }
        } catch(Exception localException) {

        }
    }

    public void stop()
    {
      dismissDialog();
    }

    @Override
    protected Void doInBackground(Void[] paramArrayOfVoid)
    {
        if (ListMultiSelector.this.listView != null) {
            // With 250 unchecked items the batches are (100 at 0) at once, then (100 at 100) and
            // (50 at 200) each after an 800 ms pause.
            int i = ListMultiSelector.this.listView.getCount();
            restart:
            while (true) {
                // the first batch is checked at once, later batches after a short pause
                boolean firstBatch = true;
                int j = 0;
                while (j < i) {
                    if (this.isCancelled()) {
                        return null;
                    }
                    // Already checked positions are skipped one by one without publishing or
                    // pausing.
                    if (ListMultiSelector.this.listView.isItemChecked(j)) {
                        j++;
                        continue;
                    }
                    if (!firstBatch) {
                        try {
                            // The cancel check takes the monitor that onProgressUpdate holds while
                            // applying a batch, so it waits for a batch in progress.
                            synchronized (this) {
                                if (isCancelled()) {
                                    return null;
                                }
                            }
                            // An interrupt from cancel(true) ends the sleep early; the loop's next
                            // isCancelled check then stops the scan.
                            Thread.sleep(800L);
                        } catch (InterruptedException localInterruptedException) {
                        }
                    }
                    // The last batch is shortened to what is left, e.g. 50 when j is 200 of 250.
                    int k = Math.min(100, i - j);
                    Integer[] arrayOfInteger = new Integer[2];
                    arrayOfInteger[0] = k;
                    arrayOfInteger[1] = j;
                    publishProgress(arrayOfInteger);
                    if (waitEnabled) {
                        // the list has changed: start over with its new size
                        waitEnabled = false;
                        i = ListMultiSelector.this.listView.getCount();
                        // The batch just published is still applied, and j and firstBatch reset
                        // when the outer loop starts again.
                        continue restart;
                    }
                    // Jumps past the whole batch; positions inside it that were already checked
                    // are skipped in onProgressUpdate.
                    j += k;
                    firstBatch = false;
                }
                return null;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void paramVoid)
    {
      // Clears a pending restart request so setWaitEnabled cannot affect a finished task.
      this.waitEnabled = false;
      dismissDialog();
      ListMultiSelector.this.checkingAll = false;
    }

    @Override
    protected void onProgressUpdate(Integer[] paramArrayOfInteger)
    {
        synchronized(this) {
            int batchSize = paramArrayOfInteger[0].intValue();
            int start = paramArrayOfInteger[1].intValue();
            int count = ListMultiSelector.this.listView.getCount();
            // Clamps to the list's size now, e.g. start 200, batch 100 and 250 rows check 50; a
            // start past the end checks nothing.
            if (start + batchSize > count)
                batchSize = count - start;
            for (int i = 0; i < batchSize; i++) {
                int position = start + i;
                if (!ListMultiSelector.this.listView.isItemChecked(position)) {
                    ListMultiSelector.this.listView.setItemChecked(position, true);
                }
            }
        }
    }

    @Override
    protected void onPreExecute()
    {
      ListMultiSelector.this.checkingAll = true;
      String str = ListMultiSelector.this.context.getString(R.string.select_all_wait);
      // Indeterminate and not cancelable, so the user waits until the task finishes or
      // cancelCheckAll dismisses it.
      this.progressDialog = ProgressDialog.show(ListMultiSelector.this.context, ListMultiSelector.this.context.getString(R.string.selecting_dialog_title), str, true, false);
      this.progressDialog.setIcon(ResourceManager.getDrawableId("ic_dialog_processing"));
      MessageUtil.styleDialogPanels(ListMultiSelector.this.context, this.progressDialog);
    }
  }

  private class SelectAllSpinner extends Spinner
  {
    public SelectAllSpinner(Context paramContext)
    {
      super(paramContext, null, android.R.attr.actionDropDownStyle);
    }

    @Override
    public void setSelection(int paramInt)
    {
      // Always goes back to entry 0 so the bar keeps showing the count title.
      super.setSelection(0);
      if (paramInt == 1)
      {
        int i = ListMultiSelector.this.listView.getCount();
        // Entry 1 means select all unless every row is checked, in which case it means unselect
        // all.
        if (ListMultiSelector.this.listView.getCheckedItemCount() != i)
        {
          ListMultiSelector.this.startCheckAll();
        }
        else
        {
          // Unselect all is done by finishing the mode and opening a new one.
          ListMultiSelector.this.actionMode.finish();
          ListMultiSelector.this.startActionMode();
        }
      }
    }
  }

  private class SelectAllSpinnerAdapter extends ArrayAdapter<String>
  {
    public SelectAllSpinnerAdapter(Context paramContext, String[] paramArrayOfString)
    {
      // Row layout follows the profile theme, using the white variant when the theme is "white".
      super(paramContext, "white".equals(new ProfileSettingManager(paramContext).getTheme()) ? R.layout.white_spinner_dropdown_item : R.layout.spinner_dropdown_item, paramArrayOfString);
    }

    @Override
    public View getDropDownView(int paramInt, View paramView, ViewGroup paramViewGroup)
    {
      // Entry 0 is replaced by an empty view so the dropdown shows only the action entry.
      if (paramInt == 0)
      {
        return new View(getContext());
      }
      else
      {
        View localView = super.getDropDownView(paramInt, null, paramViewGroup);
        localView.setBackgroundDrawable(ResourceManager.getDrawable("dropdown_spinner_background"));
        return localView;
      }
    }
  }

  /**
   * Receives the checked count after each change, and 0 when the mode ends.
   */
  public static abstract interface OnSelectionChangedListener
  {
    public abstract void onSelectionChanged(int paramInt);
  }
}
