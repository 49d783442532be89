/*
 * Runs the owning view's adjustPageRange when message 0 arrives, as sent by onPageRendered; any
 * other message is ignored.
 */
package org.geometerplus.zlibrary.ui.android.view;

import android.os.Handler;
import android.os.Message;

class ScrollHandler extends Handler {
    final PagedScrollView owner;

    ScrollHandler(PagedScrollView pagedScrollView) {
        this.owner = pagedScrollView;
    }

    
    @Override // android.os.Handler
    public void handleMessage(Message message) {
        switch (message.what) {
            case 0:
                this.owner.adjustPageRange();
                return;
            default:
                return;
        }
    }
}
