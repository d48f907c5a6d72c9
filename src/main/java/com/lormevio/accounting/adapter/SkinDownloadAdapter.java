/*
 * Lists the skins that can be downloaded and shows each one as in use, ready to enable, ready to
 * download, or downloading. Download progress comes in through onDownloadEvent, which updates
 * downloadingPosition and downloadProgress. It then either sets boundHolder's progress bar
 * directly or rebinds the row. bindSkinViewHolder reads those fields, together with the skin
 * loader's current skin, to pick each row's state. Enabling a skin either restores the default
 * skin or loads the saved file, and each enable is reported by reportSkinOpen.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.SkinDetailData;
import com.lormevio.accounting.event.SkinChangedEvent;
import com.lormevio.accounting.jz.DownloadService;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.SkinDetailActivity;
import com.lormevio.accounting.ui.CHProgressBar;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ImageTransforms;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.ServerConfig;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Jz
 * Description: 皮肤下载适配器
 */

public class SkinDownloadAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<SkinDetailData> skins = new ArrayList<>();
    /**
     * Row of the download that is currently reporting progress, or -1 when there is none.
     */
    private int downloadingPosition = -1;
    /**
     * Last progress value received for downloadingPosition; reset to 0 when the download ends.
     */
    private float downloadProgress = 0;

    /**
     * The holder last bound for the downloading row. onDownloadEvent uses it to move the progress
     * bar without a full rebind while it still shows that row.
     */
    private SkinDownloadViewHolder boundHolder;
    /**
     * Corner radius of the previews: 5dp converted to pixels.
     */
    final int cornerRadius;

    public SkinDownloadAdapter(Context context) {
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

    /**
     * Matches by id and clears the downloaded flag of the first match only, then redraws that row.
     * A null argument does nothing.
     */
    public void deselectSkin(SkinDetailData data) {
        if (data != null) {
            for (int i = 0; i < skins.size(); ++i) {
                SkinDetailData skin = skins.get(i);
                if (skin.getId() == data.getId()) {
                    skin.setHasDownload(false);
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    public int countDownloadedSkins() {
        int count = 0;
        for (SkinDetailData skin : skins) {
            // Id 0 is the entry the bind code treats as the built-in skin (it restores the default
            // skin), so it is never counted.
            if (skin.getId() != 0 && skin.isHasDownload())
                ++count;
        }
        return count;
    }

    public SkinDownloadViewHolder createSkinViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(context)
                .inflate(R.layout.list_skin_data, parent, false);
        final SkinDownloadViewHolder holder = new SkinDownloadViewHolder(v);

        // Tapping the bar acts only on the row that is downloading. It passes that skin's URL to
        // DownloadService.claimTask, logs the pause event and rebinds the row.
        holder.progressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (downloadingPosition == pos && pos >= 0 && pos <= skins.size()) {
                    DownloadService.claimTask(skins.get(pos).getUrl());
                    Analytics.onEvent(JZApp.getAppContext(), "skin_download_pause", "皮肤下载暂停");
                    notifyItemChanged(pos);
                }
            }
        });

        // 皮肤详情被点击
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so a moved row opens the skin it currently
                // shows.
                int pos = holder.getAdapterPosition();
                if (pos >= 0 && pos <= skins.size()) {
                    Analytics.onEvent(JZApp.getAppContext(), "skin_detail", "皮肤详情");
                    Intent intent = SkinDetailActivity.createIntent(context, skins.get(pos));
                    context.startActivity(intent);
                }
            }
        });
        return holder;
    }

    @Override
    public int getItemCount() {
        return skins.size();
    }

    public void bindSkinViewHolder(final SkinDownloadViewHolder holder, final int position) {
        final SkinDetailData skin = skins.get(position);
        holder.name.setText(skin.getName());
        holder.size.setText(skin.getSize());
        // INVISIBLE keeps the size field's space, so the built-in skin's row keeps the same layout
        // as the others.
        holder.size.setVisibility(skin.getId() == 0 ? View.INVISIBLE : View.VISIBLE);

        // An image load starts on every bind, which is why progress updates avoid rebinding.
        Picasso.with(context)
                .load(Uri.parse(skin.getImgUrl()))
                .placeholder(R.drawable.bg_skin_image_placeholder)
                .fit()
                .transform(new ImageTransforms.RoundCornerTransformation(cornerRadius))
                .into(holder.preview);

        // A skin counts as in use only when it is downloaded and either it has id 0 while no
        // external skin is loaded, or an external skin is loaded from this skin's save path.
        boolean isUsing = false;
        final com.skin.loader.SkinManager manager = com.skin.loader.SkinManager.getInstance();
        if (skin.isHasDownload()) {
            boolean isDefaultSkin = !manager.isExternalSkin() && skin.getId() == 0;
            boolean isMySkin = manager.isExternalSkin() && skin.getSavePos().equals(manager.getSkinPath());
            if (isDefaultSkin || isMySkin)
                isUsing = true;
        }

        if (skin.isHasDownload()) {
            if (isUsing) {
                holder.status.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);
                holder.statusButton.setVisibility(View.GONE);
                holder.status.setText("使用中");
            } else {
                holder.status.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.statusButton.setVisibility(View.VISIBLE);
                holder.statusButton.setText("启用");
                // Each branch that shows statusButton sets its listener, so a recycled holder
                // never keeps a listener for another skin or state.
                holder.statusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Id 0 needs no file, so the default skin is restored and the change is
                        // posted at once. Other skins load from their save path, and the change is
                        // posted only on success.
                        if (skin.getId() == 0) {
                            com.skin.loader.SkinManager.getInstance().restoreDefaultSkin();
                            JZApp.getEBus().post(new SkinChangedEvent());
                        } else {
                            applySkin(skin.getSavePos());
                        }
                        // The enable is reported right after the apply starts, whether or not the
                        // load later succeeds.
                        reportSkinOpen(skin);
                    }
                });
            }
        } else {
            // The skin is not downloaded and not the active download, so a download button is
            // offered.
            if (position != downloadingPosition) {
                holder.status.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.statusButton.setVisibility(View.VISIBLE);
                holder.statusButton.setText("下载");
                holder.statusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (AppUtils.isNetworkAvailable(context)) {
                            // The position is taken at click time and the skin is looked up again,
                            // so the task matches the row as it is now.
                            int pos = holder.getAdapterPosition();
                            if (pos == RecyclerView.NO_POSITION)
                                return;
                            final SkinDetailData data = skins.get(pos);
                            DownloadService.DownloadTask task = new DownloadService.DownloadTask(data.getUrl())
                                    .setShowNotification(true)
                                    .setFileName(data.getName() + "皮肤");
                            // Files go to the app-specific external "skins" directory.
                            task.setTargetDir(context.getExternalFilesDir("skins"));
                            DownloadService.enqueueDownload(context, task);
                            Analytics.onEvent(JZApp.getAppContext(), "download_skin_value", "下载皮肤", "url", data.getName());
                            // The bar switches to indeterminate at once. Real progress appears
                            // once a later progress event rebinds this row as downloadingPosition.
                            holder.progressBar.setVisibility(View.VISIBLE);
                            holder.statusButton.setVisibility(View.GONE);
                            holder.progressBar.setIndeterminate(true);
                        } else {
                            Toast.makeText(context.getApplicationContext(), "请检查网络连接...", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                // This holder is remembered so later progress events can update it in place.
                boundHolder = holder;
                holder.status.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.statusButton.setVisibility(View.GONE);
                holder.progressBar.setIndeterminate(false);
                holder.progressBar.setProgress(downloadProgress);
            }
        }

        // Deleting is not offered in this list.
        holder.deleteButton.setVisibility(View.GONE);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSkinViewHolder((SkinDownloadViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSkinViewHolder(parent, viewType);
    }

    /**
     * The change is posted only when the callback's onSuccess() fires. A failure shows a toast and is
     * logged.
     */
    private void applySkin(String path) {
        com.skin.loader.SkinManager.getInstance().loadSkin(path, new com.skin.loader.callback.SkinApplyCallback() {
            @Override
            public void onStart() {}

            @Override
            public void onSuccess() {
                JZApp.getEBus().post(new SkinChangedEvent());
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(JZApp.getAppContext(), "皮肤启用失败", Toast.LENGTH_SHORT).show();
                new Logger().d("apply skin failed!", e);
            }
        });
    }

    /**
     * Logs the enable to analytics, then posts the current user's id and the skin id as a form to
     * THEME_COUNT_URL without waiting. It needs a current user. Failures, whether network errors
     * or a non-success status, are only logged.
     */
    public static void reportSkinOpen(SkinDetailData data) {
        Analytics.onEvent(JZApp.getAppContext(), "open_skin_value", "下载皮肤", "url", data.getName());
        okhttp3.FormBody.Builder builder = new okhttp3.FormBody.Builder();
        builder.add("cuserId", JZApp.getCurrentUser().getUserId())
                .add("themeId", "" + data.getId());
        Request rq = new Request.Builder().url(ServerConfig.THEME_COUNT_URL).post(builder.build()).build();
        // OkHttp runs these callbacks on its own background thread; they touch no views.
        JZApp.getOkHttpClient().newCall(rq).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                new Logger().d("send skin open event failed!", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    new Logger().d("send skin open event failed!");
                }
                // The response is closed whether or not its status was successful, which releases
                // its connection.
                response.close();
            }
        });
    }

    /**
     * 直接设置进度，不刷新整个条目
     *
     * @param holder 设置进度的Item
     */
    private void onDownloadProgress(SkinDownloadViewHolder holder) {
        // Sets only the bar, skipping the image reload that a rebind would start.
        holder.progressBar.setProgress(downloadProgress);
    }

    /**
     * 接受任务下载事件
     *
     * @param e 下载事件 其中包含下载任务、下载状态和进度
     */
    public void onDownloadEvent(DownloadService.ProgressEvent e) {
        // Only the first skin whose URL equals the task's URL is updated; the loop breaks after
        // it.
        final int size = skins.size();
        for (int i = 0; i < size; ++i) {
            SkinDetailData data = skins.get(i);
            if (!e.task.getUrl().equals(data.getUrl()))
                continue;
            // Status 0 carries progress and marks this row as downloading. Status 1 marks the skin
            // downloaded, and 2 and 3 both mark it not downloaded; all three of these end states
            // clear downloadingPosition and the progress. Any other status changes no fields but
            // still redraws the row.
            switch (e.status) {
                case 0: // 下载中
                    downloadingPosition = i;
                    downloadProgress = e.progress;
                    break;
                case 1: // 下载完成
                    data.setHasDownload(true);
                    downloadingPosition = -1;
                    downloadProgress = 0;
                    break;
                case 2: // 下载中断
                case 3:
                    data.setHasDownload(false);
                    downloadingPosition = -1;
                    downloadProgress = 0;
                    break;
            }
            // On a progress event for row 2 whose boundHolder still reports position 2, only the
            // bar is set. Every other case rebinds row i, including a first progress event that
            // arrives before any holder was bound as downloading.
            if (e.status == 0
                    && boundHolder != null && boundHolder.getAdapterPosition() == i)
                onDownloadProgress(boundHolder);
            else
                notifyItemChanged(i);
            break;
        }
    }

    // 皮肤下载的Holder
    static class SkinDownloadViewHolder extends RecyclerView.ViewHolder {
        TextView name; // 皮肤名
        ImageView preview; // 预览图
        TextView size; // 文件大小
        TextView status; // 状态
        TextView statusButton; // 状态按钮
        CHProgressBar progressBar; // 进度条
        View deleteButton; // 删除按钮

        public SkinDownloadViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.skin_name);
            preview = (ImageView) itemView.findViewById(R.id.preview_image);
            size = (TextView) itemView.findViewById(R.id.skin_size);
            status = (TextView) itemView.findViewById(R.id.skin_status);
            statusButton = (TextView) itemView.findViewById(R.id.skin_status_btn);
            progressBar = (CHProgressBar) itemView.findViewById(R.id.skin_progress);
            deleteButton = itemView.findViewById(R.id.delete_skin);
        }
    }
}
