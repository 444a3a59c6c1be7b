/*
 * Saves bitmaps to storage, loads bitmaps through the image loader's memory cache, works out MIME
 * types and builds paths under configured folders. Path building reads static folder names and a
 * cache directory. getInstance sets the cache directory from the application context and setConfig
 * copies the folder names, so both should run before getFilePath. When the card is not mounted,
 * the storage checks post a message through UiHandler. Saving runs on a new background thread,
 * which reports its outcome the same way.
 */
package com.bellebex.ultimatefram.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.bellebex.ultimatefram.R;
import com.bellebex.ultimatefram.app.AppContext;
import com.bellebex.ultimatefram.bitmap.BitmapUtils;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import javax.activation.MimetypesFileTypeMap;

public class FileUtils {

	/**
	 * Holds the three folder names passed to setConfig; any left unset stays null and is appended
	 * as "null" when paths are built.
	 */
	public static class PathConfig {
		private String baseFolder;
		private String imageFolder;
		private String defaultFolder;

		public void setBaseFolder(String baseFolder) {
			this.baseFolder = baseFolder;
		}

		public void setImageFolder(String imageFolder) {
			this.imageFolder = imageFolder;
		}

		public void setDefaultFolder(String defaultFolder) {
			this.defaultFolder = defaultFolder;
		}

	}

	public enum FileType {
		FILE, IMAGE, VIDEO, MUSIC;
	}

	private static FileUtils instance;
	private static String baseFolder;
	private static String defaultFolder;
	private static String imageFolder;
	private static String cacheDir = null;

	/**
	 * Only the constructor sets cacheDir, so getDirectory sees null for it until getInstance has
	 * run once.
	 */
	private FileUtils() {
		cacheDir = AppContext.getContext().getCacheDir().getPath();
	}

	public static FileUtils getInstance() {
		if (instance == null) {
			instance = new FileUtils();
		}
		return instance;
	}

	public void setConfig(PathConfig config) {
		baseFolder = config.baseFolder;
		defaultFolder = config.defaultFolder;
		imageFolder = config.imageFolder;
	}

	public static boolean isSdCardMounted() {
		boolean mounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (!mounted) {
			UiHandler.sendMessage(UiHandler.UiMessage.create(null, AppContext.getContext().getString(R.string.text_please_checkSDCard), null), 94208);
		}
		return mounted;
	}

	public static void saveImageFromSource(String filePath, final String savePath, ImageLoader.ImageSource source) {
		if (isSdCardMounted()) {
			saveBitmap(savePath, loadBitmap(filePath, source));
		}
	}

	public static void saveBitmap(final String path, final Bitmap bitmap) {
		if (isSdCardMounted()) {
			// A null bitmap, for example when loadBitmap found nothing, is reported as a failed
			// save without starting a thread.
			if (bitmap == null) {
				UiHandler.sendMessage(UiHandler.UiMessage.create(null, "保存图片失败", null), 94208);
			} else {
				new Thread(new Runnable() {
					@Override
					public void run() {
						File file = new File(path);
						File parent = file.getParentFile();
						// mkdir creates only the direct parent folder; if a deeper folder is
						// missing, opening the stream throws an IOException, which is reported as
						// a failed save.
						if (!parent.exists()) {
							parent.mkdir();
						}
						FileOutputStream stream = null;
						try {
							stream = new FileOutputStream(file);
							// The file is always written as PNG at quality 100, whatever its
							// extension, and then handed to the media scanner through a file URI
							// broadcast.
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
							UiHandler.sendMessage(UiHandler.UiMessage.create(null, "保存图片成功", null), 94208);
							scanFile(path);
						} catch (IOException e) {
							e.printStackTrace();
							UiHandler.sendMessage(UiHandler.UiMessage.create(null, "保存图片失败", null), 94208);
						} finally {
							IoUtils.close(stream);
						}
					}
				}).start();
			}
		}
	}

	public static void scanExternalStorage() {
		scanFile(Environment.getExternalStorageDirectory().getAbsolutePath());
	}

