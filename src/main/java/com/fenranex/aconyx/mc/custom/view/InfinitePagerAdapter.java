/*
 * Wraps another PagerAdapter so a ViewPager can page through it as if it never ended. getCount
 * reports Integer.MAX_VALUE, and each position is mapped onto the wrapped adapter by remainder.
 * Every other lifecycle and state call is passed straight through.
 */
package com.fenranex.aconyx.mc.custom.view;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public class InfinitePagerAdapter extends PagerAdapter {

	private PagerAdapter adapter;

	public InfinitePagerAdapter(PagerAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public int getCount() {
		// Report an effectively endless number of pages; positions wrap around the real adapter
		return Integer.MAX_VALUE;
	}

	public int getRealCount() {
		return adapter.getCount();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// For example, with 3 real pages, position 7 maps to 7 % 3 = 1. The wrapped adapter needs
		// at least one page, because a remainder by zero throws ArithmeticException.
		int virtualPosition = position % getRealCount();
		return adapter.instantiateItem(container, virtualPosition);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Uses the same remainder mapping as instantiateItem, so the wrapped adapter removes the
		// same real page it created for this position.
		int virtualPosition = position % getRealCount();
		adapter.destroyItem(container, virtualPosition, object);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		adapter.finishUpdate(container);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return adapter.isViewFromObject(view, object);
	}

	@Override
	public void restoreState(Parcelable bundle, ClassLoader classLoader) {
		adapter.restoreState(bundle, classLoader);
	}

	@Override
	public Parcelable saveState() {
		return adapter.saveState();
	}

	@Override
	public void startUpdate(ViewGroup container) {
		adapter.startUpdate(container);
	}
}
