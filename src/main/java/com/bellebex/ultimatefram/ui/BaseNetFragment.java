/*
 * Base fragment that sends HTTP requests through HttpHelper, routes each reply by its response
 * code to subclass callbacks, and shows one shared progress dialog whose user dismissal cancels
 * the requests tied to it. Every openUrl overload fills in defaults and ends in the seven-argument
 * form, which puts isJson in front of the tags so onResponse and onError can parse the body and
 * strip the flag again before subclasses see the tags. A request is keyed either by a per-code key
 * from progressKey, which is cancelled when the dialog is dismissed, or by the fragment itself,
 * which is cancelled in onDestroy. With lazy loading on, the first openUrl() call moves from
 * initEvent to setUserVisibleHint.
 */
package com.bellebex.ultimatefram.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;

import com.bellebex.ultimatefram.log.Logger;
import com.bellebex.ultimatefram.net.BitmapMap;
import com.bellebex.ultimatefram.net.HttpHelper;
import com.bellebex.ultimatefram.net.RequestManager;
import com.bellebex.ultimatefram.net.TextRequest;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.view.dialog.IosProgressDialog;
import com.android.volley.VolleyError;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class BaseNetFragment extends BaseFragment implements TextRequest.Listener {
	private IosProgressDialog progressDialog;
	private ProgressDismissListener progressListener;
	/** This fragment's request key per progress code (Volley cancels by identity, and boxed codes are shared by all fragments). */
	private final Map<Integer, Object> progressKeys = new HashMap<>();

	/**
	 * Returns one key per progress code and creates it on first use, so repeated requests with the
	 * same code share a key and one cancel reaches them all; for example, two calls with code 5
	 * return the same object.
	 */
	private Object progressKey(int id){
		Object key = progressKeys.get(id);
		if(key == null) progressKeys.put(id, key = new Object());
		return key;
	}

	/** 是否懒加载  */
	private boolean lazyLoadEnabled = false;
	/** 懒加载计数器  */
	private int lazyLoadCount = -1;

	/**
	 * setLazyLoad must run before this for lazy loading to take effect; otherwise the subclass's
	 * no-argument openUrl() runs here once.
	 */
	@Override
	public void initEvent(Bundle savedInstanceState) {
		if(!lazyLoadEnabled)openUrl();
	}

	/**
	 * Hook for the subclass's first requests, called from initEvent or, with lazy loading, from
	 * setUserVisibleHint.
	 */
	public void openUrl(){}

	public void openUrl(String url, Map<String, String> params,
	                    Object... tags){
		// Passes id 0; through the chain this ends with method 1, no bitmaps and isJson true.
		openUrl(url, params, 0, tags);
	}

	public void openUrl(String url, Map<String, String> params,
	                    Boolean isJson,
	                    Object... tags){
		openUrl(url, params, 0, isJson, tags);
	}

	public void openUrl(String url, Map<String, String> params,
	                    Map<String, BitmapMap.BitmapEntry> bitmaps,
	                    Boolean isJson,
	                    Object... tags){
		// Bitmap uploads through this form use id 0 and method 1.
		openUrl(url, 1, params, bitmaps, 0, isJson, tags);
	}

	public void openUrl(String url, Map<String, String> params,
	                    Integer id,
	                    Object... tags){
		// Every overload without a method argument ends with method 1, and every overload without
		// an isJson argument ends with isJson true.
		openUrl(url, 1, params, id, tags);
	}

	public void openUrl(String url,
	                    int method,
	                    Map<String, String> params,
	                    Object... tags){
		openUrl(url, method, params, 0, tags);
	}

	public void openUrl(String url,
	                    int method,
	                    Map<String, String> params,
	                    Boolean isJson,
	                    Object... tags){
		openUrl(url, method, params, 0, isJson, tags);
	}

	public void openUrl(String url, Map<String, String> params,
	                    Integer id,
	                    Boolean isJson,
	                    Object... tags){
		openUrl(url, 1, params, null, id, isJson, tags);
	}

	public void openUrl(String url, Map<String, String> params,
	                    Map<String, BitmapMap.BitmapEntry> bitmaps){
		openUrl(url, params, bitmaps, 0);
	}

	public void openUrl(String url, Map<String, String> params,
	                    Map<String, BitmapMap.BitmapEntry> bitmaps,
	                    Integer id,
	                    Object... tags){
		openUrl(url, 1, params, bitmaps, id, true, tags);
	}

	public void openUrl(String url, Map<String, String> params,
	                    Map<String, BitmapMap.BitmapEntry> bitmaps,
	                    Integer id,
	                    Boolean isJson,
	                    Object... tags){
		openUrl(url, 1, params, bitmaps, id, isJson, tags);
	}

	public void openUrl(String url,
	                    int method,
	                    Map<String, String> params,
	                    Integer id,
	                    Object... tags){
		openUrl(url, method, params, null, id, true, tags);
	}

	public void openUrl(String url,
	                    int method,
	                    Map<String, String> params,
	                    Integer id,
	                    Boolean isJson,
	                    Object... tags){
		openUrl(url, method, params, null, id, isJson, tags);
	}

	/**
	 * Hides the soft keyboard and shows the progress dialog for id if isShowProgress allows it. It
	 * then builds a tag array whose element 0 is isJson and whose remaining elements are the
	 * caller's tags, so tags {"a"} with isJson false become {false, "a"}. Finally it sends the
	 * request with this fragment as listener.
	 */
	public void openUrl(String url,
	                    int method,
	                    Map<String, String> params,
	                    Map<String, BitmapMap.BitmapEntry> bitmaps,
	                    Integer id,
	                    Boolean isJson,
	                    Object... tags){
		hideInput();
		boolean showProgress = isShowProgress(id);
		if(showProgress) showProgress(id);
		Object[] clone = new Object[tags.length + 1];
		clone[0] = isJson;
		// clone.length - 1 equals tags.length, so all caller tags are copied after the isJson
		// flag.
		if(tags.length > 0) System.arraycopy(tags, 0, clone, 1, clone.length - 1);
		// When a dialog is shown, the request is keyed by this fragment's key for id, the same key
		// the dismiss listener passes to RequestManager.cancel. Otherwise it is keyed by the fragment, the same key
		// onDestroy cancels.
		HttpHelper.create(showProgress ? progressKey(id) : this,
		                  this)
		          .setTags(clone)
		          .request(url, method, params, bitmaps, id);
	}

	/**
	 * Closes the dialog without cancelling anything if isDismissProgress allows it, then parses
	 * the body with the flag from tags[0] and strips that flag before dispatching by code. Nothing
	 * is dispatched when the fragment is detached or the code is empty, and codes that match none
	 * of the four checks are ignored.
	 */
	@Override
	public void onResponse(String startResult, int id, Object... tags){
		// dismiss progress
		if(isDismissProgress(id)) dismissProgressQuietly();
		// show response data
		Logger.debug(this.getClass()
		                 .getSimpleName() + ":    " + startResult);
		Map<String, Object> result = JsonUtils.parseResponse(startResult, (Boolean) tags[0]);
		// get code
		Object code = result.get("code");
		Object[] otherTags = null;
		// otherTags stays null when only the isJson flag was sent, so the callbacks then get an
		// empty varargs array.
		if(tags.length>1) {
			otherTags = new Object[tags.length-1];
			System.arraycopy(tags,1,otherTags,0,otherTags.length);
		}
		if(checkContinue(code)) {
			if(ValueUtils.isSuccessCode(code)){
				if(otherTags!=null) {
					onConnComplete((String) result.get("data"), id, otherTags);
				}else {
					onConnComplete((String) result.get("data"), id);
				}
			}else if(ValueUtils.isCreatedCode(code)){
				// Created and timeout codes open other screens instead of reaching the subclass
				// callbacks.
				startMainEntryAct();
			}else if(ValueUtils.isServerErrorCode(code)){
				if(otherTags!=null){
					onConnError((String) result.get("data"), id, otherTags);
				}else {
					onConnError((String) result.get("data"), id);
				}
			}else if(ValueUtils.isTimeoutCode(code)){
				startSingleAct();
			}
		}
	}

	@Override
	public void onError(VolleyError error, int id, Object... tags){
		// An error always closes the dialog quietly, whatever isDismissProgress returns, so
		// requests under other codes are not cancelled.
		dismissProgressQuietly();
		Logger.debug("onError():" + error.getMessage() + "    tag:" + Arrays.toString(tags));
		// The leading isJson element is removed, as in onResponse.
		Object[] otherTags = tags.length > 1 ? Arrays.copyOfRange(tags, 1, tags.length) : new Object[0];
		// Unlike onResponse, this always passes an array, which is empty when there were no caller
		// tags.
		onConnError(error.getMessage(), id, otherTags);
	}

	/**
	 * Subclasses may override this to add conditions; returning false drops the response silently.
	 */
	protected boolean checkContinue(Object code){
		return isFragAttach()
		       && !ValueUtils.isAnyEmpty(code);
	}

	public abstract void onConnComplete(String responseJsonStr, int id, Object... tags);
	public void onConnError(String responseErrorMsg, int id, Object... tags){}

	public final void showProgress(final int stopRequestCode){
		// The dialog must be built and shown on the main looper, so calls from other threads are
		// posted with runOnUiThread.
		if(Looper.myLooper() == Looper.getMainLooper()) showProgressNow(stopRequestCode);
		else runOnUiThread(new Runnable(){
			@Override
			public void run(){
				showProgressNow(stopRequestCode);
			}
		});
	}

	private void showProgressNow(int stopRequestCode){
		// One dialog and one listener serve every request code; both are created on the first
		// show.
		if(progressDialog == null){
			progressDialog = new IosProgressDialog(getContext());
			/* 设置dismiss监听 */
			progressDialog.addOnDismissListener(progressListener = new ProgressDismissListener());
		}
		// Every shown code is kept, so a user dismiss cancels all of them.
		progressListener.setDismissCode(stopRequestCode);
		// onShowProgress runs before show, so subclasses can adjust the dialog for each code.
		onShowProgress(progressDialog, stopRequestCode);
		if(!progressDialog.isShowing()) progressDialog.show();
	}

	public void onShowProgress(IosProgressDialog dialog, int stopRequestCode){}

	/** 网络请求时是否显示进度条,该方法返回false时会不再显示dialog */
	public boolean isShowProgress(int stopRequestCode){
		// The default of false means no dialog, so requests are keyed by the fragment and
		// cancelled only in onDestroy.
		return false;
	}

	/** 网络请求结束后是否应该隐藏进度条 */
	public boolean isDismissProgress(int stopRequestCode){
		// The default of true closes the shared dialog on every response, including when requests
		// with other codes are still pending.
		return true;
	}

	public void dismissProgress(){
		// A dismiss through this method runs the listener's RequestManager.cancel for every
		// shown code.
		if(progressDialog!=null) progressDialog.dismiss();
	}

	private void dismissProgressQuietly(){
		// The flag is set only when the dialog is showing, that is, only when a dismiss event will
		// follow to consume and reset it.
		if(progressDialog != null && progressDialog.isShowing()){
			progressListener.quiet = true;
			progressDialog.dismiss();
		}
	}

	/**
	 * On a dismissal through dismissProgress or by the user, cancels every request keyed under a
	 * code shown since the last such dismissal. A quiet dismissal skips cancelling and leaves its
	 * codes in the set, so they are cancelled at the next non-quiet dismissal.
	 */
	private class ProgressDismissListener implements DialogInterface.OnDismissListener{
		private final Set<Integer> dismissCodes = new HashSet<>();
		private boolean quiet;

		@Override
		public void onDismiss(DialogInterface dialog){
			if(quiet){
				quiet = false;
				return;
			}
			// progressKey returns the same key that was used when the request was sent, so the
			// cancel reaches this fragment's requests for that code.
			for(Integer code : dismissCodes) RequestManager.cancel(progressKey(code));
			dismissCodes.clear();
		}

		public void setDismissCode(int dismissCode){
			dismissCodes.add(dismissCode);
		}
	}

	/**
	 * 懒加载,该方法必须在onCreate之前调用<br>
	 * 开启懒加载并且在{@link #setUserVisibleHint(boolean)}为可见状态时调用{@link #openUrl()}<br>
	 * 并覆写{@link #openUrl()}方法,进行网络请求
	 * @param lazyLoadEnabled 是否开启懒加载
	 */
	public BaseNetFragment setLazyLoad(boolean lazyLoadEnabled){
		this.lazyLoadEnabled = lazyLoadEnabled;
		return this;
	}

	/**
	 * 懒加载计数(若想保持懒加载开启,需保留默认值-1)<br>
	 * ps:在计数外值可用于懒加载总加载次数,若为0,则禁用懒加载
	 * @param lazyLoadCount 控制加载几次后禁用懒加载
	 */
	public BaseNetFragment setLazyLoadCount(int lazyLoadCount){
		this.lazyLoadCount = lazyLoadCount;
		return this;
	}

	/** 和懒加载一起工作 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser){
		super.setUserVisibleHint(isVisibleToUser);
		// With a count of 2, the first visible call loads and sets 1, the second loads and sets 0,
		// and later calls load nothing. With -1, every visible call loads and the count never
		// changes; any other negative value also loads every time while it keeps decreasing.
		if(isVisibleToUser && lazyLoadEnabled){
			// 计数未用完时加载
			if(lazyLoadCount != 0) openUrl();
			// 若不是无限次加载,则计数回退
			if(lazyLoadCount != -1 && lazyLoadCount != 0) --lazyLoadCount;
		}
	}

	/**
	 * 覆写该方法并不要忘记调用super
	 */
	@Override
	public void onDestroy(){
		// The non-quiet dismissal first cancels requests keyed per progress code; cancel(this)
		// then covers requests sent without a dialog.
		dismissProgress();
		RequestManager.cancel(this);
		super.onDestroy();
	}
}
