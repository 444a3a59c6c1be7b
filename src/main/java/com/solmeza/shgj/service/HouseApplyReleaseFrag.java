/*
 * Publishes a house listing for rent or sale, or edits an existing one. The mode comes from the
 * arguments: s_rent_type "3" means sale, any other non-null s_rent_type means rent, and a null
 * s_rent_type with s equal to "1" loads the listing detail for editing. Photos live in mDatum,
 * which the grid adapter and the click handlers share. In publish mode the photos are local files
 * uploaded together with the release. In edit mode each new photo is uploaded at once and its
 * returned URL is kept, and the update then sends the URL list as JSON. onConnComplete dispatches
 * responses by request type: 9 is the detail, 3 an image upload, 1 the edit save, and anything
 * else the release.
 */
package com.solmeza.shgj.service;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bellebex.ultimatefram.app.CameraUtils;
import com.bellebex.ultimatefram.net.BitmapMap;
import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.ButtonEnabler;
import com.bellebex.ultimatefram.util.FileUtils;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.ui.DisplayImageActivity;
import com.bellebex.ultimatefram.ui.PhotoAlbumActivity;
import com.bellebex.ultimatefram.view.dialog.IosListDialog;
import com.bellebex.ultimatefram.view.dialog.IosProgressDialog;
import com.bellebex.ultimatefram.view.imageview.DelImageView;
import com.bellebex.ultimatefram.view.listview.adapter.ArrayListAdapter;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HouseApplyReleaseFrag extends BaseNetFragment implements View.OnClickListener, AdapterView.OnItemClickListener, IosListDialog.OnItemClickListener{


	/**
	 * Image list whose last element is always a null placeholder for the "add" tile. Real images
	 * sit before it, so new ones go in at index 0 or at size-1, and every loop stops before the
	 * last index.
	 */
	protected List<String> mDatum;
	
	/**
	 * Target path for the camera photo, set just before takePhoto and read again in
	 * onActivityResult.
	 */
	private String address;
	
	@Override
	public int setContentView() {
		return R.layout.lay_house_apply_release;
	}

	@Override
	public void initView() {
		
	}
	
	/**
	 * id and type are filled only from the detail response (request 9) and are used by the edit
	 * update.
	 */
	private String id;//房源id
	private String type;
	
	@Override
	public void initEvent(Bundle savedInstanceState) {
		super.initEvent(savedInstanceState);
		setOnFlexibleClickListener();
		setOnClick(this, R.id.tv_release, R.id.lin_decorate);
		compatTextSize(R.id.et_area, R.id.et_name, R.id.et_room, R.id.et_hall, R.id.et_rest, 
				R.id.et_no_tier, R.id.et_all_tier, R.id.et_square, R.id.et_money, 
				R.id.et_describe, R.id.et_nickname, R.id.et_phone_num, R.id.rb_sir, R.id.rb_lady);
		
		GridView gv = (GridView) findViewById(R.id.gv);
		mDatum = new ArrayList<String>();
		mDatum.add(null);
		gv.setOnItemClickListener(this);
		mHouseAdapter = new ImageGridAdapter(getActivity(), mDatum, R.layout.lay_simple_del_imageview);
		gv.setAdapter(mHouseAdapter);
		// The twelve views are paired by index with the twelve integers, for example et_phone_num
		// with 11, and together they control whether tv_release is enabled.
		ButtonEnabler.bindEnabledAll(
				new TextView[]{(TextView) findViewById(R.id.et_name),
				(TextView) findViewById(R.id.et_area),
				(TextView) findViewById(R.id.et_room),
				(TextView) findViewById(R.id.et_hall),
				(TextView) findViewById(R.id.et_no_tier),
				(TextView) findViewById(R.id.et_all_tier),
				(TextView) findViewById(R.id.tv_decorate), 
				(TextView) findViewById(R.id.et_square),
				(TextView) findViewById(R.id.et_money),
				(TextView) findViewById(R.id.et_describe),
				(TextView) findViewById(R.id.et_nickname),
				(TextView) findViewById(R.id.et_phone_num)}, 
				new int[]{2,1,1,1,1,1,1,1,1,1,1,11}, 
				findViewById(R.id.tv_release));
		
		String s_rent_type = getArguments().getString("s_rent_type");
		if (s_rent_type != null && s_rent_type.equals("3")) {
			//出售
			setText(R.id.tv_name, "楼盘名称");
			setTextHint(R.id.et_name, "请输入楼盘名称");
			setText(R.id.tv_rent, "售        价");
			setTextHint(R.id.et_money, "请输入楼盘售价");
			setText(R.id.tv_money_unit, "万");
			setFlexTitle("发布房源");
		}else if (s_rent_type == null && getArguments().getString("s").equals("1")) { 
			//编辑
			setFlexTitle("编辑房源");
			// Request type 9; its response fills the form in onConnComplete.
			openUrl(Globals.Session.sessionId + "/user/issue/issueDetail", 
				new ParamMap(new String[]{"sess_id", "id", "issue_type"}, 
						new String[]{getSessId(), getArguments().getString("s_id"), 
					getArguments().getString("s_issue_type")}), 
				9);
		}else {
			//出租
			setFlexTitle("发布出租");
		}
	}
	
	@Override
	public void onConnComplete(String result, int requestType, Object[] param) {
		if (requestType == 9) {
			//房源详情
			Map<String, Object> resultMap = JsonUtils.parseMapWithKeys(result, 
				new String[]{"rentalid", "userid", "userid", 
					"landlord", "sex", "head", "mobile", 
					"title", "photo", "place_info", "apartment", 
					"rent", "area", "description", "decoration", 
					"floors", "invalid", "create_time", "i_id", "type"});
			// The apartment field is parsed a second time as its own map holding the room, hall
			// and bathroom counts.
			Map<String, Object> map = JsonUtils.parseMapWithKeys(resultMap.get("apartment"), 
					new String[]{"bathroom","hall","room"});
			
			id = resultMap.get("i_id").toString();
			type = resultMap.get("type").toString();
			
			setText(R.id.et_room, map.get("room"));
			setText(R.id.et_hall, map.get("hall"));
			setText(R.id.et_rest, map.get("bathroom"));
			setText(R.id.et_name, resultMap.get("title"));
			setText(R.id.et_area, resultMap.get("place_info"));
			// Floors are stored as "floor/total", for example "5/18" gives 5 and 18. The release
			// joins them back with File.separator, which is "/" on Android.
			String[] s_floors = resultMap.get("floors").toString().split("/");
			setText(R.id.et_no_tier, s_floors[0]);
			setText(R.id.et_all_tier, s_floors[1]);
			setText(R.id.tv_decorate, resultMap.get("decoration"));
			setText(R.id.et_square, resultMap.get("area"));
			setText(R.id.et_money, resultMap.get("rent"));
			setText(R.id.et_describe, resultMap.get("description"));
			setText(R.id.et_nickname, resultMap.get("landlord"));
			setText(R.id.et_phone_num, resultMap.get("mobile"));
			RadioGroup rgSex = (RadioGroup) findViewById(R.id.rg_sex);
			// A sex value of "1" checks the sir button; any other value checks lady.
			rgSex.check(resultMap.get("sex").equals("1")?R.id.rb_sir:R.id.rb_lady);
			List<String> photos = JsonUtils.parseStringList(resultMap.get("photo"));
			// Server photo URLs are inserted before the placeholder so the add tile stays last.
			mDatum.addAll(mDatum.size() - 1, photos);
			mHouseAdapter.notifyDataSetChanged();
		}else if (requestType == 3) {
			// The upload response carries a "file" list of URLs, which are inserted before the
			// placeholder in the same way.
			mDatum.addAll(mDatum.size() - 1, JsonUtils.parseStringList(
					JsonUtils.parseMapWithKeys(result, new String[]{"file"}).get("file")));
			mHouseAdapter.notifyDataSetChanged();
		}else if (requestType == 1) {
			sendMessage(null, "编辑成功！", null, 94208);
			setResult(Activity.RESULT_OK);
		}else {
			sendMessage(null, getString(R.string.text_release_success), null, 94208);
			setResult(Activity.RESULT_OK);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lin_decorate:
			showDialog(2);
			break;
		case R.id.tv_release:
			// A non-null s_rent_type means publish: local photos are attached as bitmaps.
			// Otherwise the edit update sends i_id, issue_type "1" and a photo field holding a
			// JSON array of mDatum without the placeholder, because those images were already
			// uploaded.
			if ((getArguments().getString("s_rent_type")) != null) {
				//出租出售
				List<String> items = mHouseAdapter.getItems();
				// The arrays are one shorter than items to skip the placeholder. With 3 photos
				// plus the placeholder, 3 entries are built, all under the field name "photo[]".
				BitmapMap.BitmapEntry[] bitmaps = new BitmapMap.BitmapEntry[items.size() - 1];
				String[] fileNames = new String[items.size() - 1];
				for (int i = 0; i < items.size() - 1; i++) {
					bitmaps[i] = new BitmapMap.BitmapEntry(items.get(i), 200);
					fileNames[i] = "photo[]";
				}
				// s_rent_type is non-null in this branch, so the ternaries always send it as type
				// and send empty id and issue_type.
				openUrl(Globals.Session.sessionId + "/service/rentalhouse/add",
						new ParamMap(new String[]{"sess_id", "title", "place_info", 
								"room", "hall", "bathroom","rent", "type", 
								"area", "description", "decoration", "floors", 
								"landlord", "mobile", "sex", "id", "issue_type"}, 
								new String[]{getSessId(), 
								getTextViewText(R.id.et_name),
								getTextViewText(R.id.et_area),
								getTextViewText(R.id.et_room, "0"),
								getTextViewText(R.id.et_hall, "0"),
								getTextViewText(R.id.et_rest, "0"),
								getTextViewText(R.id.et_money),
								getArguments().getString("s_rent_type")!=null?getArguments().getString("s_rent_type"):type,
								getTextViewText(R.id.et_square),
								getTextViewText(R.id.et_describe),
								getTextViewText(R.id.tv_decorate),
								getTextViewText(R.id.et_no_tier) + File.separator + getTextViewText(R.id.et_all_tier),
								getTextViewText(R.id.et_nickname),
								getTextViewText(R.id.et_phone_num),
								(String) getViewTag(((RadioGroup) findViewById(R.id.rg_sex))
								.getCheckedRadioButtonId()), 
								getArguments().getString("s_rent_type")!=null?"":id, getArguments().getString("s_rent_type")!=null?"":getArguments().getString("s_issue_type")}),
								new BitmapMap(fileNames, bitmaps));
			}else {
				//编辑
				openUrl(Globals.Session.sessionId + "/user/issue/update", 
						new ParamMap(new String[]{"sess_id", "title", "place_info", 
								"room", "hall", "bathroom","rent", "type", 
								"area", "description", "decoration", "floors", 
								"landlord", "mobile", "sex", "i_id", "issue_type", "photo"}, 
								new String[]{getSessId(), 
								getTextViewText(R.id.et_name),
								getTextViewText(R.id.et_area),
								getTextViewText(R.id.et_room, "0"),
								getTextViewText(R.id.et_hall, "0"),
								getTextViewText(R.id.et_rest, "0"),
								getTextViewText(R.id.et_money),
								type,
								getTextViewText(R.id.et_square),
								getTextViewText(R.id.et_describe),
								getTextViewText(R.id.tv_decorate),
								getTextViewText(R.id.et_no_tier) + File.separator + getTextViewText(R.id.et_all_tier),
								getTextViewText(R.id.et_nickname),
								getTextViewText(R.id.et_phone_num),
								(String) getViewTag(((RadioGroup) findViewById(R.id.rg_sex))
								.getCheckedRadioButtonId()), 
								id, "1", String.valueOf(JsonUtils.toJsonArray(mDatum.subList(0, mDatum.size() - 1).toArray()))}), 
								1);
			}
			break;
		// Any other clicked view opens the same take/choose photo list as the add tile.
		default:
			showDialog(1, new IosListDialog(getActivity())
			.addItem(getString(R.string.text_take_photo), 0)
			.addItem(getString(R.string.text_choose_photo), 0)
			.setOnItemClickListener(this));
			break;
		}
	}
	
	/**
	 * Builds the decoration list from the string array. setData("decorate") is the value
	 * onIOSItemClick compares against to tell this list apart from the photo list.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args, Object obj) {
		String[] items = getResources().getStringArray(R.array.text_array_decorate_degree);
		IosListDialog dialog = new IosListDialog(getActivity());
		dialog.setData("decorate");
		for(String str : items){
			dialog.addItem(str, 0);
		}
		dialog.setOnItemClickListener(this);
		return dialog;
	}
	
	/** gridview 点击监听*/
	@Override
	public void onItemClick(AdapterView<?> parent, View view, 
			int position, long id) {
		// The last position is the add tile and the image count is getCount()-1. With 9 images the
		// count is 10, so 9 >= 9 and the limit message is shown instead of the picker.
		if (position == parent.getCount() - 1) {
			if (mHouseAdapter.getCount() - 1 >= 9) {
				sendMessage(null, getString(R.string.text_f_max_images, 9), null, 94208);
			}else {
				showDialog(1, 
						new IosListDialog(getActivity())
						.addItem(getString(R.string.text_take_photo), 0)
						.addItem(getString(R.string.text_choose_photo), 0)
						.setOnItemClickListener(this));
			}
		}else {
			// The viewer gets only the real images, plus the clicked position. It loads from
			// storage in publish mode and over HTTP in edit mode, passed as the enum ordinal.
			List<String> items = ((ArrayListAdapter) parent.getAdapter()).getItems();
			List<String> urls = new ArrayList<String>();
			for (int i = 0; i < items.size() - 1; i++) {
				urls.add(items.get(i));
			}
			startActivity(DisplayImageActivity.class, 
					new String[]{"c_data", "s_data_type", "i_load_type", "i_position"}, 
					new Object[]{urls, "data_list", (getArguments().getString("s_rent_type") != null ? ImageLoader.ImageSource.STORAGE : ImageLoader.ImageSource.HTTP).ordinal(),
						position}, 
					 false);
		}
	}

	@Override
	public boolean isShowProgress(int type) {
		// Every request shows the progress dialog; onShowProgress changes its text only for
		// uploads.
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case CameraUtils.REQUEST_TAKE_PHOTO:
				if (getArguments().getString("s_rent_type") != null) {
					// In publish mode the photo is kept as a local path at the front. In edit mode
					// it is uploaded, and its URL arrives through request 3.
					mHouseAdapter.insertItem(0, address);
				}else {
					List<String> photos = new ArrayList<String>();
					photos.add(address);
					uploadGoodsImg(photos);
				}
				break;
			// 563 matches the request code used to start PhotoAlbumActivity in onIOSItemClick.
			case 563:
				if (getArguments().getString("s_rent_type") != null) {
					for (String path : data.getStringArrayListExtra("pickImage")) {
						mHouseAdapter.insertItem(0, path);
					}
				}else {
					uploadGoodsImg(data.getStringArrayListExtra("pickImage"));
				}
				break;
			}
		}
	}
	
	private ImageGridAdapter mHouseAdapter;
	/**
	 * Every image goes under the field name "file[]" and is sent as request type 3. onConnComplete
	 * then adds the returned URLs to mDatum.
	 */
	private void uploadGoodsImg(List<String> paths) {
		String[] fileNames = new String[paths.size()];
		BitmapMap.BitmapEntry[] bitmaps = new BitmapMap.BitmapEntry[paths.size()];

		for (int i = 0; i < fileNames.length; i++) {
			fileNames[i] = "file[]";
		}
		for (int i = 0; i < fileNames.length; i++) {
			bitmaps[i] = new BitmapMap.BitmapEntry(paths.get(i), 200);
		}
		openUrl(Globals.Session.sessionId + "/user/issue/upload_image", 
				new ParamMap(new String[] { "sess_id" },
				new String[] { getSessId() }), 
				new BitmapMap(fileNames,
						bitmaps), 
						3);
		sendMessage(null, "正在上传图片,请稍后!", null, 94208);
	}
	
	

	@Override
	public void onShowProgress(IosProgressDialog dialog, int id) {
		if (id == 3) {
			dialog.setMessage("正在上传,请稍后!");
		}
	}
	
	/**
	 * The tile at position mDatum.size()-1 shows the add icon without a delete button. Other tiles
	 * show an image with delete, loaded from storage in publish mode or over HTTP in edit mode.
	 */
	private class ImageGridAdapter extends ArrayListAdapter {

		public ImageGridAdapter(Context context, List<String> datum, int layout) {
			super(context, datum, layout);
		}

		@Override
		public void bindView(final Object item, ViewHolder holder, final int position) {
			ViewHelper.setSize(holder.getRootView(), 250);
			DelImageView view = (DelImageView) holder.getRootView();
			
			if ((mDatum.size() - 1) == position) {
				view.setDelViewVisibility(View.GONE);
				holder.loadImage(R.drawable.icon_add_pic, view.getImageView(), ImageLoader.ImageSource.DRAWABLE, null);
			}else {
				view.setDelViewVisibility(View.VISIBLE);
				if (getArguments().getString("s_rent_type") != null) {
					holder.loadImage(item, view.getImageView(), ImageLoader.ImageSource.STORAGE, null);
				}else {
					holder.loadImage(item, view.getImageView(), ImageLoader.ImageSource.HTTP, null);
				}
			}
			
			view.setOnDeleteListener(new DelImageView.OnDeleteListener() {
				@Override
				public void onDelete(ImageView img) {
					// Removes the entry at the position captured when this tile was bound, then
					// refreshes the grid.
					mDatum.remove(position);
					notifyDataSetChanged();
				}
			});
		}
	}
	
	/** 打开拍照或相册*/
	@Override
	public void onIOSItemClick(IosListDialog.Item item, TextView textView, int position,
			Object tag) {
		//装修选择
		if (tag != null && tag.equals("decorate")) {
			// Copies the chosen decoration text into tv_decorate and skips the photo handling
			// below.
			setText(R.id.tv_decorate, textView.getText());
			return;
		}
		// When no SD card is mounted, picking an item does nothing.
		if (FileUtils.isSdCardMounted()) {// 若外存卡已挂载
			switch (position) {
			case 0:// 选择拍照
				// The file is named by the current time in milliseconds and saved in address, so
				// onActivityResult can find the photo.
				address = FileUtils.getFilePath(System.currentTimeMillis() + ".png", true);
				CameraUtils.takePhoto(this, address);
				break;
			case 1:// 选择照片
				Intent intent = new Intent(getActivity(),
						PhotoAlbumActivity.class);
				// The selection limit is 9 minus the images already present; for example, 4 images
				// allow 5 more.
				intent.putExtra(
						"i_max_select",
						9 - (mHouseAdapter.getCount() - 1));
				startActivityForResult(intent,
						563);
				break;
			}
		}
	}
}
