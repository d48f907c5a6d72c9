/*
 * Shows a skin's preview images side by side, one image per item. Each bind sets a placeholder and
 * starts an Observable that fetches the bitmap with a blocking Picasso get(). When the bitmap
 * arrives, the view's width is set to match the image's aspect ratio at the view's height. Running
 * loads are tracked in subscriptions, so release() can cancel them all.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.SkinDetailData;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ImageTransforms;
import com.squareup.picasso.Picasso;

import rx.Observable;
import rx.Subscriber;
import rx.subscriptions.CompositeSubscription;

import java.io.IOException;

public class SkinPreviewAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * May be null, which gives zero items.
     */
    private SkinDetailData.Images[] images;
    /**
     * 10dp in pixels, applied as the corner radius of each loaded bitmap.
     */
    private int cornerRadius;
    /**
     * Holds the image loads started by binds that are still running. Once release() unsubscribes it, RxJava 1
     * unsubscribes any later added load at once, so the adapter never loads again.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    public SkinPreviewAdapter(Context context) {
        this.context = context;
        cornerRadius = AppUtils.dip2px(context, 10);
    }

    public void setImages(SkinDetailData.Images[] images) {
        // The passed array itself is kept, so later changes to it show after the next notify.
        this.images = images;
        notifyDataSetChanged();
    }

    // 取消所有图片加载
    public void release() {
        subscriptions.unsubscribe();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPreviewViewHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return images == null ? 0 : images.length;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPreviewViewHolder((PreviewViewHolder) holder, position);
    }

    public PreviewViewHolder createPreviewViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context)
                .inflate(R.layout.list_skin_detail_preview, parent, false);
        return new PreviewViewHolder(v);
    }

    public void bindPreviewViewHolder(final PreviewViewHolder holder, final int position) {
        final String url = images[position].getImgUrl();
        // The placeholder is set first, so a recycled view does not keep showing its previous
        // image while loading.
        holder.imageView.setImageResource(R.drawable.bg_skin_image_placeholder);
        holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        Observable.create(new Observable.OnSubscribe<Bitmap>() {
            @Override
            public void call(Subscriber<? super Bitmap> subscriber) {
                try {
                    // get() blocks until the bitmap is ready, and the Observable is composed with
                    // JZApp.workerThreadChange() before subscribing. An IOException goes to
                    // onError.
                    Bitmap bitmap = Picasso.with(context)
                            .load(Uri.parse(url))
                            .transform(new ImageTransforms.RoundCornerTransformation(cornerRadius))
                            .get();
                    subscriber.onNext(bitmap);
                    subscriber.onCompleted();
                } catch (IOException e) {
                    subscriber.onError(e);
                }
            }
        })
                .compose(JZApp.workerThreadChange())
                .subscribe(new Subscriber<Bitmap>() {
                    @Override
                    public void onStart() {
                        // Each load is added on start and removed on completion or error, so the
                        // composite holds only running loads.
                        subscriptions.add(this);
                    }

                    @Override
                    public void onCompleted() {
                        subscriptions.remove(this);
                    }

                    @Override
                    public void onError(Throwable e) {
                        subscriptions.remove(this);
                    }

                    @Override
                    public void onNext(Bitmap bitmap) {
                        int position1 = holder.getAdapterPosition();
                        // A recycled holder may now show another position. The bitmap is dropped
                        // unless the holder still shows the position the load started for.
                        if (position1 == position) {
                            // 按图片宽高比和imageView的高度计算宽度
                            int width = bitmap.getWidth();
                            int height = holder.imageView.getHeight();
                            // Width follows the bitmap's aspect ratio at the view's current
                            // height. For example, a 600x1000 bitmap in a 400px-high view gives
                            // 600 * 400 / 1000 = 240px.
                            int targetWidth = width * height / bitmap.getHeight();
                            ViewGroup.LayoutParams layoutParams = holder.imageView.getLayoutParams();
                            if (layoutParams != null) {
                                layoutParams.width = targetWidth;
                                holder.imageView.setLayoutParams(layoutParams);
                            }
                            // FIT_XY fills the view now that its width matches the bitmap's ratio.
                            holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            holder.imageView.setImageBitmap(bitmap);
                        }
                    }
                });
    }

    static class PreviewViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;

        public PreviewViewHolder(View itemView) {
            super(itemView);
            // The inflated layout's root must be the ImageView itself for this cast to succeed.
            imageView = (ImageView) itemView;
        }
    }
}
