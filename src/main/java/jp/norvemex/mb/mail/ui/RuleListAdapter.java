/*
 * Backs an editable list of rules and holds all edits until commitChanges writes them through
 * RuleManager. Rules are kept in three lists. editingRules holds the rules shown. secretRules
 * holds hidden sender or recipient rules whose address SecretManager reports as secret while
 * secret blocking is on. deletedRules holds stored rules the user removed. Each rule gets an
 * increasing position from startIndex, kept both on the rule and in the positions map, and
 * rebalanceRules uses it to restore order when rules move between the shown and hidden lists.
 * saveState and restoreState carry all three lists and the counter across a Bundle.
 */
package jp.norvemex.mb.mail.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import jp.norvemex.mb.mail.R;
import jp.norvemex.mb.mail.rule.RecipientRule;
import jp.norvemex.mb.mail.rule.SenderRule;
import app.resources2.ResourceManager;
import app.rule.RuleItem;
import app.rule.RuleManager;
import app.device.SecretManager;
import theme.ThemeDrawables;

public class RuleListAdapter extends BaseAdapter {

    public interface ContentChangeListener {
        public void onContentChanged();
    }

    /**
     * Bundle keys shared by saveState and restoreState; the two methods must use the same keys.
     */
    private final String deletedRulesKey = "DeletedRules_key";
    private final String editingRulesKey = "EditingRules_key";
    private final String secretRulesKey = "SecretRules_key";
    private final String startIndexKey = "StartIndex_key";

    private Context context;
    private RuleManager ruleStore;
    private ArrayList<RuleItem> deletedRules;
    private ArrayList<RuleItem> editingRules;
    // Sender/recipient rules on secret addresses, kept out of the visible list
    private ArrayList<RuleItem> secretRules;

    private ContentChangeListener contentListener;
    private RuleListActivity.RuleSelectListener deleteListener;
    private HashMap<RuleItem, Integer> positions;
    /**
     * The next position to hand out. It only grows, so positions follow insertion order even after
     * rules are removed.
     */
    private int startIndex = 0;

    public RuleListAdapter(Context context) {
        this.context = context;
        this.ruleStore = RuleManager.getInstance(context.getApplicationContext());
        this.deletedRules = new ArrayList<>();
        this.editingRules = new ArrayList<>();
        this.secretRules = new ArrayList<>();
        this.positions = new HashMap<>();
    }

    private void notifyChanged() {
        if (contentListener != null) {
            contentListener.onContentChanged();
        }
        notifyDataSetChanged();
    }

    /**
     * Appends the rules from a saved array and rebuilds the positions map from the position each
     * rule carries. Entries that are not RuleItem are skipped, and a null or empty array leaves
     * the list unchanged.
     */
    private void restoreRules(ArrayList<RuleItem> rules, Parcelable[] array) {
        if (array == null || array.length <= 0) {
            return;
        }
        for (Parcelable item : array) {
            if (item instanceof RuleItem) {
                RuleItem rule = (RuleItem) item;
                rules.add(rule);
                positions.put(rule, rule.getPosition());
            }
        }
    }

    /**
     * An empty list is saved as null, which restoreRules reads back as nothing to restore.
     */
    private Parcelable[] toParcelables(ArrayList<RuleItem> rules) {
        if (rules != null && rules.size() > 0) {
            Parcelable[] parcels = new Parcelable[rules.size()];
            for (int i = 0; i < rules.size(); i ++) {
                parcels[i] = (Parcelable) rules.get(i);
            }
            return parcels;
        }
        return null;
    }

    /**
     * The new rule takes the next position. It goes into the hidden secret list only when blocking
     * is on, it is a sender or recipient rule, and its rule_recipients_address is secret.
     */
    public void addRule(RuleItem rule) {
        if (rule != null) {
            int pos = startIndex++;
            rule.setPosition(pos);
            positions.put(rule, pos);
            if (SecretManager.isSecretBlocked()
                && (rule instanceof SenderRule || rule instanceof RecipientRule)
                && SecretManager.isSecretAddress((String) rule.toContentValues().get("rule_recipients_address"))) {
                secretRules.add(rule);
            } else {
                editingRules.add(rule);
            }
            notifyChanged();
        }
    }

