/*
 * Lets the user pick a network operator from a fixed list of names and set a mock operator
 * override. Tapping a row only changes selectedOperator and redraws the radio buttons. OK writes
 * the choice through OperatorManager, stores the mock settings in static fields and finishes,
 * while Cancel or back finishes without saving. When MessageUtil.isAndroid13OrLater() is true,
 * back goes through a registered OnBackInvokedCallback.
 */
package jp.norvemex.mb.mail.ui;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import mail.util.MessageUtil;
import mail.util.OperatorManager;

import jp.norvemex.mb.mail.R;

public class ChooseOperatorActivity extends ListActivity {
    private static final String[] operators;
    /**
     * These static fields outlive the activity within the process and seed the checkbox and text
     * field each time the screen opens.
     */
    public static String mockNetworkOperator;
    public static boolean useMockNetworkOperator;
    private OperatorListAdapter adapter;
    private OperatorManager settings;
    private String selectedOperator;
    private EditText mockOperatorInput;
    private CheckBox mockCheckBox;
    private OnBackInvokedCallback backCallback;

    private class OperatorListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public OperatorListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return ChooseOperatorActivity.operators.length;
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId return constants; rows are identified only by position into
            // operators.
            return Integer.valueOf(0);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, so the radio state is set again on every bind and not kept
            // from its previous position.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.choose_operator_list_item, null);
            }
            TextView operatorName = (TextView) convertView.findViewById(R.id.operator_name);
            operatorName.setText(ChooseOperatorActivity.operators[position]);
            RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.radio_button);
            String operator = ChooseOperatorActivity.operators[position];
            // TextUtils.equals tolerates a null selectedOperator, which leaves every radio
            // unchecked.
            radioButton.setChecked(TextUtils.equals(operator, ChooseOperatorActivity.this.selectedOperator));
            return convertView;
        }
    }

    public ChooseOperatorActivity() {
    }

    private void closeActivity(){
        finish();
    }

    private void registerBackCallback() {
        // The callback only finishes, the same as the Cancel button on this path.
        backCallback = new OnBackInvokedCallback() {
            @Override
            public void onBackInvoked() {
                closeActivity();
            }
        };
    }

    public void onCancelClicked(View v) {
        // When isAndroid13OrLater() is true, finish is called directly; otherwise back-press
        // handling is used.
        if(MessageUtil.isAndroid13OrLater()) {
            closeActivity();
        } else {
            onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The callback is registered only on this path, and onDestroy unregisters it under the
        // same condition.
        if(MessageUtil.isAndroid13OrLater()) {
            registerBackCallback();
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
        }

        setContentView(R.layout.choose_operator_list_layout);
        this.settings = OperatorManager.getInstance(this);
        this.selectedOperator = this.settings.getCurrentOperator();
        this.adapter = new OperatorListAdapter(this);
        setListAdapter(this.adapter);
        this.mockCheckBox = (CheckBox) findViewById(R.id.use_mock_network_operator);
        this.mockCheckBox.setChecked(useMockNetworkOperator);
        this.mockOperatorInput = (EditText) findViewById(R.id.mock_network_operator);
        if (mockNetworkOperator != null) {
            this.mockOperatorInput.setText(mockNetworkOperator);
        }
    }

    @Override
    public void onDestroy() {
        if(MessageUtil.isAndroid13OrLater()) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
        }
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // Positions outside the operators array are ignored.
        if (position >= 0 && position < operators.length) {
            this.selectedOperator = operators[position];
            this.adapter.notifyDataSetChanged();
        }
    }

    public void onOkClicked(View v) {
        // The mock settings are saved as they stand, so an empty text field stores an empty
        // string, not null.
        this.settings.onOperatorChanged(this.selectedOperator);
        useMockNetworkOperator = this.mockCheckBox.isChecked();
        mockNetworkOperator = this.mockOperatorInput.getText().toString();
        finish();
    }

    static {
        // The order of these names is the order of the list rows.
        operators = new String[]{"SoftBank", "WILLCOM", "EMOBILE", "Ymobile"};
    }
}
