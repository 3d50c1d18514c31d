package mobi.calvalix.api;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import mobi.calvalix.components.MPItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse extends ApiObject {

	// Число новых новостей
	private int newNumber;
	
	// Коллекция новостей
	private ArrayList<MPItem> mpItems;
	
	// Результат запроса LIKE/UNLIKE
	private boolean likeSuccess;
	
	// Установить вид ответа при создании
	public ApiResponse(Mod mod) {
		super(mod);
	}
	
	// Получить число новых новостей
	public int getNewNumber() {
		return newNumber;
	}
	
	// Установить число новых новостей
	public void setNewNumber(int newNumber) {
		this.newNumber = newNumber;
	}
	
	// Проверить результат запроса LIKE/UNLIKE
	public boolean isLikeSuccess() {
		return likeSuccess;
	}
	
	// Установить результат запроса LIKE/UNLIKE
	public void setLikeSuccess(boolean likeSuccess) {
		this.likeSuccess = likeSuccess;
	}
	
	// Получить коллекцию новостей
	public ArrayList<MPItem> getMpItems() {
		return mpItems;
	}
	
	// Установить коллекцию новостей
	public void setMpItems(ArrayList<MPItem> mpItems) {
		this.mpItems = mpItems;
	}
	
	// Открывает поток ответа сервера (null, если код ответа не 200)
	@SuppressWarnings("deprecation")
	public static final InputStream getInputStream(String url)
			throws IOException {
		// The property is process-wide, so before Froyo every later connection in the app also
		// runs without keep-alive.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}

		URL requestUrl = new URL(url);
		HttpURLConnection connection = (HttpURLConnection) requestUrl
				.openConnection();
		connection.setRequestMethod("GET");
		// Read timeout is 10 s and connect timeout is 15 s; both values are in milliseconds.
		connection.setReadTimeout(10000);
		connection.setConnectTimeout(15000);

		connection.setRequestProperty("Accept", "application/json");
		connection.setRequestProperty("http.protocol.version", "HTTP/1.1");
		connection.setRequestProperty("http.socket.timeout", "30");
		connection.setRequestProperty("http.protocol.content-charset", "UTF-8");
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

		// No request body: with output enabled the GET would go out as a POST.
		connection.setDoOutput(false);
		connection.setDoInput(true);
		connection.setUseCaches(false);
		connection.setAllowUserInteraction(false);
		connection.connect();

		// Any status other than 200 returns null, so callers must check for null before reading;
		// the connection is then disconnected, which also releases its error stream.
		InputStream inputStream = connection.getResponseCode() == HttpURLConnection.HTTP_OK ? connection
				.getInputStream() : null;
		if (inputStream == null) {
			connection.disconnect();
		}

		return inputStream;
	}
	
	// Извлечение из JSON число новых элементов
	public static final int parseNewNumber(String jsonString) throws JSONException {
		JSONObject jsonObj = new JSONObject(jsonString);
		// Throws JSONException if "newNumber" is missing or is not a number.
		int newNumber = jsonObj.getInt("newNumber");
		return newNumber;
	}
	
	// Извлечение из JSON данных коллекции
	public static final ArrayList<MPItem> parseMpItems(String jsonString)
			throws JSONException {
		JSONArray jsonArr = new JSONArray(jsonString);
		ArrayList<MPItem> mpItems = new ArrayList<MPItem>(jsonArr.length() + 1);
		for (int i = 0; i < jsonArr.length(); i++) {
			JSONObject jsonObj = jsonArr.getJSONObject(i);
			// One item without "id", "url" or "likes" throws, and the whole list is lost. An empty
			// array gives an empty list.
			MPItem mpItem = new MPItem(jsonObj.getString("id"),
					jsonObj.getString("url"), jsonObj.getInt("likes"));
			mpItems.add(mpItem);
		}
		return mpItems;
	}
}
