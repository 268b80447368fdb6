/*
 * Remembers which event names have been tracked so each name is reported only once, across app
 * runs too. A lazily created singleton loads the list as JSON from PnSP under EVENT_TRACKED;
 * trackedEvent checks a name, appends new ones and writes the whole list back after each addition.
 * clearTrackedList drops only the in-memory list.
 */
package com.pn.sdk.thirdHelper;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnSP;

import java.util.ArrayList;
import java.util.List;

public class PnEventHelper {

	private static final String TAG = "PnSDK EventHelper";
	private static volatile PnEventHelper instance = null;

	// sp
	private String EVENT_TRACKED = "envent_tracked";

	/**
	 * Tracked names in insertion order; null after clearTrackedList until trackedEvent recreates
	 * it.
	 */
	private List trackedEnventList;

	private PnEventHelper(Context context) {
		PnLog.v(TAG,"**--EventHelper()--**");
		// read from sp
		String trackedEnventJson = (String) PnSP.get(EVENT_TRACKED, "");
		PnLog.d(TAG,"EventHelper()>> SP getTrackedEnvent: " + trackedEnventJson);

		try {
			// json to list
			trackedEnventList = new Gson().fromJson(trackedEnventJson, new TypeToken<List<String>>() {
			}.getType());

		} catch (Exception e) {
			e.printStackTrace();
			PnLog.e(TAG,"保存已统计事件的json串转换成List时发生异常！");
		}

		// No stored value, unparsable JSON or an empty array all end with a fresh empty list.
		if (null != trackedEnventList && trackedEnventList.size() > 0) {
			PnLog.d(TAG,"EventHelper()>> SP getTrackedEnventList size " + trackedEnventList.size());
		} else {
			trackedEnventList = new ArrayList();
			PnLog.d(TAG,"EventHelper()>> " + "SP trackedEnventList is null , 实例化trackedEnventList ");
		}

	}

	/**
	 * Double-checked locking on the volatile field; only the first call builds the instance, so
	 * the contexts of later calls are unused.
	 */
	public static PnEventHelper getInstance(Context context) {
		PnLog.v(TAG,"EventHelper getInstance");
		if (instance == null) {
			synchronized (PnEventHelper.class) {
				if (instance == null) {
					instance = new PnEventHelper(context);
				}
			}
		}
		return instance;
	}

	/**
	 * 判断eventName是否已经统计过了，统计过返回true，否则记录并返回false
	 */
	public boolean trackedEvent(Context context, String eventName) {
		PnLog.v(TAG,"**--check hasTrack()--**");

		// Names containing "dup" always return false and are never recorded, so "pay_dup" can be
		// reported on every call.
		if (!eventName.isEmpty() && eventName.contains("dup")) {
			PnLog.d(TAG,"eventName contains dup , return false");
			return false;
		}

		// Example: the first call with "login" adds and saves it and returns false; a second call
		// finds it and returns true.
		if (null != trackedEnventList && trackedEnventList.indexOf(eventName) != -1) {
			PnLog.d(TAG,"已统计，取消执行跟踪事件：" + eventName);
			return true;
		} else {
			PnLog.d(TAG,"trackedEnventList add eventName: " + eventName);
			// the list is set to null by clearTrackedList()
			if (trackedEnventList == null) {
				trackedEnventList = new ArrayList();
			}
			trackedEnventList.add(eventName);
		}

		// 记录到本地
		saveTrackedEnventToSP(context);

		return false;
	}

	/**
	 * 保存已统计事件列表到本地
	 */
	private void saveTrackedEnventToSP(Context context) {
		PnLog.v(TAG,"**--saveTrackedEnventToSP()--**");
		if (null == trackedEnventList || trackedEnventList.size() == 0) {
			PnLog.d(TAG,"saveTrackedEnventToSP()>> " + "trackedEnventList is null, return");
			return;
		}

		// save to local;
		String trakedEventStr = "";
		Object trakedEventList = null;
		try {
			trakedEventList = new Gson().toJson(trackedEnventList);
		} catch (Exception e) {
			e.printStackTrace();
			PnLog.e(TAG,"保存已统计事件的List对象转换成json串时发生异常");
		}
		try {
			if (trakedEventList != null) {
				trakedEventStr = trakedEventList.toString();
				PnLog.d(TAG,"saveTrackedEnventToSP()>> trakedEventStr: " + trakedEventStr);
			} else {
				PnLog.d(TAG,"saveTrackedEnventToSP()>> " + "trakedEventList to Object faild! ");
			}
		} catch (Exception e) {
			PnLog.d(TAG,"saveTrackedEnventToSP()>> " + "trakedEventList to String faild! ");
		}

		PnLog.i(TAG,"saveTrackedEnventToSP()>> sp save trackedEventStr: " + trakedEventStr);
		PnSP.put(EVENT_TRACKED, trakedEventStr);
	}

	public void clearTrackedList() {
		PnLog.v(TAG,"**--clearTrackedList()--**");
		// PnSP keeps the old JSON until the next recorded name overwrites it with a list holding
		// only that name.
		if (null != trackedEnventList && trackedEnventList.size() > 0) {
			PnLog.d(TAG,"clearTrackedList()");
			trackedEnventList.clear();
			trackedEnventList = null;
		}
	}

}
