/*
 * Shows income, expense or balance statistics for a date range as a pie chart above a list. The
 * range and cycle come first from the fragment arguments and later from updateChart. onCreateView
 * inflates the layout, restores the range, wires the tabs and the list, and shows the loading
 * view, then loads data if a range is known. loadStatistics reads the shared fields recordType,
 * statisticsType, statisticsCycle and the range bounds, and subscribes to the charge service. Its
 * results flow into showCategoryData, showMemberData, updateTotalMoney and showTotalHeader, which
 * fill the adapter and the pie view, and tapping a row opens the bill flow for that category or
 * member.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import rx.Subscriber;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundStatisticsAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.BillRecord;
import com.lormevio.accounting.data.ColorItemData;
import com.lormevio.accounting.data.PieItemData;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.FundFormPieView;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Logger;
import com.skin.loader.SkinManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements ChartUpdater so an enclosing forms screen can push a new range and cycle through
 * updateChart.
 */
public class FormsPieFragment extends BaseFragment implements View.OnClickListener, FormsFragment.ChartUpdater {

	private Logger logger = new Logger();

	private Date chargeDate;
	private Date rangeStart;
	private Date rangeEnd;
	/**
	 * Selected tab: 0 is expense, 1 is income and 2 is balance, set by updateRecordTypeTabs from
	 * onClick; the initial 0 selects expense.
	 */
	private int recordType = 0;
	private FundStatisticsAdapter adapter;
	private View rootView;
	/**
	 * Cycle code; loadStatistics maps 0, 1 and 3 to service time units 1, 2 and 4, and any other
	 * value to unit 3 with no start date.
	 */
	private int statisticsCycle;
	/**
	 * Popup content is inflated once in showStatisticsTypePopup and reused, while the PopupWindow
	 * around it is rebuilt on each show.
	 */
	private View statisticsTypeView;
	private PopupWindow statisticsPopup;

