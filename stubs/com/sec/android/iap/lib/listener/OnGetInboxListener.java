/*
 * Stand-in for Samsung's IAP helper library (com.sec.android.iap.lib), which no registry serves.
 */
package com.sec.android.iap.lib.listener;

import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;

public interface OnGetInboxListener {
    void onGetInbox(ErrorVo errorVo, ArrayList<PurchaseVo> purchases);
}
