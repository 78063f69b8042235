// Stand-in for the Umeng ad SDK (an ad service, not rebuilt): a native ad with no creative (no
// title, text or images), exposed once its layout is attached; its bound views report clicks until
// it is destroyed.
package com.umeng.union;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.umeng.union.api.UMUnionApi;

import java.util.ArrayList;
import java.util.List;

public class UMNativeAD extends UMUnionApi.AdDisplay {

    private final List<View> boundViews = new ArrayList<>();

    public UMNativeAD() {
        super(UMUnionApi.AdType.NATIVE_BANNER);
    }

    public String getTitle() {
        return null;
    }

    public String getContent() {
        return null;
    }

    public String getImageUrl() {
        return null;
    }

    public String getIconUrl() {
        return null;
    }

    public void bindView(Activity activity, ViewGroup layout, List<View> clickViews) {
        for (View view : clickViews) {
            view.setOnClickListener(clicked -> {
                if (eventListener != null) {
                    eventListener.onClicked(clicked);
                }
            });
            boundViews.add(view);
        }
        layout.post(this::show);
    }

    public void destroy() {
        for (View view : boundViews) {
            view.setOnClickListener(null);
        }
        boundViews.clear();
        eventListener = null;
        closeListener = null;
    }
}
