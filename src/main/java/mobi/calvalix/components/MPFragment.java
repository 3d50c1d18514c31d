package mobi.calvalix.components;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import mobi.calvalix.R;
import mobi.calvalix.ShowActivity;

import uk.co.senab.photoview.PhotoView;

/**
 * One ViewPager page. It loads one image, acts as its own loading listener and reports the result
 * to ShowActivity by position.
 */
public class MPFragment extends Fragment implements ImageLoadingListener {

	// Ключи для передачи и счиитывания значений из Arguments
	private static final String POSITION_KEY = "mobi.calvalix.components.MPFragment_position";
	private static final String URL_KEY = "mobi.calvalix.components.MPFragment_url";

	// Позиция фрагмента в ViewPager'e
	private int position = -1;
	
	// Путь к изображению
	private String url = null;
	
	// Индикатор загрузки изображения (три состояния: true, false и не инициализовано)
	private Boolean loadSuccess = null;

	// Элементы верстки
	private PhotoView image;
	private LinearLayout internetLayout;
	private ProgressBar progress;
	private TextView info;
	private Button refresh;
	
	// Создание фрагмента с аргументами (вместо конструктора)
	public static MPFragment newInstance(int position, String url) {
		MPFragment mpFragment = new MPFragment();
		Bundle args = new Bundle();
		args.putInt(POSITION_KEY, position);
		args.putString(URL_KEY, url);
		mpFragment.setArguments(args);
		return mpFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Считывание из Arguments значения позиции и пути
		if (getArguments() != null) {
			// Without arguments, position stays -1 and url stays null, so no image is ever
			// requested.
			position = getArguments().getInt(POSITION_KEY);
			url = getArguments().getString(URL_KEY);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Верстка фрагмента
		View rootView = inflater.inflate(R.layout.fragment_mp, container, false);

		// Определение элементов верстки
		image = (PhotoView) rootView.findViewById(R.id.fragment_mp_image);
		internetLayout = (LinearLayout) rootView
				.findViewById(R.id.activity_internet_layout);
		progress = (ProgressBar) rootView
				.findViewById(R.id.activity_internet_progress);
		info = (TextView) rootView.findViewById(R.id.activity_internet_info);
		refresh = (Button) rootView.findViewById(R.id.activity_internet_refresh);

		// Одинарный и двойной тап по изображению
		image.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

			// По одинарному нажатию — показывает/скрывает дополнительную информацию
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// getActivity() is null once the fragment is detached, and the tap is then
				// ignored. Returning false leaves the event unconsumed.
				ShowActivity activity = (ShowActivity) getActivity();
				if (activity != null) {
					activity.toggleMore();
				}
				return false;
			}

			// По двойному: 1) на всю ширину; 2) увеличить до максимума; 3)
			// уменьшить до минимума
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// An ArrayIndexOutOfBoundsException from the scale calls is dropped, and the tap
				// does nothing.
				try {
					float scale = image.getScale();
					float x = e.getX();
					float y = e.getY();
					// 1. Увеличить
					if (scale < image.getMaximumScale()) {
						// Масштаб, при котором изображение заполняет всю ширину
						float fullWidthScale = scale * image.getWidth() / image.getDisplayRect().width();
						// Example: view width 1080 and displayed width 720 give 1.5, so at scale
						// 1.0 with a maximum of 3.0 it zooms to 1.5. Otherwise it goes to the
						// maximum; a zero rect width gives Infinity and also lands there.
						if ((fullWidthScale > scale) && (fullWidthScale < image.getMaximumScale())) {
							// До заполнения ширины
							image.setScale(fullWidthScale, x, y, true);
						} else {
							// До максимального
							image.setScale(image.getMaximumScale(), x, y, true);
						}
					// 2. Уменьшить до минимального
					} else {
						// At the maximum, the next double tap goes back to the minimum, so
						// repeated taps cycle.
						image.setScale(image.getMinimumScale(), x, y, true);
					}
				} catch (ArrayIndexOutOfBoundsException ex) {}
				
				return false;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}
		});

		// Обработчик нажатия на refresh
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The host must be an attached ShowActivity; this cast has no null or type check.
				loadImage();
				// Инициировать обновление списка элементов
				((ShowActivity) getActivity()).updateMpItems();
			}
		});

		// This runs on every view creation, so a recreated view starts a new load.
		loadImage();
		
		return rootView;
	}
	
	// Загрузка изображения с указанием UI-элементов
	private void loadImage() {
		// Показать индикатор загрузки, скрыть уведомление и кнопку обновления
		internetLayout.setVisibility(View.VISIBLE);
		progress.setVisibility(View.VISIBLE);
		info.setVisibility(View.GONE);
		refresh.setVisibility(View.GONE);
		// Загрузка
		if ((url != null) && (ImageLoader.getInstance().isInited())) {
			// With a null url or an uninitialised ImageLoader, no callback ever comes. The spinner
			// stays, and loadSuccess keeps its value.
			ImageLoader.getInstance().displayImage(url, image, this);
		}
	}
	
	// Получить значение индикатора загрузки изображения
	public Boolean getLoadSuccess() {
		// null until the first load ends, then true or false.
		return loadSuccess;
	}
	
	// Установить значение индикатора загрузки изображения
	public void setLoadSuccess(Boolean loadSuccess) {
		this.loadSuccess = loadSuccess;
	}

	////////////////////////////////////////////////////////////////
	// Реализация ImageLoadingListener
	@Override
	public void onLoadingStarted(String imageUri, View view) {}

	/**
	 * Cancelling leaves the spinner showing and loadSuccess unchanged.
	 */
	@Override
	public void onLoadingCancelled(String imageUri, View view) {}

	// Если загрузка изображения не удалась
	@Override
	public void onLoadingFailed(String imageUri, View view,
			FailReason failReason) {
		// UI-элементы не скрывать, но изменить их состояние
		progress.setVisibility(View.GONE);
		info.setVisibility(View.VISIBLE);
		refresh.setVisibility(View.VISIBLE);
		// Указывается в зависимости от доступности интернета
		ShowActivity activity = (ShowActivity) getActivity();
		// A detached fragment counts as online and shows the image-failure text.
		boolean isInternetOn = (activity == null) ? true : activity.isInternetOn();
		if (isInternetOn) {
			info.setText(R.string.activity_internet_info_imageFail);
		} else {
			info.setText(R.string.activity_internet_info_noInternet);
		}
		// Указать что данное изображение загрузить не удалось
		setLoadSuccess(false);
		// Тут же обновить состояние кнопок
		if (activity != null) {
			// This runs after loadSuccess is set, so the activity reads the new state for this
			// position.
			activity.updateButtons(position);
		}
	}
	
	// Если загрузка изображения удалась
	@Override
	public void onLoadingComplete(String imageUri, View view,
			Bitmap loadedImage) {
		// UI-элементы скрыть
		internetLayout.setVisibility(View.GONE);
		// Указать что данное изображение загрузить получилось
		setLoadSuccess(true);
		// Тут же обновить состояние кнопок
		ShowActivity activity = (ShowActivity) getActivity();
		if (activity != null) {
			activity.updateButtons(position);
		}
	}
}