    /** 分类方式：0 ：表示按分类统计
 * 			  1:表示按成员统计 */
    private int statisticsType = 0;
	/**
	 * Stores the dates as epoch milliseconds so they fit in the arguments Bundle; a missing range
	 * bound is stored as -1, which readArguments turns back into null.
	 */
	public static FormsPieFragment newInstance(@NonNull Date chargeDate,
			@Nullable Date rangeStart,
			@Nullable Date rangeEnd, int statisticsCycle) {
		FormsPieFragment fragment = new FormsPieFragment();
		Bundle args = new Bundle();
		args.putInt("PARAM_STATISTICS_CYCLE", statisticsCycle);
		args.putLong("PARAM_CHARGE_START", chargeDate.getTime());
		args.putLong("PARAM_DATE_RANGE_START",
				rangeStart == null ? -1 : rangeStart.getTime());
		args.putLong("PARAM_DATE_RANGE_END",
				rangeEnd == null ? -1 : rangeEnd.getTime());
		fragment.setArguments(args);
		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_forms_pie, container,
				false);
		// Arguments must be read before loading, because hasDateRange and loadStatistics depend on
		// the restored fields.
		readArguments();
		setupViews();
		showLoading();
		// Without a usable range the loading view stays visible until updateChart supplies one.
		if (hasDateRange()) {
			loadStatistics();
		}
		return rootView;
	}

	/**
	 * Cycle 3 needs both bounds because loadStatistics passes both to the service; every other
	 * cycle checks only the start.
	 */
	private boolean hasDateRange() {
		if (statisticsCycle == 3)
			return rangeStart != null && rangeEnd != null;
		else
			return rangeStart != null;
	}

	private void showLoading() {
		if (rootView != null) {
			View loadingView = ViewFinder.findCachedView(rootView,
					R.id.form_pie_loading);
			loadingView.setVisibility(View.VISIBLE);
		}
	}

	private void hideLoading() {
		if (rootView != null) {
			View loadingView = ViewFinder.findCachedView(rootView,
					R.id.form_pie_loading);
			loadingView.setVisibility(View.GONE);
		}

	}

	/**
	 * A missing arguments Bundle leaves every field at its default, and a stored -1 leaves the
	 * matching range bound null.
	 */
	private void readArguments() {
		Bundle args = getArguments();
		if (args != null) {
			long chargeDateMillis = args.getLong("PARAM_CHARGE_START", -1);
			long rangeStartMillis = args.getLong("PARAM_DATE_RANGE_START", -1);
			long rangeEndMillis = args.getLong("PARAM_DATE_RANGE_END", -1);
			statisticsCycle = args.getInt("PARAM_STATISTICS_CYCLE");
			chargeDate = new Date(chargeDateMillis);
			if (rangeStartMillis != -1)
				rangeStart = new Date(rangeStartMillis);
			if (rangeEndMillis != -1)
				rangeEnd = new Date(rangeEndMillis);
		}
	}

	private void setupViews() {
		View formHeader = rootView.findViewById(R.id.form_pie_header);
		View footer = rootView.findViewById(R.id.form_list_bottom_div);
		final ListView listView = (ListView) ViewFinder.findCachedView(rootView, R.id.form_list);
		// The header and bottom divider are taken out of the inflated layout and added to the
		// list, so they scroll together with the rows.
		listView.addHeaderView(AppUtils.removeFromParent(formHeader));
		listView.addFooterView(AppUtils.removeFromParent(footer));
		adapter = new FundStatisticsAdapter(getContext());
		listView.setAdapter(adapter);
		ViewFinder.findCachedView(rootView, R.id.recordType_in).setOnClickListener(this);
		ViewFinder.findCachedView(rootView, R.id.recordType_out).setOnClickListener(this);
		ViewFinder.findCachedView(rootView, R.id.recordType_total).setOnClickListener(this);
        ViewFinder.findCachedView(rootView, R.id.btn_statistics_type).setOnClickListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Click positions count the header views, so the header count is subtracted to
				// index the adapter data, and taps on the header itself are ignored. With one
				// header, position 3 maps to data index 2.
				int headerCount = listView.getHeaderViewsCount();
				if (position >= headerCount) {
					BillRecord record = (BillRecord) adapter.getData().get(position - headerCount);
					String title = AppUtils.formatTitle(record.getLabel());
					Intent intent;
					// Category rows (PieItemData) open the category bill flow by name, and member
					// rows (ColorItemData) open the member flow, which also receives the current
					// record type; any other row type does nothing.
					if (record instanceof PieItemData) {
						intent = FormBillFlowActivity.createIntent(getContext(), AppUtils.formatColor(record.getColor()),
								((PieItemData) record).getName(),
								statisticsCycle, rangeStart, rangeEnd, false);
					} else if (record instanceof ColorItemData){
						Analytics.onEvent(getContext().getApplicationContext(), "form_member_detail", "报表成员详情");
						intent = FormBillFlowActivity.createMemberIntent(
								getContext(), AppUtils.formatColor(record.getColor()), ((ColorItemData) record).getName(),
								title,
								statisticsCycle, rangeStart, rangeEnd,
								recordType, false);

					}else {
						return;
					}
					getContext().startActivity(intent);
				}
			}
		});
	}

	/**
	 * Overwrites the shared range fields that loadStatistics and the row click handler read, so
	 * later tab or row taps use this range too.
	 */
	@Override
	public void updateChart(Date chargeDate, Date rangeStart, Date rangeEnd,
			int statisticsCycle) {
		this.statisticsCycle = statisticsCycle;
		this.chargeDate = chargeDate;
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
		// fragment未添加好的情况数据会在onCreateView中加载显示
		if (isAdded())
			loadStatistics();
	}

	@Override
	public void onClick(View v) {
		// Tab clicks set the record type and reload; the two popup options switch between category
		// and member grouping, close the popup if it is open and reload. Each reload uses the
		// current values of all the shared fields.
		switch (v.getId()) {
		case R.id.recordType_out: {
            Analytics.onEvent(getContext(), "form_out", "报表-支出");
			updateRecordTypeTabs(0);
			loadStatistics();
			break;
		}
		case R.id.recordType_in: {
            Analytics.onEvent(getContext(), "form_in", "报表-收入");
			updateRecordTypeTabs(1);
			loadStatistics();
			break;
		}
		case R.id.recordType_total: {
            Analytics.onEvent(getContext(), "form_in", "报表-结余");
			updateRecordTypeTabs(2);
			loadStatistics();
			break;
		}
        case R.id.btn_statistics_type: {
            showStatisticsTypePopup(v);
            break;
        }
        case R.id.type_category:{
            statisticsType = 0 ;
            if(statisticsPopup != null && statisticsPopup.isShowing())
                statisticsPopup.dismiss();
            loadStatistics();
            break;
        }
        case R.id.type_member:{
            statisticsType = 1;
            if(statisticsPopup != null && statisticsPopup.isShowing())
                statisticsPopup.dismiss();
            loadStatistics();
            break;
        }
		}
	}

    private void showStatisticsTypePopup(View anchor){

        if(statisticsTypeView == null) {
            statisticsTypeView = LayoutInflater.from(getContext()).inflate(R.layout.view_forms_statistics_type, null);
            ViewFinder.findCachedView(statisticsTypeView,R.id.type_category).setOnClickListener(this);
            ViewFinder.findCachedView(statisticsTypeView,R.id.type_member).setOnClickListener(this);
        }
        statisticsPopup = new PopupWindow(statisticsTypeView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        statisticsPopup.setBackgroundDrawable(new ColorDrawable(0X00000000));
        // The content view has not been laid out yet, so it is measured with unspecified specs to
        // get a width for the offset below.
        statisticsTypeView.measure(View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.UNSPECIFIED));

        // Aligns the popup's right edge with the anchor's, then shifts it 7dp further left.
        // Example: a 120px popup, a 40px anchor and 7dp = 14px at density 2 give -(120-40)-14 =
        // -94.
        int xOff = -(statisticsTypeView.getMeasuredWidth() - anchor.getWidth()) - AppUtils.dip2px(getContext(),7);

        int yOff = -AppUtils.dip2px(getContext(),8);

        statisticsPopup.showAsDropDown(anchor,xOff,yOff);

        JZImageView categoryIcon = (JZImageView)ViewFinder.findCachedView(statisticsTypeView,R.id.type_category_icon);
        TextView categoryName = (TextView) ViewFinder.findCachedView(statisticsTypeView,R.id.type_category_name);
        JZImageView memberIcon = (JZImageView)ViewFinder.findCachedView(statisticsTypeView,R.id.type_member_icon);
        TextView memberName = (TextView) ViewFinder.findCachedView(statisticsTypeView,R.id.type_member_name);

        com.skin.loader.SkinResources resources = SkinManager.getInstance().getResources();
        int textThirdColor = resources.getColor("skin_color_text_third");
        int textPrimaryColor = resources.getColor("skin_color_text_second");

        // The active grouping is drawn in skin_color_text_third and the other in
        // skin_color_text_second, the same scheme the record-type tabs use.
        if(statisticsType == 0){
            categoryIcon.setImageColor(textThirdColor);
            categoryName.setTextColor(textThirdColor);
            memberIcon.setImageColor(textPrimaryColor);
            memberName.setTextColor(textPrimaryColor);
        }else {
            categoryIcon.setImageColor(textPrimaryColor);
            categoryName.setTextColor(textPrimaryColor);
            memberIcon.setImageColor(textThirdColor);
            memberName.setTextColor(textThirdColor);
        }
    }


	/**
	 * Runs on every tab, grouping or range change, and each call adds new subscriptions; the list
	 * query and the totals query run independently of each other.
	 */
	private void loadStatistics() {
		int timeUnitCode = 3;// 时间单位
		Calendar start = null;// 开始时间
		Calendar end = null;// 结束时间
        int type = statisticsType;//分类方式：0 ：表示按分类
        final int finalRecordType = recordType;
        User user = JZApp.getCurrentUser();
		start = Calendar.getInstance();
		// Maps the cycle to a service time unit: 0 gives 1, 1 gives 2, and 3 gives 4 with an end
		// date; any other cycle keeps unit 3 with a null start and no end.
		if (statisticsCycle == 0) {
			timeUnitCode = 1;
			start.setTime(rangeStart);
		} else if (statisticsCycle == 1) {
			timeUnitCode = 2;
			start.setTime(rangeStart);
		} else if (statisticsCycle == 3) {
			timeUnitCode = 4;
			start.setTime(rangeStart);
			end = Calendar.getInstance();
			end.setTime(rangeEnd);
		} else {
			start = null;
		}
		Context context = getContext();
		// Stops before subscribing once the fragment has no context or is leaving, because the
		// callbacks below use getContext().
		if (context == null || isDetached() || isRemoving()) {
			return;
		}
		// The balance tab skips the per-category or per-member query and needs only the totals
		// further down.
		if(finalRecordType != 2) {
		    // The service receives 0 for income and 1 for expense, the reverse of recordType's 1
		    // and 0.
		    if(type == 1)
                addSubscription(DataManager.getInstance().getChargeService().getMemberStatistics(
                        getContext().getApplicationContext(), start, timeUnitCode, user,
                        finalRecordType == 1 ? 0 : 1,
                        user.getBooksType().getBooksId(), end).compose(
                        JZApp.workerThreadChange()).subscribe(new Subscriber<List<ColorItemData>>(){

                    @Override
                    public void onNext(final List<ColorItemData> data) {
                        showMemberData(data);
                    }

                    // On the income and expense tabs, the list query hides the loading view, not
                    // the totals query.
                    @Override
                    public void onCompleted() {
                        hideLoading();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(getContext().getApplicationContext(), "统计数据失败", Toast.LENGTH_SHORT).show();
                        logger.d("loadData failed!", e);
                        hideLoading();
                    }
                }));
		    else
                addSubscription(DataManager
                    .getInstance()
                    .getChargeService()
                    .getBillTypeStatistics(getContext().getApplicationContext(), start, timeUnitCode,
                            user, finalRecordType == 1 ? 0 : 1,
                            user.getBooksType().getBooksId(), end)
                            .compose(JZApp.workerThreadChange())
                    .subscribe(new Subscriber<List<PieItemData>>() {

                @Override
                public void onNext(final List<PieItemData> data) {
                    showCategoryData(data);
                }

                @Override
                public void onCompleted() {
                    hideLoading();
                }

                @Override
                public void onError(Throwable e) {
                    Toast.makeText(getContext()
                            .getApplicationContext(), "统计数据失败",
                            Toast.LENGTH_SHORT).show();
                    logger.d("loadData failed!", e);
                    hideLoading();
                }
            }));
        }

		//结余查询不需要区分收入支出类型
        addSubscription(DataManager
                .getInstance()
                .getChargeService()
                .getInOutStatistics(getContext().getApplicationContext(), start, timeUnitCode,
                        user,
                        user.getBooksType().getBooksId(), end)
                .compose(JZApp.workerThreadChange())
                .subscribe(new rx.functions.Action1<double[]>() {
                    @Override
                    public void call(double[] totals) {
                        // Only the balance tab hides loading here, because on the other tabs the
                        // list query controls the loading view.
                        if (finalRecordType == 2) {
                            hideLoading();
                        }
                        // totals[0] is income and totals[1] is expense, as passed to
                        // updateTotalMoney; a null array leaves the previous figures on screen.
                        if(totals != null){
                            updateTotalMoney(finalRecordType, totals[0], totals[1]);
                            if (finalRecordType == 2) {
                                showTotalHeader(totals[0], totals[1]);
                            }
                        }

                    }
                }, new rx.functions.Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (finalRecordType == 2) {
                            hideLoading();
                        }
                        Toast.makeText(getContext()
                                        .getApplicationContext(), "统计数据失败",
                                Toast.LENGTH_SHORT).show();
                    }
                }));

	}

	private void updateRecordTypeTabs(int recordType) {
		this.recordType = recordType;
		FundFormPieView pieView = (FundFormPieView) ViewFinder.findCachedView(rootView, R.id.form_pie_view);
		pieView.setAnimProgress(0);
		TextView outTab = (TextView) ViewFinder.findCachedView(rootView,
				R.id.recordType_out);
		TextView inTab = (TextView) ViewFinder
				.findCachedView(rootView, R.id.recordType_in);
		TextView totalTab = (TextView) ViewFinder.findCachedView(rootView,
				R.id.recordType_total);
		View indicator = ViewFinder.findCachedView(rootView, R.id.title_indicator);

        com.skin.loader.SkinResources resources = SkinManager.getInstance().getResources();
        int textThirdColor = resources.getColor("skin_color_text_third");
        int textPrimaryColor = resources.getColor("skin_color_text_second");

		// The selected tab uses skin_color_text_third and the others use the colour read from
		// skin_color_text_second.
		outTab.setTextColor(recordType == 0 ? textThirdColor : textPrimaryColor);
		inTab.setTextColor(recordType == 1 ? textThirdColor : textPrimaryColor);
		totalTab.setTextColor(recordType == 2 ? textThirdColor : textPrimaryColor);
		// The indicator moves in whole tab widths, taking the income tab's width for every tab.
		// With 180px tabs, balance (2) moves it to 360px.
		int translationX = inTab.getWidth();//下划线的位置
		if (recordType == 0)
			translationX = 0;
		else if (recordType == 1)
			translationX = inTab.getWidth();
		else
			translationX = 2 * inTab.getWidth();
		//给指示器添加跟随动画
		indicator.animate().translationX(translationX).start();
		ListView listView = (ListView) ViewFinder.findCachedView(rootView, R.id.form_list);
		// Scrolls back to the first row so the new data starts at the top.
		listView.setSelection(0);
		View totalHeader = ViewFinder.findCachedView(rootView,
				R.id.form_total_header);
		// The total header shows only on the balance tab; showTotalHeader fills it when the totals
		// arrive.
		totalHeader.setVisibility(recordType == 2 ? View.VISIBLE
				: View.GONE);
	}

    /**
     * Totals inside the adapter are shown only for cycle 0, and a null or empty result swaps the
     * list for the empty view.
     */
    private void showCategoryData(List<PieItemData> data){
        adapter.setShowTotal(statisticsCycle == 0);
        adapter.setDate(rangeStart);
        if (data == null || data.size() == 0) {
            ViewFinder.findCachedView(rootView, R.id.form_list).setVisibility(View.GONE);
            ViewFinder.findCachedView(rootView, R.id.empty_list).setVisibility(View.VISIBLE);
        } else {
            ViewFinder.findCachedView(rootView, R.id.empty_list).setVisibility(View.GONE);
            ViewFinder.findCachedView(rootView, R.id.form_list).setVisibility(View.VISIBLE);
            FundFormPieView pieView = (FundFormPieView) ViewFinder.findCachedView(rootView, R.id.form_pie_view);
            // One copied list backs both the adapter and the pie view, so the two show identical
            // rows, and the copy detaches them from the list the service emitted.
            ArrayList list = new ArrayList<>(
                    data);
            adapter.setData(list, false);
            pieView.setData(list, true);
        }
    }

    /**
     * Works like showCategoryData, but with member rows, whose ColorItemData type sends row taps
     * to the member flow.
     */
    private void showMemberData(List<ColorItemData> data){
        adapter.setShowTotal(statisticsCycle == 0);
        adapter.setDate(rangeStart);
        if (data == null || data.size() == 0) {
            ViewFinder.findCachedView(rootView, R.id.form_list).setVisibility(View.GONE);
            ViewFinder.findCachedView(rootView, R.id.empty_list).setVisibility(View.VISIBLE);
        } else {
            ViewFinder.findCachedView(rootView, R.id.empty_list).setVisibility(View.GONE);
            ViewFinder.findCachedView(rootView, R.id.form_list).setVisibility(View.VISIBLE);
            FundFormPieView pieView = (FundFormPieView) ViewFinder.findCachedView(rootView, R.id.form_pie_view);
            ArrayList list = new ArrayList<>(
                    data);
            adapter.setData(list, false);
            pieView.setData(list, true);
        }
    }

	/**
	 * Picks the figure for the tab: income for 1, expense for 0, otherwise income minus expense.
	 * Example: income 500 and expense 320 on the balance tab show 180. The double is narrowed to
	 * float before formatting.
	 */
	private void updateTotalMoney(int recordType, double totalIn, double totalOut) {
		TextView totalMoney = (TextView) ViewFinder.findCachedView(rootView,
				R.id.total_money);
		TextView desc = (TextView) ViewFinder.findCachedView(rootView, R.id.total_money_desc);
		String descStr;
		float value;
		if (recordType == 1) {
			descStr = "总收入";
			value = (float) totalIn;
		} else if (recordType == 0) {
			descStr = "总支出";
			value = (float) totalOut;
		} else {
			descStr = "结余";
			value = (float) (totalIn - totalOut);
		}
		String formatAmount = AppUtils.formatMoney(value, false, false);
		totalMoney.setText(formatAmount);
		desc.setText(descStr);
	}

	/**
	 * Cancels the indicator and pie animations so they do not keep running against views that are
	 * being destroyed.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		View indicator = ViewFinder.findCachedView(rootView,
				R.id.title_indicator);
		indicator.animate().cancel();
		FundFormPieView pieView = (FundFormPieView) ViewFinder
				.findCachedView(rootView, R.id.form_pie_view);
		pieView.cancelAnim();
	}

	/**
	 * 显示总收入/总消费的顶部摘要
	 * */
	private void showTotalHeader(double totalIn, double totalOut) {
		// Clears the adapter to an empty list so only the header and footer remain, while the pie
		// shows two slices, income then expense, in fixed colours.
		ViewFinder.findCachedView(rootView, R.id.form_total_header)
				.setVisibility(View.VISIBLE);
		ViewFinder.findCachedView(rootView, R.id.form_list).setVisibility(
				View.VISIBLE);
		ViewFinder.findCachedView(rootView, R.id.empty_list).setVisibility(
				View.GONE);
		adapter.setData(new ArrayList<BillRecord>(0), false);

		TextView total = (TextView) ViewFinder.findCachedView(rootView,
				R.id.form_total);
		TextView in = (TextView) ViewFinder
				.findCachedView(rootView, R.id.form_total_in);
		TextView out = (TextView) ViewFinder.findCachedView(rootView,
				R.id.form_total_out);

		FundFormPieView pieView = (FundFormPieView) ViewFinder.findCachedView(rootView, R.id.form_pie_view);
		List<BillRecord> inOutData = new ArrayList<>(2);
		PieItemData inData = new PieItemData("0", totalIn, 0, null, "ic_zhuanru" , "#f24444", false);
		PieItemData outData = new PieItemData("0", totalOut, 0, null, "ic_zhuanchu", "#3ba34a", false);
		inOutData.add(inData);
		inOutData.add(outData);
		pieView.setData(inOutData, true);

		// The label depends on the cycle: 0 gives the year and a zero-padded month (Calendar.MONTH
		// is zero-based, so index 2 prints 03), 1 gives the year, 2 a fixed overall label, and
		// anything else a period label.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(rangeStart);
		String totalDesc;
		if (statisticsCycle == 0) {
			totalDesc = String.format(Locale.CHINA, "%d年%02d月结余",
					calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH) + 1);
		} else if (statisticsCycle == 1) {
			totalDesc = calendar.get(Calendar.YEAR) + "年结余";
		} else if (statisticsCycle == 2) {
			totalDesc = "总结余";
		} else {
			totalDesc = "期间结余";
		}
		total.setText(buildSummaryText(true, totalDesc, totalIn - totalOut));
		in.setText(buildSummaryText(false, "收入", totalIn));
		out.setText(buildSummaryText(false, "支出", totalOut));
	}

	/**
	 * Builds two-line text, with the tag on the first line and the formatted amount on the second.
	 */
	private CharSequence buildSummaryText(boolean isTotal, String tag, double money) {
	    int textPrimaryColor = SkinManager.getInstance().getResources().getColor("skin_color_text_primary");
		// Totals are coloured by sign, with zero counted as positive; other lines use the skin's
		// primary text colour, or the bundled resource when the skin returns -1.
		int color = isTotal ? (money >= 0 ?
                                    ContextCompat.getColor(getContext(), R.color.color_shouru)
                                    : ContextCompat.getColor(getContext(), R.color.color_zhichu))
                            : (textPrimaryColor != -1 ? textPrimaryColor : ContextCompat.getColor(getContext(), R.color.skin_color_text_primary));
		int textSize = isTotal ? AppUtils.dip2px(getContext(), 25)
						: AppUtils.dip2px(getContext(), 22);
		String content = tag + "\n" + AppUtils.formatMoney(money, false, false);
		SpannableString spannableString = new SpannableString(content);
		// Both spans start at tag.length(), so the newline and the amount get the colour and size
		// while the tag keeps the TextView's own style; for tag "收入" they start at index 2.
		spannableString.setSpan(new ForegroundColorSpan(color), tag.length(),
				spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableString.setSpan(new AbsoluteSizeSpan(textSize), tag.length(),
				spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannableString;
	}
}
