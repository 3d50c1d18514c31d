package mobi.calvalix.components;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.ArrayList;

// Адаптер ViewPager'а: по странице MPFragment на каждый элемент списка Activity
public class MPPagerAdapter extends FragmentStatePagerAdapter {

	// Список элементов (тот же объект, что и в Activity)
	private ArrayList<MPItem> mpItems;

	// Фрагменты, существующие в данный момент, по позициям
	private SparseArray<MPFragment> mpFragments = new SparseArray<MPFragment>();

	public MPPagerAdapter(FragmentManager fm, ArrayList<MPItem> mpItems) {
		super(fm);
		this.mpItems = mpItems;
	}

	@Override
	public MPFragment getItem(int position) {
		return MPFragment.newInstance(position, mpItems.get(position).getUrl());
	}

	@Override
	public int getCount() {
		return mpItems.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		MPFragment mpFragment = (MPFragment) super.instantiateItem(container, position);
		mpFragments.put(position, mpFragment);
		return mpFragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		mpFragments.remove(position);
		super.destroyItem(container, position, object);
	}

	// Фрагмент, существующий на данной позиции
	public MPFragment getMpFragment(int position) {
		return mpFragments.get(position);
	}

	// Забыть все фрагменты (при перезагрузке списка)
	public void clearFragments() {
		mpFragments.clear();
	}
}
