/*
 * Shows one car park's details and lets the user upload a photo of it. onCreate reads the park id
 * from the launching intent, wires the views, and starts getPark, which fetches and parses an XML
 * description on a worker thread. The worker only fills fields and posts message codes to handler,
 * which runs on the UI thread and switches between the loading, error and detail views. Uploads
 * take a second path: a chooser dialog starts the camera or gallery, onActivityResult resolves a
 * file path and asks for confirmation, and uploadFile posts the file and reports back through the
 * same handler.
 */
package com.android.ezpark;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class ParkDetail extends MainActivity {
	public static final String SHARE_PARK_CITY = "SHARE_PARK_CITY";
	public static final String SHARE_PARK_COMMENT = "MAP_PARK_COMMENT";
	public static final String SHARE_PARK_ID = "SHARE_PARK_ID";
	public static final String SHARE_PARK_LATLNG = "MAP_PARK_LATLNG";
	public static final String SHARE_PARK_NAME = "MAP_PARK_NAME";
	public static final String SHARE_PARK_TAG = "MAP_SHARE_PARK_TAG";
	/**
	 * Rebuilt on every getPark call, so a retry uses the same park id and the current login user
	 * id.
	 */
	private String url;
	private String parkname;
	private String parkadd;
	private String parkphone;
	private String parknum;
	private String parkdetail;
	private String parkopentime;
	private String parkentry;
	private String parkprice;
	private String parkgood;
	private String parkqne;
	private String parkxfjm;
	private String parkowner;
	/**
	 * Image address handed to AsyncImageLoader, which replaces the loading placeholder when the
	 * image arrives.
	 */
	private String parkimg;
	private String pid;
	/**
	 * Path of the file the camera was told to write; set by fromCamera and read by
	 * onActivityResult for request code 2.
	 */
	private String camerafile;
	/**
	 * First park element of the latest response; getParkNodeValue reads only from it, so it must
	 * be assigned before any call to that method.
	 */
	private Element park;
	private View loading, loaderr;
	private Button retrybtn;
	private View viewdetail;
	private TextView view_parkname, view_parkadd, view_parkphone, view_parknum,
			view_parkdetail, view_parkentry, view_parkprice,
			view_parkxfjm, view_parkqne, view_parkowner, view_upload,
			view_showpic;
	private View view_parkxfjmv, view_parkqnev;
	private ImageView view_parkgood, view_parkimg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail);
		Bundle bundle = getIntent().getExtras();
		// The park id is passed on unchanged to AllPic and to both the detail and the upload
		// requests.
		pid = bundle.getString("KEY_PARKID");
		// Views must be looked up before listeners are attached and before getPark posts messages
		// that touch them.
		findViews();
		bindListener();
		getPark();
	}

	private void findViews() {
		viewdetail = this.findViewById(R.id.viewdetail);
		view_parkname = (TextView) this.findViewById(R.id.carparkname);
		view_parkadd = (TextView) this.findViewById(R.id.carparkadd);
		view_parkprice = (TextView) this.findViewById(R.id.carparkprice);
		view_parkphone = (TextView) this.findViewById(R.id.carparkphone);
		view_parkentry = (TextView) this.findViewById(R.id.carparkentry);
		view_parknum = (TextView) this.findViewById(R.id.carparknum);
		view_parkdetail = (TextView) this.findViewById(R.id.carparkdetail);
		view_parkgood = (ImageView) this.findViewById(R.id.capparkgood);

		view_parkqne = (TextView) this.findViewById(R.id.carparkqne);
		view_parkxfjm = (TextView) this.findViewById(R.id.carparkxfjm);

		view_parkqnev = this.findViewById(R.id.carparkqnev);
		view_parkxfjmv = this.findViewById(R.id.carparkxfjmv);

		view_parkowner = (TextView) this.findViewById(R.id.carparkowner);
		view_parkimg = (ImageView) this.findViewById(R.id.carparkimg);
		retrybtn = (Button) this.findViewById(R.id.btnretry);
		loading = this.findViewById(R.id.loadingtips);
		loaderr = this.findViewById(R.id.loaderror);

		view_upload = (TextView) this.findViewById(R.id.uploadpic);
		view_showpic = (TextView) this.findViewById(R.id.showpic);

	}

	private void bindListener() {
		retrybtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the error view is hidden here; the loading view is shown again by message 0
				// from the new worker.
				hideRetryTips();
				getPark();
			}
		});
		view_upload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUpLoadPicDialog();
			}
		});
		view_showpic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ParkDetail.this, AllPic.class);
				Bundle bundle = new Bundle();
				bundle.putString("KEY_PARKID", pid);
				// parkname is still null here if no load has succeeded yet.
				bundle.putString("KEY_PARKNAME", parkname);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	private void getPark() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Message 0 is posted from the worker so that showing the loading view still
				// happens on the UI thread.
				Message msg = handler.obtainMessage(0);
				handler.sendMessage(msg);
				try {
					url = "http://www.parking.example/android/parkdetail.php?pid="
							+ pid + "&lid=" + getLoginUserId();
					DocumentBuilderFactory dbf = DocumentBuilderFactory
							.newInstance();
					try {
						// refuse DOCTYPE declarations so no external entities are resolved
						dbf.setFeature(
								"http://apache.org/xml/features/disallow-doctype-decl",
								true);
					} catch (ParserConfigurationException e) {
						// parser does not support the feature; keep its defaults
					}
					DocumentBuilder db = dbf.newDocumentBuilder();
					URL ourl = new URL(url);
					URLConnection connection = ourl.openConnection();
					// Connect timeout of 60000 ms, i.e. 60 seconds.
					connection.setConnectTimeout(60000);
					connection.connect();
					InputSource is = new InputSource(
							connection.getInputStream());
					Document document = db.parse(is);
					Element docEle = document.getDocumentElement();
					// Only the first park element is used; if there is none, park is null and the
					// next call throws, which the catch below turns into message -1.
					park = (Element) docEle.getElementsByTagName("park").item(
							0);
					parkname = getParkNodeValue("park_name");
					parkadd = getParkNodeValue("park_address");
					parkphone = getParkNodeValue("park_phone");
					parkopentime = getParkNodeValue("park_opentime");
					parkentry = getParkNodeValue("park_entry");
					parknum = getParkNodeValue("park_num");
					parkdetail = getParkNodeValue("park_detail");

					String parktimeprice = getParkNodeValue("park_price");
					String parkmonthprice = getParkNodeValue("park_monthprice");
					String parkdayprice = getParkNodeValue("park_dayprice");

					String parkcloseroad = getParkNodeValue("park_closeroad");
					parkgood = getParkNodeValue("park_good");
					parkqne = getParkNodeValue("park_qne");

					parkxfjm = getParkNodeValue("park_xfjm");
					parkowner = getParkNodeValue("park_owner");
					parkimg = getParkNodeValue("park_img");
					// The price text is built from three server values, each skipped when it is
					// "0". Example: hourly 5, monthly 300, daily 0 gives "5元/小时" then " 包月300元",
					// so "5元/小时 包月300元". When all three are "0" the text stays empty and becomes
					// "免费".
					parkprice = "";
					// The server sends "unknow" for a missing value; a known closest road is
					// appended to the address in brackets.
					if (!parkcloseroad.equals("unknow"))
						parkadd += "(" + parkcloseroad + ")";
					if (parkphone.equals("unknow"))
						parkphone = "未知";
					if (parkopentime.equals("unknow"))
						parkopentime = "未知";
					if (parkentry.equals("unknow"))
						parkentry = "未知";
					// A count that is empty or "0" is shown with the same placeholder as the other
					// unknown fields.
					if (parknum.equals("") || parknum.equals("0"))
						parknum = "未知";

					if (!parktimeprice.equals("0"))
						parkprice += parktimeprice + "元/小时";
					if (!parkmonthprice.equals("0"))
						parkprice += " 包月" + parkmonthprice + "元";
					if (!parkdayprice.equals("0"))
						parkprice += " " + parkdayprice + "元/次·天 ";
					if ("".equals(parkprice)) {
						parkprice = "免费";
					}

					msg = handler.obtainMessage(1);
					handler.sendMessage(msg);
				} catch (Exception e) {
					msg = handler.obtainMessage(-1);
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * Runs only on the UI thread from message 1, so every field set by getPark is already filled.
	 */
	private void showParkDetail() {

		// "nohave" hides the whole row container rather than just leaving its text empty.
		if (parkqne.equals("nohave")) {
			view_parkqnev.setVisibility(View.GONE);
		} else {
			view_parkqne.setText(parkqne);
		}
		if (parkxfjm.equals("nohave")) {
			view_parkxfjmv.setVisibility(View.GONE);
		} else {
			view_parkxfjm.setText(parkxfjm);
		}
		// Ratings 0 to 5 each pick their own image; any other number leaves the image view as it
		// was.
		switch (Integer.parseInt(parkgood)) {
		case 0:
			view_parkgood.setImageResource(R.drawable.good0);
			break;
		case 1:
			view_parkgood.setImageResource(R.drawable.good1);
			break;
		case 2:
			view_parkgood.setImageResource(R.drawable.good2);
			break;
		case 3:
			view_parkgood.setImageResource(R.drawable.good3);
			break;
		case 4:
			view_parkgood.setImageResource(R.drawable.good4);
			break;
		case 5:
			view_parkgood.setImageResource(R.drawable.good5);
			break;
		}

		view_parkname.setText(parkname + " ");
		view_parkadd.setText(parkadd);
		view_parkprice.setText(parkprice);
		view_parkphone.setText(parkphone);
		view_parknum.setText(parknum);
		view_parkowner.setText(parkowner);
		view_parkentry.setText(parkentry);
		view_parkdetail.setText(parkdetail);

		// The placeholder shows until the loader's callback replaces it with the downloaded image.
		view_parkimg.setImageDrawable(getResources().getDrawable(
				R.drawable.parkpic_loading));
		AsyncImageLoader imageLoader = new AsyncImageLoader();
		imageLoader.loadDrawable(parkimg, new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				view_parkimg.setImageDrawable(imageDrawable);
			}
		});
		viewdetail.setVisibility(View.VISIBLE);
	}

	/**
	 * Message codes: 0 load started, 1 load succeeded, -1 load failed, 2 upload started, 3 upload
	 * succeeded, -2 upload failed. The handler is created with the activity on the UI thread, so
	 * handleMessage runs there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showLoadingTips();
				break;
			case 1:
				setTitle(parkname);
				showParkDetail();
				hideLoadingTips();
				hideRetryTips();
				break;
			case 2:
				showDialogUpLoading();
				break;
			case 3:
				hideDialogUpLoading();
				showToastTips("上传成功");
				break;
			case -2:
				hideDialogUpLoading();
				showToastTips("上传失败");
				break;
			case -1:
				hideLoadingTips();
				showRetryTips();
				break;
			}
		}
	};

	/* 显示上传进度对话框 */
	private ProgressDialog pgdialog;

	/**
	 * A new dialog is created for each upload and pgdialog points at the latest one;
	 * hideDialogUpLoading dismisses that one, so messages 3 and -2 rely on an earlier 2.
	 */
	private void showDialogUpLoading() {
		pgdialog = new ProgressDialog(this);
		pgdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pgdialog.setTitle("请稍候");
		pgdialog.setMessage("正在上传图片...");
		pgdialog.show();
	}

	/* 隐藏上传进度对话框 */
	private void hideDialogUpLoading() {
		pgdialog.dismiss();
	}

	/**
	 * Returns the text of the first matching descendant of park; a tag that is absent or empty
	 * makes item(0) or getFirstChild return null and the call throws, which getPark catches.
	 */
	private String getParkNodeValue(String tagname) {
		return this.park.getElementsByTagName(tagname).item(0).getFirstChild()
				.getNodeValue();
	}

	private void showLoadingTips() {
		loading.setVisibility(View.VISIBLE);
	}

	private void hideLoadingTips() {
		loading.setVisibility(View.GONE);
	}

	private void hideRetryTips() {
		loaderr.setVisibility(View.GONE);
	}

	private void showRetryTips() {
		loaderr.setVisibility(View.VISIBLE);
	}

	private void showToastTips(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/* 上传文件 */
	private void uploadFile(final String uploadFile) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Sent first inside the try, so every 3 or -2 from this thread follows a 2 and
					// finds pgdialog set.
					handler.sendEmptyMessage(2);
					String urlServer = "http://www.parking.example/android/uploadphoto.php?pid="
							+ pid + "&userid=" + getLoginUserId();
					String lineEnd = "\r\n";
					String twoHyphens = "--";
					// The body is "--*****", CRLF, the part header, a blank line, the raw file
					// bytes, CRLF, then "--*****--" CRLF, matching the boundary declared in
					// Content-Type.
					String boundary = "*****";
					int bytesRead, bufferSize;
					byte[] buffer;
					URL Curl = new URL(urlServer);
					HttpURLConnection con = (HttpURLConnection) Curl
							.openConnection();
					con.setConnectTimeout(60000);
					con.setDoInput(true);
					con.setDoOutput(true);
					con.setUseCaches(false);
					con.setRequestMethod("POST");
					con.setRequestProperty("Connection", "Keep-Alive");
					con.setRequestProperty("Charset", "UTF-8");
					con.setRequestProperty("Content-Type",
							"multipart/form-data;" + "boundary=" + boundary);
					DataOutputStream ds = new DataOutputStream(
							con.getOutputStream());
					ds.writeBytes(twoHyphens + boundary + lineEnd);
					// The form field is always userfile and the file name is always newimg.jpg,
					// whether the image came from the camera or the gallery.
					ds.writeBytes("Content-Disposition: form-data; name=\"userfile\";"
							+ "filename=\"" + "newimg.jpg" + "\"" + lineEnd);
					ds.writeBytes(lineEnd);
					FileInputStream fStream = new FileInputStream(uploadFile);
					// The file is copied in 1024-byte chunks; the last read may fill only part of
					// the buffer, hence the length bytesRead.
					bufferSize = 1024;
					buffer = new byte[bufferSize];
					while ((bytesRead = fStream.read(buffer)) != -1) {
						ds.write(buffer, 0, bytesRead);
					}
					ds.writeBytes(lineEnd);
					ds.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
					fStream.close();
					ds.flush();
					// Reading the response sends the request; each byte becomes one char, so the
					// comparison below works for an ASCII reply.
					InputStream is = con.getInputStream();
					int ch;
					StringBuffer b = new StringBuffer();
					while ((ch = is.read()) != -1) {
						b.append((char) ch);
					}
					is.close();
					// Success is reported only when the whole body is exactly "OK"; any other
					// reply is a failure.
					if (b.toString().equals("OK")) {
						handler.sendEmptyMessage(3);
					} else {
						handler.sendEmptyMessage(-2);
					}
					ds.close();
				} catch (Exception e) {
					handler.sendEmptyMessage(-2);
				}
			}
		}).start();
	}

	/* 显示上传图片的对话框 */
	private void showUpLoadPicDialog() {
		// The list items and dialog are drawn with the light theme through this wrapped context.
		Context dialogContext = new ContextThemeWrapper(this, android.R.style.Theme_Light);
		String canceltitle = "返回";
		String[] sources = { "用照相机拍一张", "从相册中选一张" };
		ArrayAdapter<String> sourceAdapter = new ArrayAdapter<String>(
				dialogContext, android.R.layout.simple_list_item_1, sources);
		AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
		builder.setTitle("上传图片");
		// -1 means no item starts selected; tapping an item closes the dialog and acts at once: 0
		// opens the camera, but only when external storage is mounted because the photo file is
		// created there, and 1 opens the gallery.
		builder.setSingleChoiceItems(sourceAdapter, -1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						switch (which) {
						case 0:
							if (Environment.getExternalStorageState().equals(
									Environment.MEDIA_MOUNTED)) {
								fromCamera();
							} else {
								showToastTips("没有SD卡");
							}
							break;
						case 1:
							fromGallery();
							break;
						}
					}
				});
		builder.setNegativeButton(canceltitle,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	private void fromCamera() {
		try {
			Intent mIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			// The file name starts with the current time in milliseconds, so each capture gets its
			// own file.
			File tmpFile = new File(
					Environment.getExternalStorageDirectory(), System
							.currentTimeMillis() + "demo.jpg");
			Uri originalUri = Uri.fromFile(tmpFile); // 获取原图的Uri
			// The camera returns no data, so onActivityResult uploads this file.
			camerafile = tmpFile.getPath();
			mIntent.putExtra(MediaStore.EXTRA_OUTPUT, originalUri); // 将原图Uri传给相机，等待用户拍照
			// Request code 2 is the camera and 1 is the gallery. onActivityResult takes the
			// gallery's image from the returned data and the camera's from camerafile.
			startActivityForResult(mIntent, 2);
		} catch (Exception e) {
			showToastTips("照相机没拍到照片");
		}
	}

	/**
	 * Builds the same capture intent that fromCamera builds inline, telling the camera to write
	 * into f.
	 */
	public Intent getTakePickIntent(File f) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		return intent;
	}

	private void fromGallery() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		intent.putExtra("return-data", true);
		// Request code 1 marks a gallery result in onActivityResult.
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			Intent data) {
		// The image is handled only when the result is OK: the gallery's in the returned data, the
		// camera's in the file that fromCamera handed it. The upload starts only after the user
		// confirms.
		if (data != null || requestCode == 2) {
			if (resultCode == RESULT_OK) {
				// For the camera (code 2) the path is camerafile; for the gallery it is looked up
				// from the content Uri in the returned data.
				final String path = requestCode == 2 ? camerafile : getImagePath(data.getData());
				Log.d("PATH", "==========" + path);
				new AlertDialog.Builder(this).setTitle("上传图片")
						.setMessage("现在就上传？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								uploadFile(path);
							}
						}).setNegativeButton("取消", null).show();
			}
		}
	}

	/**
	 * Queries the content provider for the Uri and reads the DATA column of the first row, which
	 * holds a file system path that FileInputStream can open; getColumnIndexOrThrow throws if that
	 * column is absent.
	 */
	private String getImagePath(Uri uri) {
		Cursor cursor = getContentResolver().query(uri, null, null, null,
				null);
		cursor.moveToFirst();
		int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		String imgPath = cursor.getString(index);
		cursor.close();

		return imgPath;
	}
}
