/*
 * Lists announcements page by page and remembers the latest announcement id in the
 * SP_LATEST_MESSAGE_AID preference, sending it with each page request. When online, loadMessages
 * posts aid and page number to ServerConfig.ANNOUNCEMENT_URL; when offline, it reads a cached JSON
 * file. Either way it hands the parsed MessageData to the adapter through
 * JZApp.workerThreadChange. EndlessScrollListener asks for the next page when the list nears its
 * end, and maxPage, taken from the last response, stops requests past it. Loaded announcements are
 * also kept in the messages field, so onResume can hand them to the adapter again.
 */
package com.lormevio.accounting.jz;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.CacheControl;
import okhttp3.FormBody;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import rx.functions.Action1;
import rx.Observable;
import rx.Subscriber;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.MessageListAdapter;
import com.lormevio.accounting.data.MessageData;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ServerConfig;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class MessageListActivity extends BaseActivity {
	private MessageListAdapter	messageAdapter;
	/**
	 * Holds every announcement loaded in this activity; duplicates are skipped as judged by
	 * contains.
	 */
	List<MessageData.Announcement> messages = new ArrayList<>();
	/**
	 * Stays zero until the first response arrives, so any scroll-driven load before then fails the
	 * page<=maxPage check.
	 */
	private int maxPage;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_list);
		applyToolbarSkin();
		// The first page is requested with the saved aid, or "0" when none is stored yet.
		String aId = AppUtils.getPreference(this, "SP_LATEST_MESSAGE_AID", String.valueOf(0));
		loadMessages(aId,1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each time the screen returns to the foreground, the kept messages are added again and
		// the clicked ids are reloaded.
		if(messageAdapter!=null){
			messageAdapter.addMessages(messages);
			messageAdapter.loadClickedIds();
		}
	}

	private void applyToolbarSkin() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		RecyclerView messageList = (RecyclerView) findViewById(R.id.message_list);
		LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		messageList.setLayoutManager(llm);
		messageList.setHasFixedSize(true);
		messageAdapter = new MessageListAdapter(this);
		messageList.setAdapter(messageAdapter);
		messageList.addOnScrollListener(new EndlessScrollListener(llm) {
			@Override public void onLoadMore(int page) {
				// When offline, nothing is requested, but the listener has already advanced its
				// page counter and keeps loading set until the item count grows.
				if(!AppUtils.isNetworkAvailable(getContext())){
					showToast("断网啦！请检查您的网络状况...");
					return;
				}
				String aId = AppUtils.getPreference(MessageListActivity.this, "SP_LATEST_MESSAGE_AID", String.valueOf(0));
				// Example: after a response with pn 3, pages 2 and 3 are requested and page 4 is
				// skipped.
				if(page<=maxPage)
				loadMessages(aId, page);
			}
		});
	}

	private void loadMessages(final String alreadyLoadMaxAid, final int pageNo) {
		Observable.create(new Observable.OnSubscribe<MessageData>() {
			@Override public void call(Subscriber<? super MessageData> subscriber) {
				InputStream inputStream = null;
				// The offline path reads cacheDir/messageCache/message_list.json. If the file is
				// absent or parsing throws, nothing is emitted.
				if (!AppUtils.isNetworkAvailable(getContext())) {
					//断网时读取缓存
					FileInputStream fis = null;
					try {
						File messageCache = new File(getCacheDir().getAbsolutePath() + File.separator + "messageCache" +
								File.separator + "message_list.json");
						if (messageCache.exists()) {
							fis = new FileInputStream(messageCache);
							MessageData messageData = new Gson().fromJson(new InputStreamReader(fis), MessageData.class);
							subscriber.onNext(messageData);
						}
					} catch (Exception e) {
						helper.d("readFileFailed->", e);
					} finally {
						AppUtils.closeQuietly(fis);
					}
				} else {
					try {
						FormBody.Builder builder = new FormBody.Builder();
						String url = ServerConfig.ANNOUNCEMENT_URL;

						builder.add("aid", alreadyLoadMaxAid);
						builder.add("pn", String.valueOf(pageNo));
						// FORCE_NETWORK makes OkHttp bypass its HTTP cache for this request.
						Request request = new Request.Builder().cacheControl(CacheControl.FORCE_NETWORK).url(url).post(builder.build())
								.build();
						onRequestStart();
						// execute blocks until the response arrives, which is why this work goes
						// through workerThreadChange below.
						Response response = JZApp.getOkHttpClient().newCall(request).execute();
						// A non-successful status emits nothing, and the body is closed either way
						// on the next statement.
						if (response.isSuccessful()) {
							onRequestSuccess();
							Gson gson =new Gson();
							inputStream = response.body().byteStream();
							InputStreamReader in = new InputStreamReader(inputStream);
							MessageData messageData = gson.fromJson(in, MessageData.class);
							subscriber.onNext(messageData);
						}
						response.body().close();
					} catch (Exception e) {
						helper.d("getDataFromNetwork failed->", e);
					} finally {
						AppUtils.closeQuietly(inputStream);
					}
				}
			}
		}).compose(JZApp.workerThreadChange()).subscribe(new Action1<MessageData>() {
			@Override public void call(MessageData messageData) {
				handleMessages(messageData);
			}

			public void handleMessages(MessageData messageData) {
				// The aid of the first announcement in the response is stored as the latest aid
				// and sent with later requests.
				int newMaxAid = messageData.getResults().getAnnouncements().get(0).getAid();
				maxPage = messageData.getPn();
				AppUtils.putPreference(getContext(), "SP_LATEST_MESSAGE_AID", String.valueOf(newMaxAid));
				List<MessageData.Announcement> newMessages = messageData.getResults().getAnnouncements();
				messageAdapter.addMessages(newMessages);
				messageAdapter.loadClickedIds();
				//缓存
				for (MessageData.Announcement message : newMessages) {
					if (!messages.contains(message)) {
						messages.add(message);
					}
				}
			}
		}, new Action1<Throwable>() {
			@Override public void call(Throwable throwable) {
				handleError(throwable);
			}

			public void handleError(Throwable throwable) {
				helper.d("get messageList failed->", throwable);
			}
		});
	}

	/**
	 * Tracks scroll positions and calls onLoadMore with the next page number once the last item
	 * comes into view. loading starts true and clears only when the item count grows past the
	 * count seen at the previous load, so at most one load fires per growth in items.
	 */
	abstract static class EndlessScrollListener extends RecyclerView.OnScrollListener {
		private int					visibleItemCount;
		private int					totalItemCount;
		private int					firstVisiblePosition;
		private int					currentPage				= 1;
		private int					previousTotalItemCount	= 0;
		private boolean				loading					= true;
		private LinearLayoutManager	layoutManager;

		public EndlessScrollListener(LinearLayoutManager manager) {
			this.layoutManager = manager;
		}

		@Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
			visibleItemCount = recyclerView.getChildCount();
			totalItemCount = layoutManager.getItemCount();
			firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
			if (loading) {
				if (totalItemCount > previousTotalItemCount) {
					loading = false;
					previousTotalItemCount = totalItemCount;
				}
			}
			// Example: with 20 items, 8 visible and the first visible at 12, 20 - 8 = 12 <= 12, so
			// currentPage goes from 1 to 2 and onLoadMore(2) runs. loading then blocks further
			// calls until more than 20 items exist.
			if (!loading && (totalItemCount - visibleItemCount) <= firstVisiblePosition) {
				// End has been reached
				currentPage++;
				onLoadMore(currentPage);
				loading = true;
			}
		}

		public abstract void onLoadMore(int currentPage);
	}
}
