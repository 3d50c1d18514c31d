package mobi.calvalix.components;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import mobi.calvalix.R;

// Фрагмент для отображения диалогового окна, с предложением посмотреть новые изображения
public class MPDialog extends DialogFragment {

	//«Тэг» фрагмента (необходим для того, чтобы проверять отображается ли в данный момент подобное окно)
	public static final String TAG = "mobi.calvalix.components.MPDialog_tag";
	
	// Ключ для передачи и счиитывания значения о новых изображениях из Arguments
	private static final String NEW_NUMBER_KEY = "mobi.calvalix.components.MPDialog_newNumber";
	
	// Интерфейс, который реализуется Activity, вызывающей фрагмент
	public interface MPDialogListener {
		public void onWatchNew();
	}
	
	// Число новых изображений (отображается в диалоговом окне)
	private int newNumber = 0;
	
	/**
	 * Stays null when the host activity does not implement MPDialogListener; "yes" then only
	 * closes the dialog.
	 */
	private MPDialogListener listener;
	
	// Создание фрагмента с аргументами (вместо конструктора)
	public static MPDialog newInstance(int newNumber) {
		// The value travels in the arguments Bundle because the framework recreates fragments
		// through the no-argument constructor and restores only the Bundle.
		MPDialog dialog = new MPDialog();
		Bundle args = new Bundle();
		args.putInt(NEW_NUMBER_KEY, newNumber);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// getArguments() is null unless the dialog came from newInstance, and then the read below
		// throws.
		super.onCreate(savedInstanceState);
		// Придание кастомного стиля, без «заголовка»
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Dialog);
		// Считывание из Arguments значения числа новых изображений
		newNumber = getArguments().getInt(NEW_NUMBER_KEY);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_mp, container, false);
		
		TextView text = (TextView) v.findViewById(R.id.dialog_mp_text);
		Button yes = (Button) v.findViewById(R.id.dialog_mp_yes);
		Button no = (Button) v.findViewById(R.id.dialog_mp_no);
		
		// Подготовка текстовой строки, о числе новых изображений, в нужном формате
		String textItem;
		// The word form follows the last digit, except for 11-14 at the end. 1, 21 and 31 give
		// item_1; 3, 23 and 32 give item_2; 0, 5, 12, 40 and 112 give item_3.
		int remainder = (newNumber % 100 > 10 && newNumber % 100 < 15) ? 0 : newNumber % 10;
		if (remainder == 1) {
			textItem = getResources().getString(R.string.dialog_mp_text_item_1);
		} else if (remainder > 1 && remainder < 5) {
			textItem = getResources().getString(R.string.dialog_mp_text_item_2);
		} else {
			textItem = getResources().getString(R.string.dialog_mp_text_item_3);
		}
		// The format string gets the number first and the word second.
		String mpInfo = String.format(getResources().getString(R.string.dialog_mp_text), newNumber, textItem);
		
		// Помещение текста в TextView
		text.setText(Html.fromHtml(mpInfo));
		
		// Обработчики нажатий (передает уведомление)
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Закрытие окна
				dismiss();
				// Автоматически загружать новые элементы
				if (listener != null) {
					listener.onWatchNew();
				}
			}
		});
		no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Просто закрыть окно
				dismiss();
			}
		});
		
		return v;
	}
	
	/**
	 * onAttach runs before onCreateView, so listener is already set when the buttons get their
	 * handlers.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Если Activity не реализует интерфейс, то она не может получать уведомления
		try {
			listener = (MPDialogListener) activity;
		} catch (ClassCastException ex) {}
	}
}
