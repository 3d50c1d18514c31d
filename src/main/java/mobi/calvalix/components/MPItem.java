package mobi.calvalix.components;

// Элемент (изображение) из API или из таблицы лайков
public class MPItem {

	// ID изображения
	private String id;

	// Путь к изображению
	private String url;

	// Число лайков
	private int likes;

	// Отмечено ли изображение пользователем
	private boolean liked;

	// Элемент из ответа API
	public MPItem(String id, String url, int likes) {
		this.id = id;
		this.url = url;
		this.likes = likes;
	}

	// Элемент из таблицы лайков
	public MPItem(String id, String url, boolean liked) {
		this.id = id;
		this.url = url;
		this.liked = liked;
	}

	public String getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	public int getLikes() {
		return likes;
	}

	public boolean isLiked() {
		return liked;
	}

	public void setLiked(boolean liked) {
		this.liked = liked;
	}

	// Лайк: +1
	public void like() {
		likes++;
	}

	// Отмена лайка: -1
	public void unlike() {
		likes--;
	}
}
