// Stand-in for the Umeng ad SDK (an ad service, not rebuilt): a floating icon ad.
package com.umeng.union;

import com.umeng.union.api.UMUnionApi;

public class UMFloatingIconAD extends UMUnionApi.AdDisplay {

    public UMFloatingIconAD() {
        super(UMUnionApi.AdType.FLOATING_ICON);
    }
}
