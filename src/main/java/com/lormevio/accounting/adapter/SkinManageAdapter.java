/*
 * Lists the skins available for management, marks the one in use, and removes a skin when its
 * delete button is tapped. Removing a skin cancels any download for its URL and restores the
 * default skin if the removed one is in use. It then drops the skin from the list and posts a
 * SkinChangeEvent carrying it. The delete handler uses the same in-use test that
 * bindSkinViewHolder uses for the current label.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.SkinDetailData;
import com.lormevio.accounting.event.SkinChangeEvent;
import com.lormevio.accounting.jz.DownloadService;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ImageTransforms;
import com.lormevio.accounting.util.Logger;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Jz
 * Description: 皮肤管理适配器
 */

public class SkinManageAdapter extends RecyclerView.Adapter {
    /**
     * The list is public, and the adapter sends no notify call for changes made to it from outside
     * this class.
     */
    public List<SkinDetailData> skins = new ArrayList<>();

    private Context context;
    private Logger logger = new Logger();

    /**
     * Corner radius of the previews and the mask: 5dp in pixels.
     */
    private final int cornerRadius;

    public SkinManageAdapter(Context context) {
        this.context = context;
        cornerRadius = AppUtils.dip2px(context, 5);
    }

    public void setSkins(List<SkinDetailData> skins) {
        this.skins.clear();
        // A null list leaves the adapter empty.
        if (skins != null)
            this.skins.addAll(skins);
        notifyDataSetChanged();
    }

    public SkinManageViewHolder createSkinViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(context)
                .inflate(R.layout.list_skin_manage, parent, false);
        final SkinManageViewHolder holder = new SkinManageViewHolder(v);

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time and range-checked, since a row already
                // removed reports NO_POSITION (-1).
                int position = holder.getAdapterPosition();
                if (position >= 0 && position < skins.size()) {
                    SkinDetailData data = skins.get(position);

                    // 取消下载
                    DownloadService.DownloadTask task = new DownloadService.DownloadTask(data.getUrl());
                    // The task is built with the skin's URL and the skin dir and passed to
                    // cancelDownload.
                    task.setTargetDir(AppUtils.getSkinDir(context));
                    DownloadService.cancelDownload(context.getApplicationContext(), task);

                    com.skin.loader.SkinManager manager = com.skin.loader.SkinManager.getInstance();
                    // This is the same in-use rule as in bindSkinViewHolder; below, both flags are
                    // combined with the downloaded flag.
                    boolean isDefaultSkin = !manager.isExternalSkin() && data.getId() == 0;
                    boolean isMySkin = data.isHasDownload() && manager.isExternalSkin() && data.getSavePos().equals(manager.getSkinPath());

                    // 正在使用的皮肤被删除时恢复默认皮肤
                    if (data.isHasDownload() && (isDefaultSkin || isMySkin))
                        com.skin.loader.SkinManager.getInstance().restoreDefaultSkin();

                    // 删除数据
                    skins.remove(position);
                    // notifyItemRemoved shifts the later rows up by one, so their holders report
                    // the new positions on the next click.
                    notifyItemRemoved(position);

                    // Posted with the removed skin even when that skin was not in use.
                    JZApp.getEBus().post(new SkinChangeEvent(data));
                } else {
                    logger.d("error adapter position");
                }
            }
        });
        return holder;
    }

    @Override
    public int getItemCount() {
        return skins.size();
    }

    public void bindSkinViewHolder(SkinManageViewHolder holder, int position) {
        SkinDetailData data = skins.get(position);
        holder.name.setText(data.getName());
        holder.size.setText(data.getSize());
        Picasso.with(context)
                .load(Uri.parse(data.getImgUrl()))
                .placeholder(R.drawable.bg_skin_image_placeholder)
                .fit()
                .transform(new ImageTransforms.RoundCornerTransformation(cornerRadius))
                .into(holder.preview);
        GradientDrawable drawable = new GradientDrawable();
        // The mask is a black rounded rectangle at alpha (int)(255 * 0.3) = 76, laid over the
        // preview.
        drawable.setCornerRadius(cornerRadius);
        drawable.setColor(Color.BLACK);
        drawable.setAlpha((int) (255 * 0.3)); // 透明度, 255基准
        holder.maskImage.setImageDrawable(drawable);
        com.skin.loader.SkinManager manager = com.skin.loader.SkinManager.getInstance();
        boolean isDefaultSkin = !manager.isExternalSkin() && data.getId() == 0;
        boolean isMySkin = data.isHasDownload() && manager.isExternalSkin() && data.getSavePos().equals(manager.getSkinPath());
        // The current label shows only for a downloaded skin that either has id 0 while no
        // external skin is loaded, or is the external skin loaded from its save path.
        if (data.isHasDownload() && (isDefaultSkin || isMySkin)) {
            holder.currentLabel.setVisibility(View.VISIBLE);
        } else {
            holder.currentLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSkinViewHolder((SkinManageViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSkinViewHolder(parent, viewType);
    }

    static class SkinManageViewHolder extends RecyclerView.ViewHolder {
        ImageView preview;
        ImageView maskImage;
        ImageView currentLabel;
        TextView name;
        TextView size;
        View deleteButton;

        public SkinManageViewHolder(View itemView) {
            super(itemView);
            preview = (ImageView) itemView.findViewById(R.id.preview_image);
            currentLabel = (ImageView) itemView.findViewById(R.id.label_current);
            name = (TextView) itemView.findViewById(R.id.skin_name);
            size = (TextView) itemView.findViewById(R.id.skin_size);
            deleteButton = itemView.findViewById(R.id.skin_delete);
            maskImage = (ImageView) itemView.findViewById(R.id.image_mask);
        }
    }
}
