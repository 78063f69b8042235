// Stand-in for the Umeng ad SDK (an ad service, not rebuilt): the layout a native ad binds to.
package com.umeng.union.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class UMNativeLayout extends FrameLayout {

    public UMNativeLayout(Context context) {
        super(context);
    }
}