    public void setContext(Context ctx) {
        this.context = ctx;
    }

    public void saveState(Bundle outState) {
        if (deletedRules != null) {
            outState.putParcelableArray(deletedRulesKey, toParcelables(deletedRules));
        }
        if (editingRules != null) {
            outState.putParcelableArray(editingRulesKey, toParcelables(editingRules));
        }
        if (secretRules != null) {
            outState.putParcelableArray(secretRulesKey, toParcelables(secretRules));
        }
        outState.putInt(startIndexKey, startIndex);
    }

    /**
     * Hidden secret rules count too: with 15 rules shown and 5 hidden the total reaches 20, so no
     * room is reported.
     */
    public boolean hasRoom() {
        return this.totalCount() < 20;
    }

    /**
     * Takes the other adapter's lists and map by reference, so afterwards both adapters share and
     * change the same objects.
     */
    public void copyFrom(RuleListAdapter src) {
        if (null != src) {
            deletedRules = src.deletedRules;
            editingRules = src.editingRules;
            secretRules = src.secretRules;
            positions = src.positions;
            startIndex = src.startIndex;
        }
    }

    @Override
    public int getCount() {
        // Only editingRules are displayed; secret and deleted rules have no row.
        return editingRules.size();
    }

    @Override
    public Object getItem(int position) {
        return editingRules.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final RuleItem rule = editingRules.get(position);

        View view;
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.rule_list_item, null);

