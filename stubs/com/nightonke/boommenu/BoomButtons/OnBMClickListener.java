// Stand-in for BoomMenu's com.nightonke.boommenu.BoomButtons.OnBMClickListener (not served):
// told the index of the boom button that was clicked.
package com.nightonke.boommenu.BoomButtons;

public interface OnBMClickListener {

    void onBoomButtonClick(int index);
}
