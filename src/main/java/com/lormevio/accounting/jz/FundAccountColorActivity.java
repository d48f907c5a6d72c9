/*
 * Lets the user pick a gradient colour pair for a fund account and returns the edited account.
 * onCreate reads the account from the intent extra, shows its name and a preformatted amount, and
 * paints a preview card from its start and end colours or from built-in defaults. A grid backed by
 * ColorAdapter offers preset pairs, and a tap selects one, repaints the preview and writes the
 * pair into the account. The OK button sends the account back with RESULT_OK under
 * EXTRA_FUND_ACCOUNT, the same key used to read it.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BaseListAdapter;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.ui.ColorGradientDrawable;

import java.util.ArrayList;
import java.util.List;

public class FundAccountColorActivity extends BaseActivity {

    /**
     * Public because the caller reads the edited account from the result with this key.
     */
    public static final String EXTRA_FUND_ACCOUNT = "PARAM_FUND_ACCOUNT";

    private static final String EXTRA_ACCOUNT_MONEY = "PARAM_ACCOUNT_MONEY";
    private FundAccount account;


    /**
     * The amount is passed as an already formatted string and shown unchanged.
     */
    public static Intent createIntent(Context context, String money, FundAccount fundAccount) {
        Intent intent = new Intent(context, FundAccountColorActivity.class);
        intent.putExtra(EXTRA_ACCOUNT_MONEY, money);
        intent.putExtra(EXTRA_FUND_ACCOUNT, fundAccount);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_account_color);

        account = getIntent().getParcelableExtra(EXTRA_FUND_ACCOUNT);
        // Without an account there is nothing to edit, so the screen closes at once.
        if (account == null) {
            finish();
            return;
        }

        Toolbar toolbar = ((Toolbar) findViewById(R.id.toolbar));
        setSupportActionBar(toolbar);

        final TextView name = (TextView) findViewById(R.id.account_name);
        TextView money = (TextView) findViewById(R.id.account_money);
        name.setText(account.getAccountName());
        money.setText(getIntent().getStringExtra(EXTRA_ACCOUNT_MONEY));

        final View accountBg = findViewById(R.id.account_bg);
        accountBg.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Empty or missing account colours fall back to the first preset pair, so the grid can
        // highlight it.
        String startColor = "#fc6eac";
        if (!TextUtils.isEmpty(account.getStartColor())) {
            startColor = account.getStartColor();
        }
        String endColor = "#fb92bd";
        if (!TextUtils.isEmpty(account.getEndColor())) {
            endColor = account.getEndColor();
        }
        ColorGradientDrawable drawable =
                new ColorGradientDrawable(this, Color.parseColor(startColor), Color.parseColor(endColor), true);
        accountBg.setBackgroundDrawable(drawable);

        GridView gridView = (GridView) findViewById(R.id.account_colors);
        final ColorAdapter adapter = new ColorAdapter(this);
        gridView.setAdapter(adapter);
        // Highlights the preset that matches the current colours; if none matches, the first cell
        // stays selected.
        adapter.selectColor(startColor, endColor);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelectedIndex(position);
                // Reads the pair back through the selected index, which was just set to the tapped
                // position.
                String[] colors = (String[]) adapter.getData().get(adapter.getSelectedIndex());
                ColorGradientDrawable drawable = new ColorGradientDrawable(getContext(),
                        Color.parseColor(colors[0]), Color.parseColor(colors[1]), true);
                accountBg.setBackgroundDrawable(drawable);
                account.setStartColor(colors[0]);
                account.setEndColor(colors[1]);
                // The account's single colour is set to the pair's start colour.
                account.setColor(colors[0]);
            }
        });

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_FUND_ACCOUNT, account);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Grid adapter over eight preset start and end colour pairs, tracking one selected index.
     */
    static class ColorAdapter extends BaseListAdapter {

        private String[][] colorPairs = {
                {"#fc6eac", "#fb92bd"},
                {"#f96566", "#ff8989"},
                {"#7c91f8", "#9fb0fc"},
                {"#7fb4f1", "#8ddcf0"},
                {"#39d4da", "#7fe8e0"},
                {"#55d696", "#9be2a1"},
                {"#f9b656", "#f7cf70"},
                {"#fc8258", "#feb473"},
        };

        private int selectedIndex = 0;

        /**
         * Copies the presets into a list so that getData serves them by position.
         */
        ColorAdapter(Context context) {
            super(context);
            List<String[]> colors = new ArrayList<>(colorPairs.length);
            for (String[] color : colorPairs) {
                colors.add(color);
            }
            setData(colors, false);
        }

        private void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
            // Redraws the grid so getView reapplies the selection flag.
            notifyDataSetChanged();
        }

        /**
         * Uses an exact, case-sensitive string match on both colours, and the first match wins.
         */
        private void selectColor(String color0, String color1) {
            for (int i = 0; i < colorPairs.length; i++) {
                String[] pair = colorPairs[i];
                if (color0.equals(pair[0]) && color1.equals(pair[1])) {
                    setSelectedIndex(i);
                    break;
                }
            }
        }

        private int getSelectedIndex() {
            return selectedIndex;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getInflater()
                        .inflate(R.layout.view_account_item_color_card, parent, false);
            }
            ImageView card = (ImageView) convertView.findViewById(R.id.card_img);
            String[] colors = (String[]) getData().get(position);
            boolean isSelected = selectedIndex == position;
            // Builds a new drawable on every bind and passes it the selected flag, so the chosen
            // card is drawn differently from the rest.
            ColorGradientDrawable drawable = new ColorGradientDrawable(getContext(),
                    Color.parseColor(colors[0]), Color.parseColor(colors[1]), isSelected);
            drawable.setRadius(8);
            card.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            card.setBackgroundDrawable(drawable);
            return convertView;
        }
    }
}
