package com.lormevio.accounting.tinker.app;

import com.tencent.tinker.loader.app.TinkerApplication;
import com.tencent.tinker.loader.shareutil.ShareConstants;

/**
 * The Application named in the manifest: Tinker's shell, which loads a patch (if any) and then
 * hands every lifecycle call to the real application code, {@code com.lormevio.accounting.jz.JZApp}.
 */
public class JZApplication extends TinkerApplication {

    public JZApplication() {
        super(ShareConstants.TINKER_ENABLE_ALL, "com.lormevio.accounting.jz.JZApp",
                "com.tencent.tinker.loader.TinkerLoader", false);
    }
}
