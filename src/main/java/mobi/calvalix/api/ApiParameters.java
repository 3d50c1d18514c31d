package mobi.calvalix.api;

public class ApiParameters extends ApiObject {

	// URL API сервиса
	private static final String API_PATH_HTTP = "http://api-host.example/api.php?";
	private static final String API_PATH_JSON = "http://api-host.example/api/";
	
	// Доп. параметры
	public final static String EXTRA_LAST_NEW_ID = "lastNewId=";
	public final static String EXTRA_OLD_REG_ID = "oldRegId=";
	
	// ID новости или регистрационный ключ (при mod = GCM)
	private String id = null;
	
	// Дополнительные параметры (например, lastNewId или oldRegId при mod = GCM)
	private String extra = null;
	
	// Установить параметры запроса при создании
	public ApiParameters(Mod mod, String id) {
		super(mod);
		this.id = id;
	}
	
	// Получить ID новости или registrationID GCM
	public String getId() {
		return id;
	}
	
	// Установить ID новости или registrationID GCM
	public void setId(String id) {
		this.id = id;
	}
	
	// Получить дополнительные параметры
	public String getExtra() {
		return extra;
	}
	
	// Установить дополнительные параметры
	public void setExtra(String extra) {
		this.extra = extra;
	}
	
	// Строит URL в соответствии с установлеными параметрами
	public String getUrl() {
		String url;
		if (getMod() != Mod.GCM) {
			// Example: NEW with id "15" gives ".../api/new_15.json"; with a null id it gives
			// ".../api/new.json".
			url = API_PATH_JSON + getModValue() + (id == null ? "" : "_" + id) + ".json";
		} else {
			// GCM uses the query endpoint. extra must be a whole "key=value" pair, e.g.
			// EXTRA_OLD_REG_ID plus a value. Nothing is URL-encoded.
			url = API_PATH_HTTP + "gcmRegId=" + id + (extra == null ? "" : "&" + extra);
		}
		return url;
	}
}