            TextView contentText = (TextView) view.findViewById(R.id.rule_content);
            // The colour and the delete icon are set only when a row is inflated; recycled rows
            // keep what they already have.
            int contentTextColor = ResourceManager.getColor("rule_list_item_content_text_color");
            contentText.setTextColor(contentTextColor);
            final ImageButton deleteButton = (ImageButton) view.findViewById(R.id.delete_rule);
            Drawable deleteDrawable = ThemeDrawables.getDrawable(
                    ThemeDrawables.isDarkTheme(context),
                    "btn_rule_group_delete");
            deleteButton.setImageDrawable(deleteDrawable);
            // The click handler reads the tag rather than the captured rule. Because the tag is
            // reset on every bind, a recycled row reports the rule it currently shows.
            deleteButton.setTag(rule);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (deleteListener != null) {
                        deleteListener.onRuleSelected((RuleItem) deleteButton.getTag());
                    }
                }
            });
        } else {
            view = convertView;
            ImageButton deleteButton = (ImageButton) view.findViewById(R.id.delete_rule);
            deleteButton.setTag(rule);
        }

        rule.bindView(view);

        return view;
    }

    /**
     * A rule with id -1 was never stored, so it is simply dropped. A stored rule is queued in
     * deletedRules for commitChanges.
     */
    public void removeRule(RuleItem rule) {
        if (rule == null) {
            return;
        }
        editingRules.remove(rule);
        positions.remove(rule);
        if (rule.getId() != -1) {
            deletedRules.add(rule);
        }
        notifyChanged();
    }

    public int totalCount() {
        return editingRules.size() + secretRules.size();
    }

    /**
     * Hidden secret rules are checked as well, so a new rule equivalent to a hidden one counts as
     * a duplicate.
     */
    public boolean hasDuplicate(RuleItem rule) {
        if (rule == null) {
            return false;
        }
        for (RuleItem r : editingRules) {
            if (rule.isEquivalent(r)) {
                return true;
            }
        }
        for (RuleItem r : secretRules) {
            if (rule.isEquivalent(r)) {
                return true;
            }
        }
        return false;
    }

    public boolean isEditing(RuleItem rule) {
        return editingRules.contains(rule);
    }

    /**
     * Adds one rule per remaining cursor row, each with the next position, and keeps whatever the
     * lists already hold. The secret test runs only while blocking is on.
     */
    public void loadFromCursor(Cursor rulesCursor) {
        if (rulesCursor == null) {
            return;
        }

        if (SecretManager.isSecretBlocked()) {
            while (rulesCursor.moveToNext()) {
                RuleItem rule = RuleManager.getInstance(context.getApplicationContext()).createRule(rulesCursor);
                int pos = startIndex++;
                rule.setPosition(pos);
                positions.put(rule, pos);
                if ((rule instanceof SenderRule || rule instanceof RecipientRule)
                    && SecretManager.isSecretAddress((String) rule.toContentValues().get("rule_recipients_address"))) {
                    secretRules.add(rule);
                } else {
                    editingRules.add(rule);
                }
            }
        } else {
            while (rulesCursor.moveToNext()) {
                RuleItem rule = RuleManager.getInstance(context.getApplicationContext()).createRule(rulesCursor);
                int pos = startIndex++;
                rule.setPosition(pos);
                positions.put(rule, pos);
                editingRules.add(rule);
            }
        }

        notifyChanged();
    }

    /**
     * Moves rules between the shown and hidden lists to match the current secret state. While
     * blocking is on, hidden rules whose address is no longer secret come back, and shown sender
     * or recipient rules with a secret address are hidden. Without blocking, every hidden rule
     * comes back. Returns without notifying when nothing moved.
     */
    public void rebalanceRules() {
        if (SecretManager.isSecretBlocked()) {
            ArrayList<RuleItem> newSecretRules = new ArrayList<RuleItem>();
            ArrayList<RuleItem> newEditingRules = new ArrayList<RuleItem>();
            boolean changed = false;
            for (RuleItem rule : secretRules) {
                if (SecretManager.isSecretAddress(
                        (String) rule.toContentValues().get("rule_recipients_address"))) {
                    newSecretRules.add(rule);
                } else {
                    changed = true;
                    newEditingRules.add(rule);
                }
            }
            for (RuleItem rule : editingRules) {
                if ((rule instanceof SenderRule || rule instanceof RecipientRule)
                    && SecretManager.isSecretAddress(
                        (String) rule.toContentValues().get("rule_recipients_address"))) {
                    changed = true;
                    newSecretRules.add(rule);
                } else {
                    newEditingRules.add(rule);
                }
            }
            if (!changed) {
                return;
            }
            editingRules = newEditingRules;
            secretRules = newSecretRules;
        } else {
            if (secretRules.isEmpty()) {
                return;
            }
            editingRules.addAll(secretRules);
            secretRules.clear();
        }
        // Rules that came back were appended at the end, so sorting by stored position puts them
        // back in place; shown positions 0, 1, 3 plus a returned rule at 2 sort to 0, 1, 2, 3.
        Collections.sort(editingRules, new Comparator<RuleItem>() {
            @Override
            public int compare(RuleItem lhs, RuleItem rhs) {
                Integer lhsPos = positions.get(lhs);
                Integer rhsPos = positions.get(rhs);
                if (lhsPos != null) {
                    return lhsPos.compareTo(rhsPos);
                } else {
                    return (rhsPos != null) ? 1 : 0;
                }
            }
        });

        notifyChanged();
    }

    /**
     * Replaces all state with fresh containers and rebuilds positions from the restored rules; a
     * missing counter key reads as 0.
     */
    public void restoreState(Bundle state) {
        deletedRules = new ArrayList<>();
        editingRules = new ArrayList<>();
        secretRules = new ArrayList<>();
        startIndex = state.getInt(startIndexKey);
        positions = new HashMap<RuleItem, Integer>();

        Parcelable[] array;

        array = state.getParcelableArray(deletedRulesKey);
        restoreRules(deletedRules, array);

        array = state.getParcelableArray(editingRulesKey);
        restoreRules(editingRules, array);

        array = state.getParcelableArray(secretRulesKey);
        restoreRules(secretRules, array);
    }

    /**
     * Empties positions, deletes the queued rules, then adds every shown or hidden rule whose id
     * is -1; rules already stored are not written again.
     */
    public void commitChanges() {
        positions.clear();
        for (RuleItem rule : deletedRules) {
            ruleStore.removeRule(rule);
        }
        for (RuleItem rule : editingRules) {
            if (rule.getId() == -1) {
                ruleStore.addRule(rule);
            }
        }
        for (RuleItem rule : secretRules) {
            if (rule.getId() == -1) {
                ruleStore.addRule(rule);
            }
        }
    }

    public void setContentListener(ContentChangeListener listener) {
        this.contentListener = listener;
    }

    public void setDeleteListener(RuleListActivity.RuleSelectListener listener) {
        this.deleteListener = listener;
    }
}
