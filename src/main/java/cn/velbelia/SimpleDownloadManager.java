/*
 * Tracks downloads started from buttons. Each URL is recorded with its button view, target file
 * name and install choice, and that holder is tagged on the view. The system DownloadManager then
 * fetches the file into a subfolder of the public downloads directory. A broadcast receiver,
 * registered at construction, matches each finished download back to its URL through the shared
 * map. It then re-enables the button and either launches an APK install or shows a toast. A
 * separate path saves an ImageView's drawing cache as a JPEG into the same folder.
 */
package cn.velbelia;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import cn.velbelia.util.MiscUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 一个类 对下载进行简单的管理
 * 
 */
public class SimpleDownloadManager {
	protected static final String TAG = SimpleDownloadManager.class.getName();

	/**
	 * Per-URL state shared by downLoad, process and the receiver. hasDownloaded becomes true only
	 * in the receiver, and after that process shows a toast instead of enqueuing again.
	 */
	private class InfoHolder {
		public View btnView;
		public String url;
		public String filename;
		public Boolean isNeedInstall;
		public Boolean hasDownloaded;
	}

	private Context mCtx;
	/**
	 * Keyed by the URL string exactly as passed to downLoad. The receiver looks entries up by the
	 * URI string the DownloadManager reports, so a download is recognised only when both strings
	 * match. There is one entry per URL, so a later call with another view replaces the earlier
	 * holder.
	 */
	private Map<String, InfoHolder> mUrlMap = new ConcurrentHashMap<String, InfoHolder>();
	/**
	 * This relative path builds mDestDir and is also shown in the toast texts.
	 */
	private String mDestDirName = Environment.DIRECTORY_DOWNLOADS
			+ "/VelbeliaDownload";
	private File mDestDir = Environment.getExternalStoragePublicDirectory(mDestDirName);
	private BroadcastReceiver mReceiver;

	public SimpleDownloadManager(Context context) {
		mCtx = context;
		// The receiver is registered here, so it listens from construction on.
		initDownloadedReceiver();
	}

	/**
	 * 在 downloadFile 存放一个文件：filename 对应一个URL地址
	 * 
	 * @param view
	 * @param url
	 * @param filename
	 * @param isNeedInstall
	 */
	public void downLoad(View view, String url, String filename,
			boolean isNeedInstall) {
		// The existing holder is reused only when the same view asks again for the same URL. That
		// keeps hasDownloaded, so a finished download is not fetched twice.
		if (mUrlMap.containsKey(url) && mUrlMap.get(url).btnView == view) {
			process(view);
		} else {
			InfoHolder info = new InfoHolder();
			info.btnView = view;
			info.url = url;
			info.filename = filename;
			info.isNeedInstall = isNeedInstall;
			info.hasDownloaded = false;

			// The view tag is how process finds this holder again.
			mUrlMap.put(url, info);
			view.setTag(R.id.simple_download_manager, info);

			process(view);
		}
	}

	/**
	 * 将 ImageView 中的图片以 jpeg 格式保存到下载目录
	 * 
	 * @param imageView
	 * @param filename
	 */
	public void save(ImageView imageView, String filename) {
		// Creates the folder when it is missing; if that fails, nothing is written.
		if (!isFolderExist(mDestDir)) {
			Toast.makeText(mCtx, mCtx.getString(R.string.downloading_no_dir),
					Toast.LENGTH_SHORT).show();
			return;
		}
		FileOutputStream foStream = null;
		try {
			// 打开图片缓存
			imageView.setDrawingCacheEnabled(true);
			// 强制使用 jpeg 后缀名
			{
				// Replaces the last extension, or appends one when there is no dot: "cat.png" and
				// "cat" both become "cat.jpg".
				int pos = filename.lastIndexOf('.');
				if (pos == -1) {
					pos = filename.length();
				}
				filename = filename.substring(0, pos) + ".jpg";
			}

			Bitmap bm = imageView.getDrawingCache();
			// 文件已存在时在文件名后追加随机数
			File f = new File(mDestDir, filename);
			// On a name clash, a number from 0 to 999 goes before the extension, e.g. "cat.jpg"
			// becomes "cat427.jpg".
			if (f.exists()) {
				int pos = filename.lastIndexOf('.');
				if (pos == -1) {
					pos = filename.length();
				}
				filename = filename.substring(0, pos)
						+ (int) (Math.random() * 1000);
				filename += ".jpg";
				f = new File(mDestDir, filename);
			}

			f.createNewFile();
			foStream = new FileOutputStream(f);
			// Any exception here, including one from a null drawing cache, is only logged, and the
			// stream is closed in finally either way.
			bm.compress(Bitmap.CompressFormat.JPEG, 100, foStream);
			foStream.flush();
			showTip(mCtx.getString(R.string.downloading_end) + File.separator
					+ mDestDirName + File.separator + filename);
		} catch (Exception e) {
			Log.e(TAG, "save image view :" + e.getMessage());
		} finally {
			MiscUtil.close(foStream);
		}
	}

	/**
	 * 获取下载的 @see android.content.BroadcastReceiver
	 * 
	 * @return
	 */
	public BroadcastReceiver getReceiver() {
		return mReceiver;
	}

