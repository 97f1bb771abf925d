/*
 * Shows the pictures of one car park: a Gallery of thumbnails and an ImageSwitcher that shows the
 * large version of the selected thumbnail. onCreate reads the park id and name from the intent
 * extras, wires the views, then getParkPics downloads and parses an XML list of pic elements on a
 * worker thread. The worker fills listsrc with each pic's lsrc and ssrc URLs and changes nothing
 * on screen itself; it only posts status codes to handler, which updates the views. Selecting a
 * thumbnail loads its large image once and keeps it in the parallel lists listlsrc and listdab for
 * later selections.
 */
package com.android.ezpark;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AllPic extends MainActivity implements
		AdapterView.OnItemSelectedListener, ViewSwitcher.ViewFactory {

	private Gallery gallery;

	private ImageSwitcher imageSwitcher;

	private ProgressDialog pgdialog;

	private View loadingtips;
	private View loaderror;
	private Button retrybtn;
	private TextView notips;

	/**
	 * Parallel to listlsrc: entry i is the drawable downloaded for the URL in listlsrc entry i.
	 * Both lists grow only in the same load callback, so their indices stay aligned.
	 */
	private List<Map<String, Drawable>> listdab;
	/**
	 * One map per pic element, in document order, holding its lsrc and ssrc strings; a Gallery
	 * position indexes straight into this list.
	 */
	private List<Map<String, Object>> listsrc;
	private List<Map<String, Object>> listlsrc;

	private ImageAdapter imageAdapter;

	private String parkid;

	/**
	 * Built as a field, so it runs its messages on the thread that creates the activity and can
	 * touch views for the worker in getParkPics. The codes are 0 for fetch started, 1 for pictures
	 * found, 2 for an empty list and -1 for any failure; other codes are ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showLoading();
				break;
			case 1:
				hideLoading();
				setSrcAdapter();
				break;
			case -1:
				hideLoading();
				showRetry();
				break;
			case 2:
				hideLoading();
				showNoTips();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.allpic);

		listdab = new ArrayList<Map<String, Drawable>>();
		listsrc = new ArrayList<Map<String, Object>>();
		listlsrc = new ArrayList<Map<String, Object>>();

		// 获取Extras
		Bundle extras = getIntent().getExtras();
		parkid = extras.getString("KEY_PARKID");
		String parkname = extras.getString("KEY_PARKNAME");
		if (!parkname.equals("")) {
			this.setTitle(parkname);
		}

		// findViews must run first because bindListener and initDialog use the fields it sets, and
		// getParkPics comes last because its messages show and hide those views.
		findViews();

		bindListener();

		initDialog();

		getParkPics();

	}

	private void findViews() {
		pgdialog = new ProgressDialog(this);
		gallery = (Gallery) findViewById(R.id.gallery);
		imageSwitcher = (ImageSwitcher) findViewById(R.id.imageswitcher);

		loadingtips = findViewById(R.id.loadingtips);
		loaderror = findViewById(R.id.loaderror);
		retrybtn = (Button) findViewById(R.id.btnretry);
		notips = (TextView) findViewById(R.id.notips);
	}

	private void initDialog() {
		pgdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pgdialog.setTitle("请稍候");
		pgdialog.setMessage("图片加载中...");
	}

	private void bindListener() {
		gallery.setOnItemSelectedListener(this);
		retrybtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideRetry();
				// Starts the whole fetch again. Its first message, code 0, shows the loading tip
				// once more.
				getParkPics();
			}
		});
		imageSwitcher.setFactory(this);
		imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_in));
		imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out));
	}

	private void getParkPics() {
		new Thread(new Runnable() {
			public void run() {
				handler.sendEmptyMessage(0);
				try {
					String url = "http://www.1zpark.com/android/parkpics.php?userid="
							+ getLoginUserId() + "&parkid=" + parkid;
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					factory.setNamespaceAware(true);
					DocumentBuilder db = factory.newDocumentBuilder();
					Document document = parseAndClose(db, new URL(url).openStream());
					// 取全部pic节点
					NodeList pics = document.getElementsByTagName("pic");
					int len = pics.getLength();
					// An empty list sends code 2 instead of code 1, so no adapter is set and only
					// the no-pictures notice appears.
					if (len != 0) {
						for (int i = 0; i < len; i++) {
							Map<String, Object> map = new HashMap<String, Object>();
							Element pic = (Element) pics.item(i);
							String lsrc = pic.getAttribute("lsrc");
							String ssrc = pic.getAttribute("ssrc");
							map.put("lsrc", lsrc);
							map.put("ssrc", ssrc);
							listsrc.add(map);
						}
						handler.sendEmptyMessage(1);
					} else {
						handler.sendEmptyMessage(2);
					}
				} catch (Exception e) {
					// A network, URL or XML failure all end here, and code -1 shows the retry
					// panel.
					handler.sendEmptyMessage(-1);
				}
			}
		}).start();
	}

	private void setSrcAdapter() {
		imageAdapter = new ImageAdapter(this);
		gallery.setAdapter(imageAdapter);
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		final Map<String, Object> smap = new HashMap<String, Object>();
		// smap holds only the lsrc key, and HashMap equality compares contents, so indexOf finds
		// an earlier map for the same URL. For example, if the first picture viewed cached its URL
		// at listlsrc index 0, selecting it again shows listdab.get(0) with no download.
		final String lsrc = listsrc.get(position).get("lsrc").toString();
		smap.put("lsrc", lsrc);
		int index = listlsrc.indexOf(smap);
		if (index != -1)
			imageSwitcher.setImageDrawable(listdab.get(index).get("lsrc"));
		else {
			final AsyncImageLoader imageLoader = new AsyncImageLoader();
			pgdialog.show();
			imageLoader.loadDrawable(lsrc,
					new AsyncImageLoader.ImageCallback() {
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							Map<String, Drawable> dmap = new HashMap<String, Drawable>();
							dmap.put("lsrc", imageDrawable);
							listdab.add(dmap);
							// listdab gets the drawable and listlsrc gets the key in the same
							// callback, which keeps the two lists index-aligned. The progress
							// dialog shown before the load is dismissed only here.
							listlsrc.add(smap);
							imageSwitcher.setImageDrawable(imageDrawable);
							pgdialog.dismiss();
						}
					});
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

	public View makeView() {
		ImageView imageView = new ImageView(this);
		imageView.setBackgroundColor(Color.BLACK);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		return imageView;
	}

	public class ImageAdapter extends BaseAdapter {
		private Context mContext;

		public ImageAdapter(Context context) {
			mContext = context;
			// The Gallery styleable's galleryItemBackground is used as the item background; it
			// falls back to 0 when unset.
			TypedArray typedArray = obtainStyledAttributes(R.styleable.Gallery);
			mGalleryItemBackground = typedArray.getResourceId(
					R.styleable.Gallery_android_galleryItemBackground, 0);
			typedArray.recycle();
		}

		int mGalleryItemBackground;

		public int getCount() {
			return listsrc.size();
		}

		public Object getItem(int position) {
			// Returns the position itself, not the map in listsrc; getView reads listsrc directly.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call builds a new 90 by 90 view and returns it at once with no image. The
			// thumbnail for that position's ssrc URL appears when the loader's callback sets it.
			final ImageView imageView = new ImageView(mContext);
			AsyncImageLoader imageLoader = new AsyncImageLoader();
			imageLoader.loadDrawable(listsrc.get(position)
					.get("ssrc").toString(), new AsyncImageLoader.ImageCallback() {
				public void imageLoaded(Drawable imageDrawable, String imageUrl) {
					imageView.setImageDrawable(imageDrawable);
				}
			});
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setLayoutParams(new Gallery.LayoutParams(90, 90));
			imageView.setBackgroundResource(mGalleryItemBackground);
			return imageView;
		}
	}

	private void showLoading() {
		loadingtips.setVisibility(View.VISIBLE);
	}

	private void hideLoading() {
		loadingtips.setVisibility(View.GONE);
	}

	private void hideRetry() {
		loaderror.setVisibility(View.GONE);
	}

	private void showRetry() {
		loaderror.setVisibility(View.VISIBLE);
	}

	private void showNoTips() {
		notips.setText("此停车场还没有上传图片");
		notips.setVisibility(View.VISIBLE);
	}

}
