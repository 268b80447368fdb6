package com.pn.sdk.fragment.backHandler;

public interface IFragmentBackHandler {
    /**
     * @return true when the fragment took the back key
     */
    boolean onBackPressed();
}
