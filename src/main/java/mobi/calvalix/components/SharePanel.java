/*
 * A panel of five share buttons, each tied to the package name of one social network app. A click
 * builds a page link from the current item of the hosting ShowActivity and sends it as plain text
 * to that network's app through a chooser. If the app is not installed, the same link is opened in
 * the network's web share page instead. show and hide slide the panel in from the right edge and
 * back out to it.
 */
package mobi.calvalix.components;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import mobi.calvalix.R;
import mobi.calvalix.ShowActivity;

public class SharePanel extends LinearLayout {

	// Название пакетов для соц. сетей
	private static final String VK_PACKAGE = "com.vkontakte.android";
	/**
	 * Each package name is also the key that getSocialShareUrl matches to pick the browser
	 * fallback, so a new network needs both a constant here and a branch there.
	 */
	private static final String OK_PACKAGE = "ru.ok.android";
	private static final String TW_PACKAGE = "com.twitter.android";
	private static final String GP_PACKAGE = "com.google.android.apps.plus";
	private static final String FB_PACKAGE = "com.facebook.katana";
	
	// Контекст, в котором создана панель
	private Context context;
	
	public SharePanel(final Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Kept because getMpItem casts it to ShowActivity; links are only produced when this
		// context is a ShowActivity.
		this.context = context;
		
		// Верстка панели
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this panel as root attaches the layout's views to it, which lets
		// findViewById below find the buttons.
		inflater.inflate(R.layout.share_panel, this);
		
		// Кнопка ВКонтакте
		Button vk = (Button) findViewById(R.id.share_panel_vk);
		// The link is built at click time, not at construction, so it always points at whichever
		// item is current when the button is pressed.
		vk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share(VK_PACKAGE, getSharingLink());
			}
		});
		
		// Кнопка одноклассники
		Button ok = (Button) findViewById(R.id.share_panel_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share(OK_PACKAGE, getSharingLink());
			}
		});
		
		// Кнопка Twitter
		Button tw = (Button) findViewById(R.id.share_panel_tw);
		tw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share(TW_PACKAGE, getSharingLink());
			}
		});
		
		// Кнопка Google+
		Button gp = (Button) findViewById(R.id.share_panel_gp);
		gp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share(GP_PACKAGE, getSharingLink());
			}
		});
		
		// Кнопка Facebook
		Button fb = (Button) findViewById(R.id.share_panel_fb);
		fb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share(FB_PACKAGE, getSharingLink());
			}
		});
	}
	
	// Показать панель с анимацией
	public void show() {
		// Starts one parent width to the right and ends at the panel's laid-out place over 500 ms;
		// the view is made visible right after the animation starts.
		Animation slideIn = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
		slideIn.setInterpolator(new DecelerateInterpolator());
		slideIn.setDuration(500);
		startAnimation(slideIn);
		setVisibility(View.VISIBLE);
	}
	
	// Скрыть панель с анимацией
	public void hide() {
		// Mirror of show: moves from the panel's place to one parent width to the right over 500
		// ms.
		Animation slideOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
		slideOut.setInterpolator(new DecelerateInterpolator());
		slideOut.setDuration(500);
		startAnimation(slideOut);
		setVisibility(View.GONE);
	}
	
	// Получить текущую новость
	// Если контекст, указанный при создании, отличается от ShowActivity, просто не выйдет,
	// но большего и не требуется
	private MPItem getMpItem() {
		MPItem mpItem = null;
		try {
			// A context that is not a ShowActivity, or any other failure, leaves null;
			// getSharingLink turns that into a null link, which share then ignores.
			ShowActivity activity = (ShowActivity) context;
			mpItem = activity.getCurrentMpItem();
		} catch (Exception e) {}
		return mpItem;
	}
	
	// Получить ссылку на страницу, которой будет поделиться
	private String getSharingLink() {
		MPItem mpItem = getMpItem();
		// For an item with id 42 this gives the page n/42.html under the API host.
		String sharingLink = (mpItem == null) ? null : "http://api-host.example/n/" + mpItem.getId() + ".html";
		return sharingLink;
	}
	
	// Получить ссылку для шаринга через браузер
	private String getSocialShareUrl(String socialNetwork, String sharingLink) {
		String socialShareUrl = null;
		// A package name without a branch here yields null.
		if (socialNetwork.equals(VK_PACKAGE)) {
			socialShareUrl = "http://vk.com/share.php?url=" + sharingLink;
		} else if (socialNetwork.equals(OK_PACKAGE)) {
			socialShareUrl = "http://www.odnoklassniki.ru/dk?st.cmd=addShare&st.s=1&st._surl=" + sharingLink;
		} else if (socialNetwork.equals(TW_PACKAGE)) {
			socialShareUrl = "https://twitter.com/share?url=" + sharingLink;
		} else if (socialNetwork.equals(GP_PACKAGE)) {
			socialShareUrl = "https://plus.google.com/share?url=" + sharingLink;
		} else if (socialNetwork.equals(FB_PACKAGE)) {
			socialShareUrl = "https://www.facebook.com/sharer/sharer.php?u=" + sharingLink;
		}
		return socialShareUrl;
	}
	
	// Попытаться поделиться  соц. сети через приложение
	public void share(String socialNetwork, String sharingLink) {
		// Если имеется ссылка для реализации шаринга
		if (sharingLink != null) {
			// Создание интента
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, sharingLink);
			sendIntent.setType("text/plain");
			// Restricting the intent to one package means the chooser can list only that network's
			// app.
			sendIntent.setPackage(socialNetwork);
			Intent chooser = Intent.createChooser(sendIntent, getResources().getString(R.string.share_panel_chooser));
			// Поделиться
			if (sendIntent.resolveActivity(context.getPackageManager()) != null) {
				context.startActivity(chooser);
			} else {
				// Приложения соц. сети нет, поэтому используется браузер
				Toast.makeText(context, "fail !", Toast.LENGTH_LONG).show();
				// Falls back to the same network's web share page, built from the same link.
				shareViaBrowser(socialNetwork, sharingLink);
			}
		}
	}
	
	// Поделиться через браузер
	public void shareViaBrowser(String socialNetwork, String sharingLink) {
		try {
			// Получить URL
		    String socialShareUrl = getSocialShareUrl(socialNetwork, sharingLink);
		    // Создание интента
		    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(socialShareUrl));
		    // Поделиться
		    context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Нет приложения для открытия ссылки
		} catch (Exception e) {
			// Иные ошибки игнорируются
		}
	}
}
