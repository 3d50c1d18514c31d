package mobi.calvalix.components;

/**
 * Preference keys and periods. AD_EXPIRY_PERIOD is 259200000 ms, which is 72 hours (3 days).
 * DIALOG_EXPIRY_PERIOD is 1800000 ms, which is 30 minutes.
 */
public class Preferences {

	// Параметр для хранения версии приложения, при которой была
	// осуществлена регистрация (для Google Cloud Messaging)
	public static final String REGISTERED_VERSION_KEY = "mobi.calvalix.preference_RegisteredVersion";
	
	// Параметр для хранения регистрационного кода, полученного от Google Cloud Messaging
	public static final String GCM_REGISTRATION_ID_KEY = "mobi.calvalix.preference_GcmRegistrationId";
	
	// Параметр для хранения ID последней просмотренной новости
	public static final String LAST_NEW_ID_KEY = "mobi.calvalix.preference_LastNewId";
	
	// Параметр для сохранения временной метки последнего показа рекламы
	public static final String AD_TIME_KEY = "mobi.calvalix.preference_AdTime";
	
	// Срок, в мс., с последнего последнего показа рекламы,
	// до следующего показа такой рекламы
	public static final Long AD_EXPIRY_PERIOD = 259200000L;
	
	// Параметр для сохранения временной метки последнего показа диалог с
	// предложением загрузить новые элементы
	public static final String DIALOG_TIME_KEY = "mobi.calvalix.preference_DialogTime";
	
	// Срок, в мс., последнего показа диалогового окна,
	// до следующего показа такого окна
	public static final Long DIALOG_EXPIRY_PERIOD = 1800000L;
}
