/*
 * Supplies banner pages to a ViewPager. Each page is a TextView that shows the banner title until
 * its image arrives, and tapping it opens the banner URL in a web page. With more than one banner
 * the page count is made huge and positions wrap by modulo, so swiping keeps cycling. Images load
 * on the io scheduler via Picasso and are set as the page background, growing the pager's height
 * to fit. Load failures and count changes are reported to the BannerListener.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import rx.Observable;
import rx.Subscriber;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.BannerData;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Logger;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BannerPagerAdapter extends PagerAdapter {

    private Context context;

    private List<BannerData.Banner> banners = new ArrayList<>();

    private final BannerListener listener;

    public BannerPagerAdapter(Context context, BannerListener listener) {
        this.context = context;
        this.listener= listener;
    }

    @Override
    public int getCount() {
        // More than one banner gives Integer.MAX_VALUE pages for wrap-around paging; zero or one
        // banner gives the real count, so a single banner does not scroll.
        return banners.size() > 1 ? Integer.MAX_VALUE : banners.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so an identity comparison is
        // enough.
        return view == object;
    }

    /**
     * A null list clears all banners. The listener hears the new count before the pager is told to
     * refresh.
     */
    public void setBanners(List<BannerData.Banner> banners) {
        this.banners.clear();
        if (banners != null) {
            this.banners.addAll(banners);
        }
        listener.onCountChanged(this.banners.size());
        notifyDataSetChanged();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TextView view = (TextView) LayoutInflater.from(context).inflate(R.layout.list_banner_item, container, false);
        // Maps the virtual position onto a real banner, e.g. with 3 banners position 7 shows
        // banner 7 % 3 = 1.
        final BannerData.Banner banner = banners.get(position % banners.size());

        view.setText(banner.getTitle());
        loadBannerImage(view,banner);

        container.addView(view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.onEvent(JZApp.getAppContext(),"mine_banner_value","点击广告","url",banner.getUrl());
                AppUtils.openWebPage(context, banner.getTitle(), AppUtils.formatUrl(banner.getUrl()));
            }
        });

        return view;
    }

    private void loadBannerImage(final TextView banner, final BannerData.Banner data) {
        // The view is held weakly so a slow download does not keep a removed page alive; onNext
        // checks that it is still present.
        final WeakReference<TextView> reference = new WeakReference<TextView>(banner);
        Observable.create(new Observable.OnSubscribe<Bitmap>() {
            @Override
            public void call(Subscriber<? super Bitmap> subscriber) {
                try {
                    // Picasso's get() blocks, which is why the work is subscribed on the io
                    // scheduler and the result is delivered on the main thread.
                    Bitmap bitmap = Picasso.with(context).load(AppUtils.formatUrl(data.getImageUrl())).get();
                    subscriber.onNext(bitmap);
                    subscriber.onCompleted();
                } catch (IOException e) {
                    subscriber.onError(e);
                }
            }
        }).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribeOn(rx.schedulers.Schedulers.io())
                .subscribe(new Subscriber<Bitmap>() {
                    @Override
                    public void onNext(final Bitmap bitmap) {
                        TextView textView = reference.get();
                        // A page already removed by destroyItem has no parent, so a late image for
                        // it is dropped.
                        if (textView != null && textView.getParent() != null) {
                            View parentView = (ViewGroup) textView.getParent();
                            if (parentView != null) {
                                ViewGroup.LayoutParams params = parentView.getLayoutParams();
                                // Scales the bitmap's height to the container's width, e.g. a
                                // 750x300 image in a 1080-wide pager needs 300*1080/750 = 432; the
                                // height only grows, never shrinks.
                                int height = (int) (bitmap.getHeight() * (parentView.getWidth() * 1.0F) / bitmap.getWidth());
                                if (params.height < height) {
                                    params.height = height;
                                    parentView.setLayoutParams(params);
                                }
                            }
                            textView.setBackgroundDrawable(new BitmapDrawable(bitmap));
                            // The title served as a placeholder while loading and is cleared once
                            // the image shows.
                            textView.setText("");
                        }
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        new Logger().d("获取轮播图失败", e);
                        // Each failed page load calls onLoadFailed, so it can fire more than once.
                        listener.onLoadFailed();
                    }
                });
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public interface BannerListener{
        void onLoadFailed();
        void onCountChanged(int count);

    }
}