	/**
	 * 初始化接收器
	 */
	private void initDownloadedReceiver() {
		// The guard makes registration happen once per instance.
		if (mReceiver == null) {
			mReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context ctx, Intent intent) {
					if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent
							.getAction())) {
						// Null means the download did not succeed, no row matched, or reading the
						// cursor threw; the map is then left untouched.
						Uri remoteUri = getRemoteUri(intent);
						if (remoteUri == null) {
							return;
						}
						String url = remoteUri.toString();
						if (mUrlMap.containsKey(url)) {
							InfoHolder info = mUrlMap.get(url);
							// Undoes the disable that process applies before enqueuing.
							info.btnView.setEnabled(true);
							info.hasDownloaded = true;
							if (info.isNeedInstall) {
								// The installer gets the local file URI, not the remote URL used
								// as the map key.
								installApk(getUriForDownloadedFile(intent));
							} else {
								showTip(mCtx.getString(R.string.downloading_end)
										+ File.separator + mDestDirName
										+ File.separator + info.filename);
							}
						}
					}
				}
			};
			mCtx.registerReceiver(mReceiver, new IntentFilter(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}
	}

	private void showTip(String tips) {
		Toast.makeText(mCtx, tips, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 获取下载url, 如果下载失败返回null
	 * 
	 * @param intent
	 * @return
	 */
	private Uri getRemoteUri(Intent intent) {
		// A missing extra yields id 0, which normally matches no row, so moveToFirst fails and
		// null is returned.
		long downloadId = intent.getLongExtra(
				DownloadManager.EXTRA_DOWNLOAD_ID, 0);
		DownloadManager dm = (DownloadManager) mCtx
				.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);
		Cursor c = dm.query(query);
		try {
			if (c.moveToFirst()) {
				int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
				if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
					String uriString = c
							.getString(c
									.getColumnIndex(DownloadManager.COLUMN_URI));
					// COLUMN_URI holds the requested remote URL, which is what mUrlMap is keyed
					// by.
					return Uri.parse(uriString);
				}
				// A failed download gives its button back, so the user can try again.
				InfoHolder info = mUrlMap.get(c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)));
				if (info != null) {
					info.btnView.setEnabled(true);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "" + e.getMessage());
			return null;
		} finally {
			MiscUtil.close(c);
		}
		return null;
	}

	/**
	 * 获取下载文件的本地 Uri
	 * @param intent
	 * @return
	 */
	private Uri getUriForDownloadedFile(Intent intent) {
		long downloadId = intent.getLongExtra(
				DownloadManager.EXTRA_DOWNLOAD_ID, 0);
		DownloadManager dm = (DownloadManager) mCtx
				.getSystemService(Context.DOWNLOAD_SERVICE);
		// From API 11 the platform method supplies the local URI. Earlier releases read
		// COLUMN_LOCAL_URI of a successful row instead, giving null for any other status or on
		// error.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return dm.getUriForDownloadedFile(downloadId);
		} else {
			/* API 11 之前的版本系统, 做了兼容性实现 @see{DownloadManager#getUriForDownloadedFile} */
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadId);
			Cursor c = dm.query(query);
			try {
				if (c.moveToFirst()) {
					int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
					if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
						String uriString = c
								.getString(c
										.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
						return Uri.parse(uriString);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "getUriForDownloadedFile: " + e.getMessage());
			} finally {
				MiscUtil.close(c);
			}
			return null;
		}
	}

	/**
	 * 安装指定文件的apk
	 * 
	 * @param file
	 */
	private void installApk(Uri file) {
		Intent install = new Intent(Intent.ACTION_VIEW);
		// The package-archive MIME type routes this VIEW intent to the package installer.
		install.setDataAndType(file, "application/vnd.android.package-archive");
		mCtx.startActivity(install);
	}

	/**
	 * 检查目录是否存在，不存在则创建一个目录
	 * 
	 * @param folder
	 * @return
	 */
	private boolean isFolderExist(File folder) {
		// 判断文件夹是否存在,如果不存在则创建文件夹
		return folder.exists() && folder.isDirectory() || folder.mkdirs();
	}

	/**
	 * 处理当前URL的下载信息
	 * 
	 * @param view
	 */
	private void process(View view) {
		Context ctx = view.getContext();
		InfoHolder info = (InfoHolder) view
				.getTag(R.id.simple_download_manager);
		// The holder must come from this view's tag, still be in the map and still belong to this
		// view; otherwise the call does nothing.
		if (info != null && mUrlMap.containsKey(info.url)
				&& info.btnView == view) {

			if (!isFolderExist(mDestDir)) {
				Toast.makeText(ctx, ctx.getString(R.string.downloading_no_dir),
						Toast.LENGTH_SHORT).show();
			} else if (info.hasDownloaded) {
				Toast.makeText(
						ctx,
						ctx.getString(R.string.downloading_end)
								+ info.filename, Toast.LENGTH_SHORT).show();
			} else {
				DownloadManager dm = (DownloadManager) ctx
						.getSystemService(Context.DOWNLOAD_SERVICE);
				// The button stays disabled until the receiver sees the download finish, or
				// getRemoteUri sees it fail, so it cannot enqueue duplicates meanwhile.
				info.btnView.setEnabled(false);
				Uri uri = Uri.parse(info.url);
				// The destination is the standard downloads directory plus mDestDir's folder name
				// and the file name, which is the same folder as mDestDir.
				DownloadManager.Request request = new DownloadManager.Request(uri);
				// 下载中及下载完成后都在通知栏中显示
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				// 设置sdcard上的保存路径，以及保存文件名称
				// （公共目录须为标准目录，子目录随文件名给出）
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
						mDestDir.getName() + File.separator + info.filename);
				request.allowScanningByMediaScanner();
				// 设置Notification的显示标题
				request.setVisibleInDownloadsUi(true);
				request.setTitle(info.filename);
				// The id returned by enqueue is not kept; completion is matched by URL in the
				// receiver instead.
				dm.enqueue(request);
				Toast.makeText(
						ctx,
						ctx.getString(R.string.downloading_begin)
								+ info.filename, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
