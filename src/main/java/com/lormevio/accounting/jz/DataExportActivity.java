/*
 * Lets the user choose a date range and an email address, then asks the server to email the
 * charges in that range. The range starts as today to today (or the values restored from saved
 * state), and the current user's earliest bill date is then loaded and becomes both the lower
 * bound and the start. showDateRange writes the range and a sentence naming the earliest date.
 * Tapping start or end opens DataExportSegmentPickActivity, whose result returns through
 * onActivityResult. submitExport validates the input, posts a form, and on success stores the
 * email as the last one used and finishes.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import okhttp3.FormBody;

import rx.Subscriber;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.util.DataListener;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.OkHttpUtils;
import com.lormevio.accounting.util.ServerConfig;
import com.lormevio.accounting.util.ValidationPatterns;
import com.skin.loader.SkinManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DataExportActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Used by both picker launches; onActivityResult only accepts results carrying this code.
     */
    private static final int REQUEST_CODE_SEGMENT = 291;

    private Logger logger = new Logger();

    private View rootView;
    /**
     * minDate is the picker's lower bound and the date shown in the banner sentence; start and end
     * form the range sent to the server.
     */
    private Date startDate, endDate, minDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_export);
        // A value is needed from the start, because showDateRange formats minDate before the
        // earliest bill date has arrived.
        minDate = new Date();
        if (savedInstanceState != null) {
            long start = savedInstanceState.getLong("mStartDate");
            long end = savedInstanceState.getLong("mEndDate");
            long min = savedInstanceState.getLong("mMinDate");
            // -1 is what onSaveInstanceState writes for a null date.
            startDate = start == -1L ? null : new Date(start);
            endDate = end == -1L ? null : new Date(end);
            // A saved -1 keeps the current-time default rather than null.
            minDate = min == -1L ? minDate : new Date(min);
        } else {
            startDate = new Date();
            endDate = new Date();
        }
        // When it delivers a date, the callback overwrites minDate and startDate, so a restored
        // start date is replaced as well.
        loadAccountStartDate();
        initViews();
        showDateRange(startDate, endDate);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Null dates are stored as -1 so onCreate can tell them apart from real times.
        outState.putLong("mStartDate",startDate != null ? startDate.getTime() : -1L);
        outState.putLong("mEndDate",endDate != null ? endDate.getTime() : -1L);
        outState.putLong("mMinDate",minDate != null ? minDate.getTime() : -1L);
        super.onSaveInstanceState(outState);
    }

    private void initViews() {
        rootView = findViewById(R.id.rootView);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        findViewById(R.id.commit).setOnClickListener(this);
        ViewFinder.findCachedView(rootView, R.id.start_time).setOnClickListener(this);
        ViewFinder.findCachedView(rootView, R.id.end_time).setOnClickListener(this);
        ViewFinder.findCachedView(rootView, R.id.take_account).setOnClickListener(this);
        ViewFinder.findCachedView(rootView, R.id.notice).setOnClickListener(this);


        EditText emailInput = (EditText) ViewFinder.findCachedView(rootView, R.id.email_address);
        // Pre-filled with the address saved after the last successful export.
        emailInput.setText(JZApp.getCurrentUser().getUserExtra().getLastEmail());
        // Puts the cursor after the pre-filled text.
        emailInput.setSelection(emailInput.length());
    }

    private void loadAccountStartDate() {
        User user = JZApp.getCurrentUser();
        showProgressDialog();
        // The emitted value is cast to Date; failures show the empty state and log the error.
        addSubscription(DataManager.getInstance().getUserChargeService().getEarliestBillDate(this, user.getUserId(), null).compose(JZApp.workerThreadChange()).subscribe(new Subscriber() {
            @Override
            public void onNext(Object dateObject) {
                onStartDateLoaded((Date) dateObject);
            }

            @Override
            public void onCompleted() {
                hideProgressDialog();
            }

            @Override
            public void onError(Throwable e) {
                hideProgressDialog();
                // On error the empty view replaces the form, just as when no earliest date exists.
                showEmptyState(true);
                logger.error("loadUserAccountStartDate failed!", e);
            }

            public void onStartDateLoaded(Date accountStartDate) {
                // A null earliest date means there are no records: the empty view shows and the
                // dates stay unchanged.
                showEmptyState(accountStartDate == null);
                if (accountStartDate != null) {
                    // The earliest bill date becomes both the picker's lower bound and the default
                    // start, so the default range runs from the first record to today.
                    minDate = accountStartDate;
                    startDate = accountStartDate;
                    showDateRange(startDate, endDate);
                }
            }
        }));
    }

    private void showEmptyState(boolean isEmpty) {
        View emptyView = ViewFinder.findCachedView(rootView, R.id.empty_list);
        View dataContent = ViewFinder.findCachedView(rootView, R.id.content);
        if (isEmpty) {
            emptyView.setVisibility(View.VISIBLE);
            dataContent.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            dataContent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also stores both arguments in the fields. A null date leaves its text view showing the
     * previous value.
     */
    private void showDateRange(Date start, Date end) {
        startDate = start;
        endDate = end;
        TextView startTextView = (TextView) ViewFinder.findCachedView(rootView, R.id.start_time);
        TextView endTextView = (TextView) ViewFinder.findCachedView(rootView, R.id.end_time);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
        if (start != null) {
            startTextView.setText(dateFormat.format(start));
        }
        if (end != null) {
            // endDate already equals end here, because it was assigned above.
            endTextView.setText(dateFormat.format(endDate));
        }

        // The highlight colour is looked up by name in the current skin's resources.
        int headColor = SkinManager.getInstance().getResources().getColor("skin_color_text_third");
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy年\nMM月dd日", Locale.CHINA);
        // This pattern puts a line break between the year and the month-day part, so the date
        // spans two lines inside the sentence.
        String accountStartDate = yearFormat.format(minDate);
        SpannableStringBuilder springBuilder = new SpannableStringBuilder();
        springBuilder.append("亲爱的用户，您在");
        SpannableString colorTime = new SpannableString(accountStartDate);
        colorTime.setSpan(new ForegroundColorSpan(headColor), 0, colorTime.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        springBuilder.append(colorTime);
        springBuilder.append("开启了记账之旅");
        TextView accountStartDesc = (TextView) ViewFinder.findCachedView(rootView, R.id.account_start_desc);
        accountStartDesc.setText(springBuilder);
    }

    /**
     * Checks run in order: empty email, email pattern, both dates present. The first failure shows
     * its message and nothing is sent.
     */
    private void submitExport() {
        EditText emailInput = (EditText) ViewFinder.findCachedView(rootView, R.id.email_address);
        final String email = emailInput.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            String error = "请输入邮箱地址";
            emailInput.setError(error);
            showToast(error);
        } else if (!ValidationPatterns.EMAIL.matcher(email).matches()) {
            String error = "邮箱格式不正确";
            emailInput.setError(error);
            showToast(error);
        } else if (startDate == null || endDate == null) {
            String error = "请选择起始和结束时间";
            showToast(error);
        } else {
            User user = JZApp.getCurrentUser();

            SimpleDateFormat onlyDate = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            // Dates are sent as yyyy-MM-dd strings, so the time of day is dropped.
            FormBody.Builder builder = new FormBody.Builder()
                    .add("cuserId", user.getUserId())
                    .add("beginDate", onlyDate.format(startDate))
                    .add("endDate", onlyDate.format(endDate))
                    .add("email", email);
            showProgressDialog();
            OkHttpUtils.enqueue(this, ServerConfig.SEND_CHARGE_EMAIL_URL, builder, new DataListener() {
                @Override
                public void onResult(ApiResponse response) {
                    hideProgressDialog();
                    // Only code 1 counts as success; any other code shows and logs the server's
                    // description.
                    if (response.getCode() == 1) {
                        showToast("数据已导出，请稍后检查您的邮箱！");
                        User user = JZApp.getCurrentUser();
                        UserExtra userExtra = user.getUserExtra();
                        userExtra.setLastEmail(email);
                        // The save runs on the worker scheduler without waiting for it, and the
                        // activity finishes right away.
                        DataManager.getInstance().getUserExtraService().saveExtra(JZApp.getAppContext(), userExtra).subscribeOn(JZApp.workerScheduler()).subscribe();
                        finish();
                    } else {
                        showToast("导出出错：" + response.getDesc());
                        logger.error("导出出错：" + response.getDesc());
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and other request codes are ignored; an extra that comes back missing
        // (-1) keeps its current date.
        if (requestCode == REQUEST_CODE_SEGMENT && resultCode == Activity.RESULT_OK) {
            long start = data.getLongExtra(DataExportSegmentPickActivity.EXTRA_RESULT_START_DATE, -1L);
            long end = data.getLongExtra(DataExportSegmentPickActivity.EXTRA_RESULT_END_DATE, -1L);
            startDate = start == -1L ? startDate : new Date(start);
            endDate = end == -1L ? endDate : new Date(end);
            showDateRange(startDate, endDate);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.commit:
                submitExport();
                break;
            case R.id.end_time:
                // Until minDate is set, the picker has no lower bound, so the tap is refused with
                // a wait message.
                if (minDate == null) {
                    showToast("数据读取中，请稍后...");
                    break;
                }
                // Passing the current start makes the picker open ready to choose the end date.
                Intent segmentIntent = DataExportSegmentPickActivity.createIntent(DataExportActivity.this, minDate.getTime(), startDate != null ? startDate.getTime() : -1L);
                startActivityForResult(segmentIntent, REQUEST_CODE_SEGMENT);
                break;
            case R.id.start_time:
                if (minDate == null) {
                    showToast("数据读取中，请稍后...");
                    break;
                }
                // A start of -1 makes the picker begin by choosing the start date.
                Intent startPickIntent = DataExportSegmentPickActivity.createIntent(DataExportActivity.this, minDate.getTime(), -1L);
                startActivityForResult(startPickIntent, REQUEST_CODE_SEGMENT);
                break;
            case R.id.take_account:
                startActivity(new Intent(this, AddRecordActivity.class));
                break;
            case R.id.notice:
                startActivity(new Intent(this, NoticeActivity.class));
                break;
        }
    }

}
