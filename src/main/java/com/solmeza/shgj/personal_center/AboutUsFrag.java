/*
 * Drives an about page whose rows open feedback, guidance, agreement and QR-code pages, and whose
 * version row starts a self-update check. The check response is compared with the installed
 * version by isNewer. If it is newer, an alert offers the update, and confirming it downloads the
 * package while a progress dialog shows the percentage from onAsyLoading. When the download ends,
 * the file goes to the installer and the dialog closes. Closing that dialog for any reason cancels
 * this fragment's HTTP work through onDismiss.
 */
package com.solmeza.shgj.personal_center;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.bellebex.ultimatefram.app.CameraUtils;
import com.bellebex.ultimatefram.net.HttpHelper;
import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.util.FileUtils;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.view.dialog.IosAlertDialog;
import com.bellebex.ultimatefram.view.dialog.IosProgressDialog;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.main.GuidanceFrag;

import java.io.File;
import java.util.Map;

/**
 * @description 关于我们
 */
public class AboutUsFrag extends BaseNetFragment implements
		DialogInterface.OnDismissListener, View.OnClickListener,
		HttpHelper.Callback, IosAlertDialog.OnIOSClickListener {

	@Override
	public void initEvent(Bundle savedInstanceState) {
		setOnFlexibleClickListener();
		setFlexTitle(R.string.text_about_us);
		setOnClick(this, R.id.lin_help_and_feedback, R.id.lin_clean_cache,
				R.id.lin_function_introduced, R.id.lin_version_update,
				R.id.lin_user_agreement, R.id.lin_qr_code);

		// The "about_us_size" config string must hold at least two comma-separated integers, read
		// as the image's width then height; fewer parts or non-numeric text throws during
		// initEvent.
		String[] float_value_str = CameraUtils.getConfigString(getActivity(),
				"about_us_size").split(",");
		mCompatible.setWidthAndHeight(R.id.iv_img,
				Integer.parseInt(float_value_str[0]),
				Integer.parseInt(float_value_str[1]));
		mCompatible.setHeights(new int[] { R.id.v_temp, R.id.v_temp1,
				R.id.v_temp2, R.id.v_temp3, R.id.v_temp4, R.id.v_temp5,
				R.id.v_temp6 }, 2);
		mCompatible.setHeights(new int[] { R.id.lin_help_and_feedback,
				R.id.lin_function_introduced, R.id.lin_version_update,
				R.id.lin_user_agreement, R.id.lin_clean_cache,
				R.id.lin_qr_code }, 154);
		setText(R.id.tv_agreement,
				getString(R.string.text_f_agreement1, getApplicationName()));
	}

	@Override
	public int setContentView() {
		return R.layout.lay_about_us;
	}

	@Override
	public void initView() {
	}

	@Override
	public void onConnComplete(String resultJson, int tag, Object[] values) {
		Map<String, Object> dataMap = JsonUtils.parseMapWithKeys(
				resultJson, "os", "version", "pkg");
		// Only a response whose "os" is "android" is acted on; any other value shows nothing.
		if (dataMap.get("os").equals("android")) {
			// The server's version is passed first, so the offer appears only when it is strictly
			// newer than the installed version name.
			if (isNewer(dataMap.get("version").toString(),
					CameraUtils.getVersionName(getActivity()))) {
				// The package URL rides on the dialog and comes back as obj in onIOSClick.
				showDialog(
						DIALOG_UPDATE_OFFER,
						new IosAlertDialog(getActivity())
								.setTitle(
										getString(R.string.text_found_the_new_version))
								.setMessage(
										getString(R.string.text_whether_update_now))
								.setDataAndReturn(dataMap.get("pkg"))
								.setOnIOSClickListener(this));
			} else {
				sendMessage(null, getString(R.string.text_latest_version),
						null, 94208);
			}
		}
	}

	@Override
	public void onLeftClickListener() {
		finish();
	}

	@Override
	public boolean isShowProgress(int tag) {
		return true;
	}

	/**
	 * DIALOG_UPDATE_OFFER is shown with a ready-built alert, while DIALOG_DOWNLOAD is shown with
	 * no instance and so is built by onCreateDialog.
	 */
	static final int DIALOG_UPDATE_OFFER = 0x01;
	static final int DIALOG_DOWNLOAD = 0x02;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lin_help_and_feedback:
			replaceFragment(new FeedBackFrag(), true);
			break;
		case R.id.lin_function_introduced:
			replaceFragment(new GuidanceFrag().setArgument(
					new String[] { "i_guidance_type" },
					new Object[] { 1 }), true);
			break;
		case R.id.lin_version_update:
			// The version request goes out with tag 0 and its answer arrives in onConnComplete.
			openUrl(Globals.Session.sessionId+"/main/index/index",0, new ParamMap(
					new String[] { "sess_id", "agent" }, new String[] {
							getSessId(), "android" }), new Object[] {});
			break;
		case R.id.lin_user_agreement:
			Bundle bundle = new Bundle();
			bundle.putStringArray("keys", new String[] { "sess_id" });
			bundle.putStringArray("values", new String[] { getSessId() });
			replaceFragment(new UserAgreementFrag().setArgument(
					new String[] { "s_title", "s_url" },
					new Object[] {
							getString(R.string.text_user_agreement),
							Globals.Session.sessionId+"/user/aboutus/agreement" }).appendArguments(
					bundle), true);
			break;
		case R.id.lin_qr_code:
			replaceFragment(new QrCodeFrag(), true);
			break;
		}
	}

	@Override
	public void onIOSClick(View v, Object obj, int fromWhere) {
		switch (v.getId()) {
		// Only the positive button reacts; the download writes to "mfqq.apk" under the FileUtils
		// file path and reports back through onAsyLoading, onAsyEnd and onAsyFail.
		case R.id.tv_positive:
			// The dialog is shown before the download starts so that onAsyLoading can find it.
			showDialog(DIALOG_DOWNLOAD);
			HttpHelper.createWithCallback(this, AboutUsFrag.this, this,
					FileUtils.getFilePath("mfqq.apk", true, FileUtils.FileType.FILE))
					.download(obj.toString(), AboutUsFrag.this);
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int fromWhere, Bundle extras, Object obj) {
		IosProgressDialog progressDialog = new IosProgressDialog(
				getActivity());
		progressDialog.addOnDismissListener(AboutUsFrag.this);
		progressDialog.setType(IosProgressDialog.ProgressType.DOWNLOAD);
		return progressDialog;
	}

	@Override
	protected void onPrepareDialog(int fromWhere, Dialog dialog,
			Bundle extras, Object obj) {
		// Resetting to "0%" on each show keeps a reused dialog from showing the previous run's
		// percentage.
		switch (fromWhere) {
		case DIALOG_DOWNLOAD:
			((IosProgressDialog) dialog).setProgressText("0%");
			break;
		}
	}

	@Override
	public void onAsyStart() {
	}

	@Override
	public void onAsyLoading(Object[] values) {
		// Progress is values[2] * 100 / values[3] in long arithmetic, truncated: 1023 of 2048
		// gives 102300 / 2048 = 49, shown as "49%". Updates that arrive while the dialog is absent
		// are dropped.
		if (null != findDialog(DIALOG_DOWNLOAD)) {
			((IosProgressDialog) findDialog(DIALOG_DOWNLOAD))
					.setProgressText((Long) values[2] * 100
							/ (Long) values[3] + "%");
		}
	}

	@Override
	public void onAsyEnd(String in, Object obj) {
		// The downloaded path goes to the installer first; dismissing the dialog afterwards fires
		// onDismiss and its cancel.
		CameraUtils.installApk(getActivity(), new File(in));
		dismissDialog(DIALOG_DOWNLOAD);
	}

	@Override
	public void onAsyFail() {
		dismissDialog(DIALOG_DOWNLOAD);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// This runs on every dismissal of the progress dialog, so backing out of it stops the
		// download.
		HttpHelper.cancel(this);
	}

	/** Compares versions part by part as numbers: "1.10" is newer than "1.9", "1.0.0" equals "1.0". */
	public static boolean isNewer(String remote, String local) {
		// Each part is stripped of non-digits and prefixed with "0", so an empty or letter-only
		// part counts as 0, and missing trailing parts also count as 0. For example, "2.0.1-rc"
		// against "2.0" compares 1 with 0 at the third part and returns true. A part with more
		// digits than an int holds throws NumberFormatException.
		String[] a = remote.split("\\."), b = local.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? Integer.parseInt("0" + a[i].replaceAll("\\D", "")) : 0;
			int y = i < b.length ? Integer.parseInt("0" + b[i].replaceAll("\\D", "")) : 0;
			if (x != y) return x > y;
		}
		// This is reached only when all parts match, so equal versions are not newer.
		return false;
	}
}