	public static void scanFile(String path) {
		AppContext.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(ImageDownloader.Scheme.FILE.wrap(path))));
	}

	public static Bitmap loadBitmap(String fillPath, ImageLoader.ImageSource source) {
		Bitmap bitmap = null;
		if (!ValueUtils.isAnyEmpty(fillPath)) {
			String uri = null;
			// Turns the plain path into a URI with the scheme for its source; any other source
			// value passes the string through unchanged.
			switch (source) {
			case ASSETS:
				uri = ImageDownloader.Scheme.ASSETS.wrap(fillPath);
				break;
			case DRAWABLE:
				uri = ImageDownloader.Scheme.DRAWABLE.wrap(fillPath);
				break;
			case PROVIDER:
				uri = ImageDownloader.Scheme.CONTENT.wrap(fillPath);
				break;
			case STORAGE:
				uri = ImageDownloader.Scheme.FILE.wrap(fillPath);
				break;
			default:
				uri = fillPath;
				break;
			}
			// Several cached copies of one URI may exist at different sizes; the largest by
			// BitmapUtils.getSize is used, and the loader is asked only when nothing is cached.
			List<Bitmap> localBitmaps = MemoryCacheUtils.findCachedBitmapsForImageUri(uri, ImageLoader.getInstance().getMemoryCache());
			if (!ValueUtils.isListEmpty(localBitmaps)) {
				int maxSize = 0;
				Bitmap targetBitmap = null;
				for (Bitmap b : localBitmaps) {
					int size = BitmapUtils.getSize(b);
					if (maxSize < size) {
						maxSize = size;
						targetBitmap = b;
					}
				}
				bitmap = targetBitmap;
			}
			if (bitmap == null) {
				bitmap = ImageLoader.getInstance().loadBitmap(uri);
			}
		}
		return bitmap;
	}

	public static boolean isImageFile(String filePath) {
		String mimeType = getMimeType(filePath);
		// Only JPEG and PNG count as images.
		if (mimeType.equals("image/jpeg") || mimeType.equals("image/png")) {
			return true;
		} else {
			return false;
		}
	}

	public static String getMimeType(String filePath) {
		String mimeType = null;
		// Android's extension table is tried first; the javax.activation map is the fallback when
		// the extension is missing or unknown.
		String ext = MimeTypeMap.getFileExtensionFromUrl(filePath);
		if (ext != null) {
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		}
		if (mimeType == null) {
			MimetypesFileTypeMap mimetypesFileTypeMap = new MimetypesFileTypeMap();
			mimeType = mimetypesFileTypeMap.getContentType(filePath);
		}
		return mimeType;
	}

	private static String getDirectory(boolean isExternal, FileType type) {
		// With storage mounted, isExternal picks the storage root and otherwise the app's external
		// cache; without storage both fall back to the internal cache. For example, external and
		// mounted with base "app" and image folder "img" gives root/app/img, created if it is
		// absent.
		boolean extExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		String dir;
		if (isExternal) {
			dir = extExist ? Environment.getExternalStorageDirectory().getPath() : cacheDir;
		} else {
			dir = extExist ? AppContext.getContext().getExternalCacheDir().getPath() : cacheDir;
		}
		StringBuilder builder = new StringBuilder();
		builder.append(dir);
		builder.append(File.separator);
		builder.append(baseFolder);
		builder.append(File.separator);
		switch (type) {
		case IMAGE:
			builder.append(imageFolder);
			break;
		default:
			builder.append(defaultFolder);
			break;
		}
		dir = builder.toString();
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.getAbsolutePath();
	}

	public static String getFilePath(String fileName, boolean isExternal) {
		return getFilePath(fileName, isExternal, FileType.IMAGE);
	}

	/**
	 * 
	 * @return 返回文件的全路径
	 */
	public static String getFilePath(String fileName, boolean isExternal, FileType type) {
		// A null name gives null; otherwise the result is the directory (created if needed), a
		// separator and the name.
		return fileName == null ? null : getDirectory(isExternal, type) + File.separator + fileName;
	}
}
