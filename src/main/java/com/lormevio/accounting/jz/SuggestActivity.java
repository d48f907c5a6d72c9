/*
 * Loads the user's feedback history from the proposal endpoint and turns each entry into a user
 * message and, if answered, a reply message. It sorts these by time and inserts a date row before
 * each new day, then hands them to SuggestAdapter. sendSuggest posts new feedback to the same
 * endpoint and, on success, saves the contact field to preferences and reloads the list. onCreate
 * prefills the contact field from that preference, so the last successfully sent contact is
 * remembered.
 */
package com.lormevio.accounting.jz;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.SuggestAdapter;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.data.FeedbackResult;
import com.lormevio.accounting.data.SuggestCalendarData;
import com.lormevio.accounting.data.SuggestClientData;
import com.lormevio.accounting.data.SuggestData;
import com.lormevio.accounting.data.SuggestServerData;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DataListener;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.OkHttpUtils;
import com.lormevio.accounting.util.ResponseCallback;
import com.lormevio.accounting.util.ServerConfig;

import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.ResponseBody;

/**
 * 建议与咨询：用户的反馈和回复按时间排列，每天之前插一条日期；底部输入框提交新的反馈
 */
public class SuggestActivity extends BaseActivity implements View.OnClickListener {

    private Logger logger = new Logger();
    private SuggestAdapter suggestAdapter;
    /**
     * Pattern the server's date strings must match; parseDate depends on it.
     */
    private SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        findViewById(R.id.suggest_send).setOnClickListener(this);
        ((EditText) findViewById(R.id.suggest_contact)).setText(AppUtils.getPreference(this, ServerConfig.CONTACT_SUGGEST_KEY, ""));

        RecyclerView suggests = (RecyclerView) findViewById(R.id.suggest_list);
        suggestAdapter = new SuggestAdapter(this);
        suggests.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        suggests.setAdapter(suggestAdapter);
        loadSuggests();
    }

    private void loadSuggests() {
        // A list request sends only cuserid; sendSuggest posts to the same URL with content,
        // contact, device model and version as well.
        FormBody.Builder builder = new FormBody.Builder().add("cuserid", JZApp.getCurrentUser().getUserId());
        OkHttpUtils.enqueue(this, ServerConfig.PRODUCT_PROPOSAL_URL, builder, new ResponseCallback<FeedbackResult>() {
            @Override
            public void onSuccess(FeedbackResult result) {
                // An id other than 1 means failure, with the reason carried in name; a success
                // without results or data leaves the list unchanged.
                if (result.getId() != 1) {
                    logger.d("load suggests failed! desc=%s", result.getName());
                } else if (result.getResults() != null && result.getResults().getData() != null) {
                    showSuggests(result.getResults().getData());
                }
            }

            @Override
            public void onFailure(Exception e) {
                logger.d("load suggests failed", e);
            }

            @Override
            public FeedbackResult parseResponse(ResponseBody response) throws Exception {
                // Gson reads the response body straight from its byte stream into a
                // FeedbackResult.
                return new Gson().fromJson(new InputStreamReader(response.byteStream()), FeedbackResult.class);
            }
        });
    }

    /**
     * Returns null for an empty or unparsable date instead of throwing, so showSuggests simply
     * skips such entries.
     */
    private Date parseDate(String date) {
        try {
            return TextUtils.isEmpty(date) ? null : serverFormat.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    private void showSuggests(List<FeedbackResult.FeedbackPage.FeedbackItem> items) {
        List<SuggestData> messages = new ArrayList<>();
        // Each item gives up to two messages. The user's text is added when its add date parses,
        // and the reply only when its reply date parses and the reply text is non-empty, so an
        // unanswered item gives one message.
        for (FeedbackResult.FeedbackPage.FeedbackItem item : items) {
            Date addDate = parseDate(item.getCadddate());
            if (addDate != null) {
                messages.add(new SuggestClientData(addDate, item.getCcontent()));
            }
            Date replyDate = parseDate(item.getCreplydate());
            if (replyDate != null && !TextUtils.isEmpty(item.getCreply())) {
                messages.add(new SuggestServerData(replyDate, item.getCreply()));
            }
        }
        // Sorts ascending by date; Collections.sort is stable, so messages with equal times keep
        // their insertion order, which keeps an item's text before its reply.
        Collections.sort(messages, new Comparator<SuggestData>() {
            @Override
            public int compare(SuggestData lhs, SuggestData rhs) {
                return lhs.getDate().compareTo(rhs.getDate());
            }
        });
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        // Keeps insertion order for the adapter; an element equal to one already added is not
        // added again.
        Set<SuggestData> shown = new LinkedHashSet<>();
        String lastDay = null;
        // A date row is added whenever the day string differs from the previous message's. For
        // example, two messages on one day and one on the next give date, message, message, date,
        // message.
        for (SuggestData message : messages) {
            String day = dayFormat.format(message.getDate());
            if (!day.equals(lastDay)) {
                shown.add(new SuggestCalendarData(message.getDate(), day));
                lastDay = day;
            }
            shown.add(message);
        }
        suggestAdapter.replaceItems(shown);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.suggest_send:
                sendSuggest();
                break;
        }
    }

    private void sendSuggest() {
        final EditText contentView = (EditText) findViewById(R.id.suggest_content);
        String content = contentView.getText().toString().trim();
        final String contact = ((EditText) findViewById(R.id.suggest_contact)).getText().toString().trim();
        // Empty content is rejected before the network check, so there is no request and no
        // progress dialog.
        if (TextUtils.isEmpty(content)) {
            showToast("请输入您的建议");
            return;
        }
        if (!checkNetwork()) {
            return;
        }
        FormBody.Builder builder = new FormBody.Builder()
                .add("cuserid", JZApp.getCurrentUser().getUserId())
                .add("ccontent", content)
                .add("ccontact", contact)
                .add("cmodel", String.valueOf(Build.MODEL))
                .add("cversion", BaseBuildInfo.VERSION_NAME);
        showProgressDialog();
        OkHttpUtils.enqueue(this, ServerConfig.PRODUCT_PROPOSAL_URL, builder, new DataListener() {
            @Override
            public void onResult(ApiResponse response) {
                hideProgressDialog();
                if (response.getCode() == 1) {
                    // The contact is stored only after a successful send; the input is then
                    // cleared and the list reloaded to show the new entry.
                    AppUtils.putPreference(SuggestActivity.this, ServerConfig.CONTACT_SUGGEST_KEY, contact);
                    contentView.setText("");
                    showToast("感谢您的建议！");
                    loadSuggests();
                } else {
                    showToast("提交失败：" + response.getDesc());
                }
            }
        });
    }
}
