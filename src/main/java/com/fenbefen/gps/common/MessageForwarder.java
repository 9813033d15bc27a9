/*
 * Adapts the Logger interface to toasts, showing each logged message over the owning renderer's
 * activity.
 */
package com.fenbefen.gps.common;

import com.fenbefen.gps.dashboard.Logger;
import com.fenbefen.gps.gl.ToastUtil;

final class MessageForwarder implements Logger
{
    final MapRenderer owner;

    MessageForwarder(MapRenderer renderer) {
        owner = renderer;
    }

    @Override
    public final void log(String message) {
        ToastUtil.showToast(owner.appContext.getActivity(),message);
    }
}
