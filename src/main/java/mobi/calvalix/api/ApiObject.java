package mobi.calvalix.api;

import java.util.Locale;

// Базовый объект API
public abstract class ApiObject {

	// Предопределенные виды запроса/ответа API
	public enum Mod {MAIN, NEW, BEST, LIKE, UNLIKE, GCM};

	// Вид запроса/ответа
	private Mod mod = null;
	
	// Установить вид запроса при создании
	public ApiObject(Mod mod) {
		this.mod = mod;
	}
	
	// Получить вид запроса/ответа
	public Mod getMod() {
		return mod;
	}
	
	// Получить текстовое значение вида запроса/ответа
	public String getModValue() {
		// Locale.US keeps "LIKE" as "like" on every device; a Turkish locale would give a dotless
		// "ı". Throws if mod is null.
		return mod.toString().toLowerCase(Locale.US);
	}
	
	// Установить вид запроса/ответа
	public void setMod(Mod mod) {
		this.mod = mod;
	}
}
