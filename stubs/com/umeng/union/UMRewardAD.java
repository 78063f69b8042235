// Stand-in for the Umeng ad SDK (an ad service, not rebuilt): a reward ad that, once shown, grants
// its reward and is dismissed.
package com.umeng.union;

import android.app.Activity;

import com.umeng.union.api.UMUnionApi;

import java.util.HashMap;

public class UMRewardAD extends UMUnionApi.AdDisplay {

    public UMRewardAD() {
        super(UMUnionApi.AdType.REWARD);
    }

    @Override
    public void show(Activity activity) {
        super.show(activity);
        if (eventListener instanceof UMUnionApi.RewardAdListener) {
            UMUnionApi.RewardAdListener listener = (UMUnionApi.RewardAdListener) eventListener;
            listener.onReward(true, new HashMap<>());
            listener.onDismissed();
        }
    }
}
