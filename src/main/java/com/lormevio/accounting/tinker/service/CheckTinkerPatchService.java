/*
 * Runs each check on the IntentService worker thread. It posts this build's tinker_id, the last
 * recorded patch id, the version name and the channel to PATCH_CHECK_URL, then parses the JSON
 * reply with Gson. If the reply names a different patch for this same base, the patch is
 * downloaded into the app's files directory and its path is passed to TinkerInstaller. The
 * recorded patch id lives in a preference shared across runs. It is written only after the
 * download has finished, so a failed download is tried again on the next check.
 */
package com.lormevio.accounting.tinker.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lormevio.accounting.data.PatchResultData;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.tinker.app.AppConfig;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.ServerConfig;
import com.tencent.tinker.lib.tinker.TinkerInstaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the server whether a Tinker patch exists for this base build (tinker_id) and, for a new one,
 * downloads it and hands it to Tinker, which applies it on the next start.
 */
public class CheckTinkerPatchService extends IntentService {
    /**
     * The patch query; answered with a {@link PatchResultData} (code 1 = ok).
     */
    public static final String PATCH_CHECK_URL = ServerConfig.getBaseUrl() + "/app/tinkerpatch.go";
    /**
     * Id of the last patch handed to Tinker, so the same patch is not fetched twice.
     */
    private static final String SP_TINKER_PATCH_ID = "SP_TINKER_PATCH_ID";

    private Logger logger = new Logger();

    public CheckTinkerPatchService() {
        super("CheckTinkerPatchService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without the shared client there is nothing to check with, so the intent is dropped
        // quietly.
        OkHttpClient client = JZApp.getOkHttpClient();
        if (client == null) {
            return;
        }
        // Until a patch has been recorded, this falls back to AppConfig.PATCH_ID, the id built
        // into the apk.
        String lastPatchId = AppUtils.getPreference(getApplicationContext(), SP_TINKER_PATCH_ID, AppConfig.PATCH_ID);
        FormBody body = new FormBody.Builder()
                .add("tinker_id", BaseBuildInfo.TINKER_ID)
                .add("patch_id", lastPatchId)
                .add("releaseVersion", BaseBuildInfo.VERSION_NAME)
                .add("source", AppUtils.getChannel(getApplicationContext()))
                .build();
        Response response = null;
        try {
            response = client.newCall(new Request.Builder().url(PATCH_CHECK_URL).post(body).build()).execute();
            if (!response.isSuccessful()) {
                logger.info("check patch, http %d", response.code());
                return;
            }
            // The body is read whole into a string; a malformed reply throws and lands in the
            // catch below.
            PatchResultData data = new Gson().fromJson(response.body().string(), PatchResultData.class);
            logger.info("check patch -> %s", data);
            if (data == null || data.getCode() != 1 || data.getResults() == null) {
                return;
            }
            PatchResultData.PatchResult result = data.getResults();
            // Rejects a reply with no url, one made for another base build, one without an id, or
            // the patch already recorded, so the same patch is not downloaded again.
            if (TextUtils.isEmpty(result.getUrl()) || !BaseBuildInfo.TINKER_ID.equals(result.getTinkerId())
                    || TextUtils.isEmpty(result.getPatchId()) || result.getPatchId().equals(lastPatchId)) {
                return;
            }
            // Order matters: the id is saved only once downloadPatch returns, and any IOException
            // skips both the save and the hand-off to Tinker.
            File patchFile = downloadPatch(client, result);
            AppUtils.putPreference(getApplicationContext(), SP_TINKER_PATCH_ID, result.getPatchId());
            TinkerInstaller.onReceiveUpgradePatch(getApplicationContext(), patchFile.getAbsolutePath());
        } catch (Exception e) {
            logger.error("check tinker patch failed!", e);
        } finally {
            // Runs on every path, including the early returns above.
            AppUtils.closeQuietly(response);
        }
    }

    private File downloadPatch(OkHttpClient client, PatchResultData.PatchResult result) throws IOException {
        File dir = new File(getFilesDir(), "tinker_patch");
        dir.mkdirs();
        // Named by patch id, so a second download of the same id overwrites the earlier file.
        File patchFile = new File(dir, "patch_" + result.getPatchId() + ".apk");
        Response response = client.newCall(new Request.Builder().url(result.getUrl()).build()).execute();
        InputStream in = null;
        OutputStream out = null;
        try {
            // A non-2xx download becomes an IOException, so the caller's catch handles it like a
            // network failure.
            if (!response.isSuccessful()) {
                throw new IOException("patch download failed, http " + response.code());
            }
            in = response.body().byteStream();
            out = new FileOutputStream(patchFile);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            // Each stream is closed separately and quietly, so one failing close does not stop the
            // others.
            AppUtils.closeQuietly(in);
            AppUtils.closeQuietly(out);
            AppUtils.closeQuietly(response);
        }
        return patchFile;
    }
}
